package gr.elnovan.android.common

import gr.elnovan.android.datetime.Iso8601DateTimeZone
import gr.elnovan.android.money.Money

interface FlightsCancellationWaiverVariant:FlightsAddOnVariant {
    fun getRefund(): Money
    fun getExpirationDate(): Iso8601DateTimeZone
    fun getTermsId(): String?
    fun getRefundPercentage():Int
    /**
     * Expiry is exposed both as a date and as a whole number of hours.
     */
    fun getExpirationInHours():Int
}
