/*
 * Says when something expires: a fixed date, or hours before departure.
 */
package gr.elnovan.android.my

import gr.elnovan.android.datetime.Iso8601DateTimeZone

data class Expiration constructor(
    val date: Iso8601DateTimeZone? = null,
    val hours_before_departure: Int? = null
)
