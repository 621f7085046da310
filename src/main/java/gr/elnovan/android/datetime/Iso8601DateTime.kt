package gr.elnovan.android.datetime

import java.text.ParseException

/**
 * A local date and time, without a time zone in JSON.
 */
class Iso8601DateTime : DateTime {

    /**
     * No zone field, so the text carries no offset, e.g. 2020-01-31T10:15:00.
     */
    override val jsonFormat: String
        get() = "yyyy-MM-dd'T'HH:mm:ss"

    constructor() : super()

    constructor(millisecs: Long) : super(millisecs)

    constructor(otherDate: DateTime) : super(otherDate)

    constructor(year: Int, month: Int, day: Int) : super(year, month, day)

    @Throws(ParseException::class)
    constructor(jsonString: String?) : super(jsonString)
}
