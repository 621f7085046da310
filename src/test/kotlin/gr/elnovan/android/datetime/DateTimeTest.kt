/*
 * Tests the date and time types: how the three ISO 8601 kinds are read from and written to JSON,
 * how a value that doesn't match is rejected, how calendar-day differences are counted, how a time
 * range widens, and how the first week of a month is found. Each test builds its own values, so
 * the tests share no state and can run in any order.
 */
package gr.elnovan.android.datetime

import gr.elnovan.android.json.toJson
import gr.elnovan.android.json.toObject
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DateTimeTest {

    /**
     * Holds one field for each date kind, so each kind is read and written under its own JSON
     * name; the fields are nullable so that an unmatched or missing value comes back as null.
     */
    private class Dates(
        val date: Iso8601Date?,
        val dateTime: Iso8601DateTime?,
        val zoned: Iso8601DateTimeZone?
    )

    @Test
    fun eachKindIsReadFromAndWrittenToJsonWithItsPattern() {
        val json = """{"date":"2026-03-05","dateTime":"2026-03-05T10:20:30","zoned":"2026-03-05T10:20:30Z"}"""
        val dates = json.toObject<Dates>(Dates::class.java)!!

        assertEquals("2026-03-05", dates.date.toString())
        assertEquals(10, dates.dateTime!!.hour)
        // A trailing Z is UTC.
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { clear(); set(2026, 2, 5, 10, 20, 30) }
        assertEquals(utc.timeInMillis, dates.zoned!!.timeInMillis)

        val written = dates.toJson()
        assertTrue(written, written.contains("\"2026-03-05\""))
        assertTrue(written, written.contains("\"2026-03-05T10:20:30\""))
        /**
         * Parsing the written text back and comparing milliseconds checks that the round trip
         * keeps the instant, whatever text toString produces.
         */
        assertEquals(dates.zoned.timeInMillis, Iso8601DateTimeZone(dates.zoned.toString()).timeInMillis)
    }

    @Test
    fun aValueThatDoesNotMatchThePatternIsReadAsNull() {
        val dates = """{"date":"05/03/2026"}""".toObject<Dates>(Dates::class.java)!!
        assertEquals(null, dates.date)
    }

    @Test
    fun dayDifferencesCountCalendarDays() {
        val from = Iso8601DateTime("2026-03-05T23:00:00")
        val to = Iso8601DateTime("2026-03-08T01:00:00")
        // 23:00 on the 5th to 01:00 on the 8th is only 26 hours but spans three calendar days; the
        // sign depends on which value is the receiver.
        assertEquals(3, to.getDiffDays(from))
        assertEquals(-3, from.getDiffDays(to))
    }

    @Test
    fun aTimeRangeWidensToWhatItIncludes() {
        val range = TimeRange()
        val early = Iso8601DateTime("2026-03-05T06:00:00")
        val late = Iso8601DateTime("2026-03-05T22:00:00")
        range.include(late)
        range.include(early)
        // A null is ignored, as the bounds asserted below show.
        range.include(null)

        assertEquals(early.timeInMillis, range.minInMillis)
        assertEquals(late.timeInMillis, range.maxInMillis)
        assertTrue(range.includes(Iso8601DateTime("2026-03-05T12:00:00")))
        assertTrue(range.includes(late))
        // 23:00 is past the 22:00 maximum, so the range excludes it.
        assertFalse(range.includes(Iso8601DateTime("2026-03-05T23:00:00")))

        // The copy is independent: narrowing it to the early instant still leaves the late instant
        // inside the original range.
        val copy = TimeRange(range)
        copy.set(early.timeInMillis, early.timeInMillis)
        assertFalse(copy.includes(late))
        assertTrue(range.includes(late))
    }

    /** In a locale whose weeks start on Sunday, the 1st of March 2026, a Sunday, is in the month's first week. */
    @Test
    fun theFirstWeekOfAMonthIsTheWeekOfItsFirstDay() {
        assertTrue(Iso8601Date("2026-03-01").isFirstWeekOfMonth())
        assertFalse(Iso8601Date("2026-03-08").isFirstWeekOfMonth())
    }
}
