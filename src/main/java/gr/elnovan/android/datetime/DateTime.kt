/*
 * Provides an abstract GregorianCalendar subclass whose subclasses supply a JSON pattern, which is
 * used both to parse the string constructor's input and to print toString. Parsed instants,
 * DateUtils output and duration text are kept in shared LRU caches. SimpleDateFormat instances are
 * shared per pattern and locked around each use. The DateUtils-based format methods need a Context
 * registered beforehand through setContext, which is held weakly; their cache keys also record the
 * 24-hour setting, language and time zone snapshot taken there. A Gson converter writes instances
 * with toString and reads them back through a String constructor found by reflection.
 */
package gr.elnovan.android.datetime

import android.content.Context
import android.text.format.DateUtils
import android.text.format.DateUtils.FORMAT_12HOUR
import android.text.format.DateUtils.FORMAT_24HOUR
import android.text.format.DateUtils.FORMAT_ABBREV_ALL
import android.text.format.DateUtils.FORMAT_ABBREV_MONTH
import android.text.format.DateUtils.FORMAT_ABBREV_WEEKDAY
import android.text.format.DateUtils.FORMAT_NO_MIDNIGHT
import android.text.format.DateUtils.FORMAT_NO_MONTH_DAY
import android.text.format.DateUtils.FORMAT_NO_NOON
import android.text.format.DateUtils.FORMAT_NO_YEAR
import android.text.format.DateUtils.FORMAT_SHOW_DATE
import android.text.format.DateUtils.FORMAT_SHOW_TIME
import android.text.format.DateUtils.FORMAT_SHOW_WEEKDAY
import android.text.format.DateUtils.FORMAT_SHOW_YEAR
import android.text.format.DateUtils.FORMAT_UTC

import androidx.collection.LruCache

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import gr.elnovan.android.extensions.text.getDeviceLanguage
import gr.elnovan.android.extensions.text.localeFormat

import java.lang.ref.WeakReference
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap

@Suppress("unused", "MemberVisibilityCanBePrivate")
abstract class DateTime : GregorianCalendar {

    val year: Int
        get() {
            return this[YEAR]
        }

    /**
     * Calendar.MONTH is zero-based, so January reads as 0.
     */
    val month: Int
        get() {
            return this[MONTH]
        }

    /**
     * GregorianCalendar is lenient by default, so setting 32 in a 31-day month rolls over to the
     * 1st of the next month.
     */
    var dayOfMonth: Int
        get() {
            return this[DAY_OF_MONTH]
        }
        set(value) {
            set(DAY_OF_MONTH, value)
        }

    val lastDayOfMonth: Int
        get() {
            // Depends on the current month and year; for February 2024 this gives 29.
            return getActualMaximum(DAY_OF_MONTH)
        }

    val dayOfYear: Int
        get() {
            return this[DAY_OF_YEAR]
        }

    /**
     * HOUR_OF_DAY gives 0–23, not the 12-hour HOUR field.
     */
    val hour: Int
        get() {
            return this[HOUR_OF_DAY]
        }

    var minute: Int
        get() {
            return this[MINUTE]
        }
        set(value) {
            set(MINUTE, value)
        }

    var second: Int
        get() {
            return this[SECOND]
        }
        set(value) {
            set(SECOND, value)
        }

    /**
     * Pattern for this subclass's JSON text; it keys the shared jsonFormatters map, so subclasses
     * with equal patterns share one formatter.
     */
    protected abstract val jsonFormat: String

    constructor() : super()

    constructor(millisecs: Long) : super() {
        timeInMillis = millisecs
    }

    constructor(otherDate: DateTime) : super() {
        timeInMillis = otherDate.timeInMillis
        // The time zone is copied after the millis, so the instant is kept and its fields are
        // recomputed in the other date's zone.
        timeZone = otherDate.timeZone
    }

    /**
     * Month is zero-based as in Calendar, and the time fields are left at midnight.
     */
    constructor(year: Int, month: Int, day: Int) : super(year, month, day)

    @Throws(ParseException::class)
    constructor(jsonString: String?) : super() {
        var input = jsonString
        if (input != null && input.endsWith("Z")) {
            // A trailing "Z" becomes "+0000" so a numeric-offset pattern can read it; for example
            // "2020-01-01T10:00:00Z" becomes "2020-01-01T10:00:00+0000".
            input = "Z$".toRegex().replaceFirst(input, "+0000")
        }
        val formatter = jsonFormatter
        val pattern = formatter.toPattern()
        // Input and pattern are joined so that two subclasses parsing the same text with different
        // patterns do not share a cached result.
        val cacheKey = input + pattern
        // The cache lock is held for the whole parse, so parses from all threads run one at a
        // time; the formatter lock is also taken because toString uses the same shared formatter.
        val millis: Long? = synchronized(sJsonDateCache) {
            sJsonDateCache[cacheKey] ?: synchronized(formatter) {
                try {
                    formatter.parse(input).time.also {
                        sJsonDateCache.put(input + pattern, it)
                    }
                } catch (e: ParseException) {
                    // Failed parses are not cached, so the same bad input is parsed again on every
                    // attempt.
                    null
                }
            }
        }
        if (millis == null)
            throw ParseException("Cannot convert <" + input + "> to date (used pattern: " + pattern + ")", 0)
        timeInMillis = millis
    }

    private fun isFirst(field: Int): Boolean {
        return this[field] == getActualMinimum(field)
    }

    private fun isLast(field: Int): Boolean {
        return this[field] == getActualMaximum(field)
    }

    fun isFirstDayOfWeek(): Boolean {
        // This uses the calendar's locale-dependent firstDayOfWeek, as isLastDayOfWeek does.
        return this[DAY_OF_WEEK] == firstDayOfWeek
    }

    fun isLastDayOfWeek(): Boolean {
        // The day before firstDayOfWeek, with Saturday (7) wrapping round to Sunday (1).
        return this[DAY_OF_WEEK] == (firstDayOfWeek + 5) % 7 + 1
    }

    fun isFirstDayOfMonth(): Boolean {
        return isFirst(DAY_OF_MONTH)
    }

    fun isLastDayOfMonth(): Boolean {
        return isLast(DAY_OF_MONTH)
    }

    /**
     * A clone is set to the 1st so this instance's fields are not changed.
     */
    fun isFirstWeekOfMonth(): Boolean {
        // The week of the 1st, which is week 0 or 1 depending on the locale's minimal days.
        return this[WEEK_OF_MONTH] == (clone() as DateTime).apply { set(DAY_OF_MONTH, 1) }[WEEK_OF_MONTH]
    }

    fun isLastWeekOfMonth(): Boolean {
        return isLast(WEEK_OF_MONTH)
    }

    /**
     * True for days 1 through 7.
     */
    fun isFirst7DaysOfMonth(): Boolean {
        return this[DAY_OF_MONTH] < 8
    }

    fun isLast7DaysOfMonth(): Boolean {
        // For a 30-day month the threshold is 23, so days 24 to 30 qualify.
        return this[DAY_OF_MONTH] > getActualMaximum(DAY_OF_MONTH) - 7
    }

    /**
     * Positive when this date is after other; see getDiff for how the count is made.
     */
    fun getDiffYears(other: DateTime): Int {
        return getDiff(this, other, YEAR)
    }

    fun getDiffMonths(other: DateTime): Int {
        return getDiff(this, other, MONTH)
    }

    fun getDiffDays(other: DateTime): Int {
        // Both dates are wrapped as Iso8601Date before stepping, instead of passing this and other
        // directly.
        return getDiff(Iso8601Date(this), Iso8601Date(other), DAY_OF_YEAR)
    }

    fun getDiffMinutes(other: DateTime): Int {
        return getDiff(this, other, MINUTE)
    }

    fun getDiffSeconds(other: DateTime): Int {
        return getDiff(this, other, SECOND)
    }

    fun isSameDayAs(other: DateTime?): Boolean {
        // Each side is read in its own calendar time zone, so one instant held in two zones can
        // compare as different days.
        return other != null && year == other.year && dayOfYear == other.dayOfYear
    }

    override fun toString(): String {
        return jsonFormatter.let { formatter ->
            synchronized(formatter) {
                // SimpleDateFormat keeps mutable state and the instance is shared through
                // jsonFormatters, so it is locked while formatting.
                formatter.format(getTime())
            }
        }
    }

    protected fun toString(pattern: String): String {
        return getLocaleFormatter(pattern).let { formatter ->
            synchronized(formatter) {
                formatter.format(getTime())
            }
        }
    }

    fun formatD(): String {
        return toString("d")
    }

    fun formatMa(): String? {
        // Every format method sends these DateUtils flags through the cached format(flags) below;
        // the combined variants join the date part and formatTime with ", ".
        return format(FORMAT_ABBREV_MONTH or FORMAT_NO_MONTH_DAY or FORMAT_NO_YEAR)
    }

    fun formatMY(): String? {
        return format(FORMAT_NO_MONTH_DAY or FORMAT_SHOW_YEAR)
    }

    fun formatDMaYd(): String? {
        return format(FORMAT_ABBREV_MONTH)
    }

    fun formatDMY(): String? {
        return format(FORMAT_SHOW_YEAR)
    }

    fun formatDMaY(): String? {
        return format(FORMAT_ABBREV_MONTH or FORMAT_SHOW_YEAR)
    }

    fun formatDM(): String? {
        return format(FORMAT_NO_YEAR)
    }

    fun formatDMa(): String? {
        return format(FORMAT_ABBREV_MONTH or FORMAT_NO_YEAR)
    }

    fun formatDMaT(): String {
        return "${formatDMa()}, ${formatTime()}"
    }

    fun formatTime(force24Hour: Boolean = false): String? {
        // Only the 24-hour flag is ever added; when neither flag applies the time follows the
        // user's preference, which makes format need a live Context.
        val hourFlag = if (force24Hour || sForce24Hour) FORMAT_24HOUR else 0
        return format(FORMAT_NO_MIDNIGHT or FORMAT_NO_NOON or FORMAT_SHOW_TIME or hourFlag)
    }

    fun formatE(): String? {
        return format(FORMAT_SHOW_WEEKDAY)
    }

    fun formatEa(): String? {
        return format(FORMAT_SHOW_WEEKDAY or FORMAT_ABBREV_WEEKDAY)
    }

    fun formatEDMY(): String? {
        return format(FORMAT_SHOW_WEEKDAY or FORMAT_SHOW_DATE or FORMAT_SHOW_YEAR)
    }

    fun formatEaDMY(): String? {
        return format(FORMAT_SHOW_WEEKDAY or FORMAT_ABBREV_WEEKDAY or FORMAT_SHOW_DATE or FORMAT_SHOW_YEAR)
    }

    fun formatEaDMaY(): String? {
        return format(FORMAT_SHOW_WEEKDAY or FORMAT_ABBREV_ALL or FORMAT_SHOW_DATE or FORMAT_SHOW_YEAR)
    }

    fun formatEaDMaYd(): String? {
        return format(FORMAT_SHOW_WEEKDAY or FORMAT_ABBREV_ALL or FORMAT_SHOW_DATE)
    }

    fun formatDMaYdT(): String {
        return "${formatDMaYd()}, ${formatTime()}"
    }

    fun formatEaDMaYT(): String {
        return "${formatEaDMaY()}, ${formatTime()}"
    }

    fun formatEaDMaYdT(): String {
        return "${formatEaDMaYd()}, ${formatTime()}"
    }

    fun formatEDMYT(): String {
        return "${formatEDMY()}, ${formatTime()}"
    }

    fun formatEDMYTZl(): String {
        return "${formatEDMYT()}, ${formatZl()}"
    }

    fun formatZl(): String {
        return formatZdisplay(TimeZone.LONG)
    }

    fun formatZs(): String {
        return formatZdisplay(TimeZone.SHORT)
    }

    /**
     * Uses the device default zone and locale, not this calendar's timeZone; daylight time is
     * judged at this instant, so one zone can show a summer or a winter name.
     */
    private fun formatZdisplay(style: Int): String {
        return TimeZone.getDefault().let { timeZone ->
            timeZone.getDisplayName(timeZone.inDaylightTime(getTime()), style, Locale.getDefault())
        }
    }

    fun formatZi(): String {
        return TimeZone.getDefault().id
    }

    protected open val jsonFormatter: SimpleDateFormat
        get() {
            // Formatters are built with Locale.US so JSON text does not change with the device
            // locale; the map keeps one per pattern.
            return (jsonFormatters[jsonFormat] ?: SimpleDateFormat(jsonFormat, Locale.US)).also {
                jsonFormatters[jsonFormat] = it
            }
        }

    protected open fun getLocaleFormatter(pattern: String = jsonFormat): SimpleDateFormat {
        // The locale is read only when a pattern is first seen; later calls reuse that formatter
        // even if the default locale has changed since.
        return (localFormatters[pattern] ?: SimpleDateFormat(pattern, Locale.getDefault())).also {
            localFormatters[pattern] = it
        }
    }

    protected open fun format(flags: Int): String? {
        // The whole lookup and the DateUtils call run under the cache lock, so formatting is
        // serialised across threads.
        synchronized(sFormatCache) {
            val msecs = timeInMillis
            val key = FormatKey(msecs, flags)
            // When the time must follow the user's 12/24-hour preference and the weakly held
            // Context has been collected, null is returned and nothing is cached.
            return sFormatCache[key] ?: if (mustShowTimeInUserPreferredFormat(flags) && sContextRef!!.get() == null) {
                null
            } else {
                DateUtils.formatDateTime(sContextRef!!.get(), msecs, flags).also { sFormatCache.put(key, it) }
            }
        }
    }

    /**
     * Cache key for format output; the extra fields are copied from the companion state when the
     * key is built, so entries made before a setContext change no longer match later lookups.
     */
    private class FormatKey(
            internal var mMsec: Long?,
            internal var mFlags: Int?
    ) {

        internal var m24Hour: Boolean? = s24Hour
        internal var mLang: String? = sLang
        internal var mTimeZone: TimeZone? = sTimeZone

        override fun equals(other: Any?): Boolean {
            if (other !is FormatKey) return false
            return mMsec == other.mMsec && mFlags == other.mFlags
                    && m24Hour == other.m24Hour && mTimeZone == other.mTimeZone
                    && mLang == other.mLang
        }

        override fun hashCode(): Int {
            // XOR of the field hashes; a null field contributes 0 through Kotlin's nullable
            // hashCode.
            return mMsec.hashCode() xor mFlags.hashCode() xor m24Hour.hashCode() xor mLang.hashCode() xor mTimeZone.hashCode()
        }
    }

    /**
     * Gson adapter that writes the JSON pattern string and rebuilds a subclass from it.
     */
    class JsonConverter : JsonSerializer<DateTime>, JsonDeserializer<DateTime> {
        @Throws(JsonParseException::class)
        override fun deserialize(json: JsonElement, type: Type,
                                 ctxt: JsonDeserializationContext): DateTime? {
            return try {
                val c = if (type is WildcardType)
                    // For a wildcard type such as "? extends X", the first upper bound names the
                    // class to build.
                    type.upperBounds[0] as Class<*>
                else
                    type as Class<*>

                // The target class must declare a constructor taking a String; any failure,
                // including a ParseException from that constructor, yields null instead of an
                // exception.
                c.getDeclaredConstructor(String::class.java).newInstance(json.asString) as DateTime
            } catch (e: Exception) {
                null
            }

        }

        override fun serialize(src: DateTime, type: Type, context: JsonSerializationContext): JsonElement {
            return JsonPrimitive(src.toString())
        }
    }

    companion object {

        /**
         * Holds up to 100 parsed instants, keyed by input plus pattern.
         */
        private val sJsonDateCache = LruCache<String, Long>(100)
        private val sFormatCache = LruCache<FormatKey, String>(100)
        private val sDurationCache = LruCache<String, String>(50)
        private val jsonFormatters: MutableMap<String, SimpleDateFormat> = ConcurrentHashMap()
        private val localFormatters: MutableMap<String, SimpleDateFormat> = ConcurrentHashMap()

        /**
         * Snapshot of the default zone from the last setContext call, stored in each FormatKey.
         */
        private var sTimeZone: TimeZone? = null

        /**
         * Fixed once at class load from the device language; it is not refreshed by setContext.
         */
        private val sForce24Hour: Boolean
        private var s24Hour: Boolean = false

        private var sLang: String? = null

        private var sContextRef: WeakReference<Context?>? = null

        init {
            // device languages for which time is always shown in 24h format
            val sHourIn24HoursFormatNeeded = arrayOf("bg", "de", "ru", "sk", "sr", "th")
            val deviceLanguage = getDeviceLanguage()
            sForce24Hour = sHourIn24HoursFormatNeeded.any { deviceLanguage.equals(it, true) }
        }

        /**
         * Sets context so that format methods can work.
         *
         * @param context the context used for formatting
         */
        fun setContext(context: Context?) {
            // A null context is ignored, so the previous reference and settings stay in place.
            if (context != null) {
                sContextRef = WeakReference(context)
                sLang = getDeviceLanguage()
                s24Hour = try {
                    android.text.format.DateFormat.is24HourFormat(context)
                } catch (e: Exception) {
                    // If the 24-hour preference cannot be read, the key records 24-hour.
                    true
                }
                sTimeZone = TimeZone.getDefault()
            }

        }

        /**
         * Makes the result non-negative by swapping when date1 is earlier and negating; for equal
         * dates the sequence is empty and the result is 0.
         */
        private fun getDiff(date1: DateTime, date2: DateTime, field: Int): Int {
            if (date1.before(date2))
                return -getDiff(date2, date1, field)

            // Counts how many incr(field) calls on a copy of the earlier date it takes until that
            // copy is no longer before date1.
            return Iso8601DateTimeZone(date2).let { d2 ->
                generateSequence {
                    if (d2.before(date1)) {
                        d2.incr(field)
                    } else {
                        null
                    }
                }.count()
            }
        }

        fun formatDuration(durationInMinutes: Long): String {
            synchronized(sDurationCache) {
                // The key includes the device language so text cached under one language is not
                // returned for another.
                return (getDeviceLanguage() + durationInMinutes).let { duraKey ->
                    sDurationCache[duraKey] ?: run {
                        // For 125 minutes, hours is 2 and minutes is 5, so the "%dh%dm" branch is
                        // used; 120 gives only the hours branch and 45 gives only the minutes
                        // branch.
                        val hours = durationInMinutes / 60L
                        val minutes = durationInMinutes.rem(60L)
                        (when {
                            hours != 0L && minutes != 0L -> "%dh%dm".localeFormat(hours, minutes)
                            hours != 0L ->
                                "%dh".localeFormat(hours)
                            else -> "%dm".localeFormat(minutes)
                        }).also {
                            sDurationCache.put(duraKey, it)
                        }
                    }
                }
            }
        }

        fun formatRangeShort(start: DateTime?, end: DateTime?): String? {
            return formatRange(start, end, FORMAT_ABBREV_MONTH)
        }

        fun formatRangeShortTime(start: DateTime?, end: DateTime?): String? {
            return formatRange(start, end, FORMAT_ABBREV_MONTH or FORMAT_SHOW_TIME)
        }

        fun formatRangeMedium(start: DateTime?, end: DateTime?): String? {
            return formatRange(start, end, FORMAT_ABBREV_ALL or FORMAT_SHOW_DATE or FORMAT_SHOW_WEEKDAY)
        }

        fun formatRangeMediumTime(start: DateTime?, end: DateTime?): String? {
            return formatRange(start, end, FORMAT_ABBREV_ALL or FORMAT_SHOW_DATE or FORMAT_SHOW_WEEKDAY or FORMAT_SHOW_TIME)
        }

        private fun formatRange(start: DateTime?, end: DateTime?, flags: Int): String? {
            if (start != null && end != null) {
                // If either end is a UTCDateTime, the whole range is formatted in UTC.
                val actualFlags =
                        if ((start is UTCDateTime) || (end is UTCDateTime))
                            flags or FORMAT_UTC
                        else
                            flags

                if (mustShowTimeInUserPreferredFormat(actualFlags) && sContextRef?.get() == null)
                    return null
                // The end instant is passed one second later than end.timeInMillis.
                return DateUtils.formatDateRange(sContextRef!!.get(), start.timeInMillis, end.timeInMillis + DateUtils.SECOND_IN_MILLIS, actualFlags)
            }
            // Returns null if either bound is null.
            return null
        }

        fun equals(date1: DateTime?, date2: DateTime?): Boolean {
            return if (date1 != null && date2 != null)
                // Kotlin's == calls Calendar.equals here, which compares the instant and calendar
                // settings such as the time zone, not just the millis.
                date1 == date2 // encapsulate logic for comparing dates
            else
                date1 == null && date2 == null
        }

        // time is shown without an explicit 12h/24h flag, so the user's preference applies
        private fun mustShowTimeInUserPreferredFormat(flags: Int): Boolean {
            // For example, FORMAT_SHOW_TIME with FORMAT_24HOUR masks to a value other than
            // FORMAT_SHOW_TIME, so this returns false and no Context check is needed.
            return flags and (FORMAT_12HOUR or FORMAT_24HOUR or FORMAT_SHOW_TIME) == FORMAT_SHOW_TIME
        }
    }
}
