/*
 * Pairs an optional ISO 8601 zoned date-time with an optional count of hours before departure.
 */
package gr.elnovan.android.flights

import gr.elnovan.android.datetime.Iso8601DateTimeZone

data class Expiration(
        val DateTime: Iso8601DateTimeZone? = null,
        val HoursBeforeDeparture: Int? = null
)
