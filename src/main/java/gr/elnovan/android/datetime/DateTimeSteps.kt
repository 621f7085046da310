package gr.elnovan.android.datetime

import java.util.Calendar

// Each step changes the date in place and returns it, so steps can be chained.

fun <T : DateTime> T.incr(field: Int, amount: Int = 1): T = apply { add(field, amount) }

fun <T : DateTime> T.incrDay(days: Int = 1): T = incr(Calendar.DAY_OF_MONTH, days)

fun <T : DateTime> T.decrDay(days: Int = 1): T = incr(Calendar.DAY_OF_MONTH, -days)

/**
 * add keeps the day in range, so 31 January plus one month gives the last day of February.
 */
fun <T : DateTime> T.incrMonth(months: Int = 1): T = incr(Calendar.MONTH, months)

fun <T : DateTime> T.decrMonth(months: Int = 1): T = incr(Calendar.MONTH, -months)

fun <T : DateTime> T.incrYear(years: Int = 1): T = incr(Calendar.YEAR, years)

/**
 * The result depends on firstDayOfWeek, that is, on which day the week starts.
 */
fun <T : DateTime> T.goToFirstDayOfWeek(): T = setDayOfWeek(firstDayOfWeek)

fun <T : DateTime> T.goToFirstDayOfMonth(): T = apply { dayOfMonth = 1 }

fun <T : DateTime> T.goToLastDayOfMonth(): T = apply { dayOfMonth = lastDayOfMonth }

/**
 * Moves within the current week; [dayOfWeek] is a Calendar day (Calendar.SUNDAY = 1 ...).
 */
fun <T : DateTime> T.setDayOfWeek(dayOfWeek: Int): T = apply { set(Calendar.DAY_OF_WEEK, dayOfWeek) }

/**
 * month is a Calendar month value, with January = 0.
 */
fun <T : DateTime> T.setMonth(month: Int): T = apply { set(Calendar.MONTH, month) }

fun <T : DateTime> T.setYear(year: Int): T = apply { set(Calendar.YEAR, year) }

/**
 * Null in gives null out.
 */
fun DateTime?.toIso8601Date(): Iso8601Date? = this?.let { Iso8601Date(it) }

fun DateTime?.toIso8601DateTime(): Iso8601DateTime? = this?.let { Iso8601DateTime(it) }
