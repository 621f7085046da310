/*
 * Extends the add-on variant with a refund amount and percentage, an expiry as both a date and
 * hours, and an optional terms id.
 */
package gr.elnovan.android.common

import gr.elnovan.android.datetime.Iso8601DateTimeZone
import gr.elnovan.android.money.Money

interface FlightsCancellationWaiverVariant:FlightsAddOnVariant {
    val refund: Money
    val expirationDate: Iso8601DateTimeZone
    val termsId: String?
    val refundPercentage: Int
    val expirationInHours: Int
}
