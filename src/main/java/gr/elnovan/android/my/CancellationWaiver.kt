/*
 * Holds a cancellation waiver's prices as nullable strings with currency codes, and exposes them
 * through FlightsCancellationWaiverVariant as Money values. Every Money getter builds a new Money
 * on each read through createPrice. The flags mark this type as the full variant and not the
 * delayed-baggage one.
 */
package gr.elnovan.android.my

import gr.elnovan.android.common.FlightsCancellationWaiverVariant
import gr.elnovan.android.datetime.Iso8601DateTimeZone
import gr.elnovan.android.money.Money
import gr.elnovan.android.money.NO_RATE

data class CancellationWaiver(
    val cost_per_passenger: String? = null,
    val cost_per_passenger_currency_code: String? = null,
    val total_cost: String? = null,
    val total_cost_currency_code: String? = null,
    val refund_amount: String? = null,
    val refund_amount_currency_code: String? = null,
    val refund_percentage: Int? = null,
    val terms_and_conditions_id: String? = null,
    private val expiration: Expiration? = null
) : FlightsCancellationWaiverVariant {
    override val isNullVariant: Boolean get() = false
    override val isFullVariant: Boolean get() = true
    override val isDelayedBaggage: Boolean get() = false
    override val cost: Money get() = createPrice(total_cost, total_cost_currency_code)
    /**
     * costInEur does not use any stored amount and returns a default-constructed Money on every
     * read.
     */
    override val costInEur: Money get() = Money()
    override val costPerPassenger: Money get() = createPrice(cost_per_passenger, cost_per_passenger_currency_code)
    override val termsId: String? get() = terms_and_conditions_id
    override val refund: Money get() = createPrice(refund_amount, refund_amount_currency_code)
    /**
     * A missing percentage reads as 0, so callers cannot tell an absent value from a zero refund.
     */
    override val refundPercentage: Int get() = if (refund_percentage == null) 0 else refund_percentage
    /**
     * With no expiration, the date is a default-constructed Iso8601DateTimeZone and the hours read
     * as -1, so callers get fallback values instead of null.
     */
    override val expirationDate: Iso8601DateTimeZone
        get() = expiration?.date ?: Iso8601DateTimeZone()
    override val expirationInHours: Int
        get() = expiration?.hours_before_departure ?: -1

    // Falls back to the total cost currency when no currency is given
    private fun createPrice(price: String?, currency: String?): Money =
        Money(price, currency ?: total_cost_currency_code, NO_RATE)
}
