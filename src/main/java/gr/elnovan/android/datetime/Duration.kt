package gr.elnovan.android.datetime

/**
 * A length of time, as written in code: 5.seconds, 1.hour, 4.weeks ...
 */
class Duration(val inMillis: Long)

/**
 * The Long literal makes the product a Long, e.g. 90.seconds is 90000 ms.
 */
val Int.seconds: Duration get() = Duration(this * 1000L)

val Int.minute: Duration get() = minutes

val Int.minutes: Duration get() = Duration(this * 60 * 1000L)

val Int.hour: Duration get() = Duration(this * 60 * 60 * 1000L)

val Int.day: Duration get() = Duration(this * 24 * 60 * 60 * 1000L)

val Int.week: Duration get() = weeks

/**
 * E.g. 2.weeks is 1,209,600,000 ms.
 */
val Int.weeks: Duration get() = Duration(this * 7 * 24 * 60 * 60 * 1000L)
