/*
 * Keeps each instance in the UTC zone and reads and writes JSON through one formatter fixed to
 * UTC, so written offsets are +0000.
 */
package gr.elnovan.android.datetime

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * A date and time kept and written in UTC, e.g. 2020-01-31T08:15:00+0000.
 */
class UTCDateTime : DateTime {

    override val jsonFormat: String
        get() = "yyyy-MM-dd'T'HH:mm:ssZ"

    override val jsonFormatter: SimpleDateFormat
        get() = utcFormatter

    constructor() : super()

    constructor(millisecs: Long) : super(millisecs)

    constructor(otherDate: DateTime) : super(otherDate)

    constructor(year: Int, month: Int, day: Int) : super(year, month, day)

    @Throws(ParseException::class)
    constructor(jsonString: String?) : super(jsonString)

    /**
     * Runs after the superclass constructor, whichever constructor is used.
     */
    init {
        timeZone = UTC
    }

    companion object {
        private val UTC = TimeZone.getTimeZone("UTC")
        /**
         * One formatter is shared by all instances. Locale.US keeps the digits and separators the
         * same whatever the device locale.
         */
        private val utcFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).apply { timeZone = UTC }
    }
}
