package gr.elnovan.android.flights

import gr.elnovan.android.common.FlightsFlexibleTicketVariant
import gr.elnovan.android.money.Money
import gr.elnovan.android.money.NO_RATE

/**
 * Copies every field of the given variant so the flexible-ticket getters can read its details map.
 */
class FlexibleTicketVariant(other: AddOnVariant) :
    AddOnVariant(
        other.id,
        other.name,
        other.amount,
        other.currency,
        other.referenceAmount,
        other.referenceCurrency,
        other.details,
        other.eTravelTotalCommissionReferenceAmount
    ),
    FlightsFlexibleTicketVariant {
    /**
     * The cost is built with NO_RATE, so it carries no exchange rate, unlike the variant's
     * reference amount.
     */
    override val costPerPassenger: Money
        get() = Money(getAmount(details, "CostPerPassengerAmount"), currency, NO_RATE)

    override val termsId: String?
        get() = getString(details, "TermsAndConditionsId")

    /**
     * Variant types are recognized by exact, case-sensitive name matches. A name matching none of
     * them falls through to the fragment's default handling.
     */
    override val isChangeVariant: Boolean
        get() = name == "Change"

    override val isCancellationVariant: Boolean
        get() = name == "Cancellation"

    override val isChangeAndCancellationVariant: Boolean
        get() = name == "ChangeAndCancellation"

    /**
     * Only an explicit true counts. A missing or false flag both mean not covered.
     */
    override val hasFreeRebooking: Boolean
        get() = getBoolean(details, "FreeRebookingCovered") == true

    override val hasCancellationRefund: Boolean
        get() = getBoolean(details, "CancellationRefundCovered") == true

    override val hoursBeforeDeparture: Number
        get() = getNumber(details, "HoursBeforeDeparture")

    override val cancellationHoursBeforeDeparture: Number
        get() = getNumber(details, "CancellationHoursBeforeDeparture")
}
