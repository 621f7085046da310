package gr.elnovan.android.datetime

import java.text.ParseException

/**
 * A calendar date: the time of day is always midnight, and JSON holds the date alone.
 */
class Iso8601Date : DateTime {

    override val jsonFormat: String
        get() = "yyyy-MM-dd"

    constructor() : super()

    constructor(millisecs: Long) : super(millisecs)

    constructor(otherDate: DateTime) : super(otherDate)

    /**
     * Month counts from 0, so (2026, 0, 5) is 5 January; day defaults to 1.
     */
    constructor(year: Int, month: Int, day: Int = 1) : super(year, month, day)

    @Throws(ParseException::class)
    constructor(jsonString: String?) : super(jsonString)

    /**
     * Runs after every constructor, parsed and copied ones too, so any time of day is dropped.
     */
    init {
        set(HOUR_OF_DAY, 0)
        set(MINUTE, 0)
        set(SECOND, 0)
        set(MILLISECOND, 0)
    }
}
