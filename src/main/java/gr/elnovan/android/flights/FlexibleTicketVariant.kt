/*
 * Copies an AddOnVariant's constructor fields into a new instance and exposes flexible-ticket
 * properties on top of it. Each property reads Details again on every access rather than caching a
 * value. Variant kinds are matched by comparing Name against exact, case-sensitive strings.
 */
package gr.elnovan.android.flights

import gr.elnovan.android.common.FlightsFlexibleTicketVariant
import gr.elnovan.android.money.Money
import gr.elnovan.android.money.NO_RATE

class FlexibleTicketVariant(other: AddOnVariant) :
    AddOnVariant(
        other.Id,
        other.Name,
        other.Amount,
        other.Currency,
        other.ReferenceAmount,
        other.ReferenceCurrency,
        other.Details,
        other.ETravelTotalCommissionReferenceAmount
    ),
    FlightsFlexibleTicketVariant {
    /**
     * The amount is given in the variant's own Currency, with NO_RATE as the rate.
     */
    override val costPerPassenger: Money
        get() = Money(Details.getAmount("CostPerPassengerAmount"), Currency, NO_RATE)

    override val termsId: String?
        get() = Details.getString("TermsAndConditionsId")

    override val isChangeVariant: Boolean
        get() = Name == "Change"

    override val isCancellationVariant: Boolean
        get() = Name == "Cancellation"

    override val isChangeAndCancellationVariant: Boolean
        get() = Name == "ChangeAndCancellation"

    /**
     * Comparing with true treats a missing or null entry as false; the refund flag below works the
     * same way.
     */
    override val hasFreeRebooking: Boolean
        get() = Details.getBoolean("FreeRebookingCovered") == true

    override val hasCancellationRefund: Boolean
        get() = Details.getBoolean("CancellationRefundCovered") == true

    override val hoursBeforeDeparture: Number
        get() = Details.getNumber("HoursBeforeDeparture")

    override val cancellationHoursBeforeDeparture: Number
        get() = Details.getNumber("CancellationHoursBeforeDeparture")
}
