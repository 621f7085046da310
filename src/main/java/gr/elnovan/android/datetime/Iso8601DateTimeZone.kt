package gr.elnovan.android.datetime

import java.text.ParseException

/**
 * A date and time with its zone offset in JSON, e.g. 2020-01-31T10:15:00+0200 (a trailing Z is
 * read as +0000).
 */
class Iso8601DateTimeZone : DateTime {

    /**
     * Z writes a numeric offset such as +0200; UTCDateTime shares this pattern but overrides the
     * formatter.
     */
    override val jsonFormat: String
        get() = "yyyy-MM-dd'T'HH:mm:ssZ"

    constructor() : super()

    constructor(millisecs: Long) : super(millisecs)

    constructor(otherDate: DateTime) : super(otherDate)

    constructor(year: Int, month: Int, day: Int) : super(year, month, day)

    @Throws(ParseException::class)
    constructor(jsonString: String?) : super(jsonString)
}
