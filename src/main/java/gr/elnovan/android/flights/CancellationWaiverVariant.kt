package gr.elnovan.android.flights

import gr.elnovan.android.common.FlightsCancellationWaiverVariant
import gr.elnovan.android.datetime.Iso8601DateTimeZone
import gr.elnovan.android.money.Money

/**
 * Class that keeps information about a specific variant of cancellation waivers
 */
class CancellationWaiverVariant(private val cancellationWaiver: CancellationWaiver?) : AddOnVariant(cancellationWaiver?.Id),
    FlightsCancellationWaiverVariant {
    /**
     * Returns the Cost of this waiver
     * This will be the total amount this waiver costs to the customer.
     *
     * @return money object with the total cost for this waiver
     */
    override val cost: Money
        get() = cancellationWaiver?.TotalCost?.toMoney() ?: Money()

    /**
     * Returns the Cost in EUR of this waiver
     * This will be the total amount this waiver costs to the customer, exchanged in EUR.
     *
     * @return money object with the total cost for this waiver, in EUR
     */
    override val costInEur: Money
        get() = cancellationWaiver?.TotalCost?.toMoney("EUR") ?: Money().inEUR()

    /**
     * Returns the Cost Per Passenger of this cancellation waiver
     * This will be the total amount this cancellation waiver costs to each passenger.
     *
     * @return money object with the cost per passenger for this waiver
     */
    override val costPerPassenger: Money
        get() = cancellationWaiver?.CostPerPassenger?.toMoney() ?: Money()

    /**
     * Returns true if this is not a Null variant of waiver
     *
     * @return True if this is not a Null variant of waiver
     */
    override val isFullVariant: Boolean
        get() = cancellationWaiver != null

    /**
     * Returns true if this is a Null variant of waiver
     *
     * @return True if this is a Null variant of waiver
     */
    override val isNullVariant: Boolean
        get() = !isFullVariant

    /**
     * Returns the Id that holds the TermsAndConditions for this variant
     *
     * @return Terms and conditions id for this variant
     */
    override val termsId: String?
        get() = cancellationWaiver?.TermsAndConditionsId

    /**
     * Returns the money refunded if customer uses this waiver
     *
     * @return money - the amount that can be refunded
     */
    override val refund: Money
        get() = cancellationWaiver?.RefundAmount?.toMoney() ?: Money()

    /**
     * Returns the percentage of refund if customer uses this waiver
     *
     * @return the refund percentage, or 0 if unknown
     */
    override val refundPercentage: Int
        get() = cancellationWaiver?.RefundPercentage ?: 0

    /**
     * Returns the expiry date of this waiver variant
     * If you should cancel before this date and time then refund is this
     * @return Iso8601DateTimeZone - expiration date and time
     */
    override val expirationDate: Iso8601DateTimeZone
        get() = cancellationWaiver?.Expiration?.DateTime ?: Iso8601DateTimeZone()

    /** Hours before departure at which this waiver expires, or -1 if unknown */
    override val expirationInHours: Int
        get() = cancellationWaiver?.Expiration?.HoursBeforeDeparture ?: -1

    /**
     * Returns true if this is a delayed baggage variant
     *
     * @return True if this is a delayed baggage variant
     */
    override val isDelayedBaggage: Boolean
        get() = false
}
