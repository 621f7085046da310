/*
 * Maps the raw snake_case fields of one add-on variant onto three variant interfaces at once. Each
 * Money value is built fresh on every read from an amount and currency string pair, and reference
 * values pass NO_RATE. The variant kind comes from exact string matches: name picks change,
 * cancellation or both, and type marks delayed baggage or flexible ticket. Missing flags read as
 * false, and missing hour counts read as 0.
 */
package gr.elnovan.android.my

import gr.elnovan.android.common.FlightsAddOnVariant
import gr.elnovan.android.common.FlightsDelayedBaggageVariant
import gr.elnovan.android.common.FlightsFlexibleTicketVariant
import gr.elnovan.android.money.Money
import gr.elnovan.android.money.NO_RATE

class AddOnVariant(val name: String? = null,
                   val type: String? = null,
                   val variant_identifier: String? = null,
                   val amount: String? = null,
                   val currency: String? = null,
                   val reference_amount: String? = null,
                   val reference_currency: String? = null,
                   val terms_and_conditions_url: String? = null,
                   val compensation_reference_amount: String? = null,
                   val compensation_period_in_hours: String? = null,
                   val terms_and_conditions_id: String? = null,
                   val cancellation_hours_before_departure: Int? = null,
                   val free_rebooking_covered: Boolean? = null,
                   val cancellation_refund_covered: Boolean? = null,
                   val hours_before_departure: Int? = null
): FlightsAddOnVariant, FlightsDelayedBaggageVariant, FlightsFlexibleTicketVariant {

    override val cost: Money get() =  Money(amount, currency)
    override val costInEur: Money get() = Money(reference_amount, reference_currency, NO_RATE)
    /**
     * No per-passenger field exists, so this is always an empty Money.
     */
    override val costPerPassenger: Money get() = Money()
    override val termsAndConditionsUrl: String? get() = terms_and_conditions_url
    /**
     * The compensation amount is paired with reference_currency, so it shares the currency of
     * costInEur.
     */
    override val compensation: Money get() = Money(compensation_reference_amount, reference_currency, NO_RATE)
    override val compensationPeriodInHours: String? get() = compensation_period_in_hours
    override val isDelayedBaggage: Boolean get() = type == "DelayedBaggageService"
    override val termsId: String? get() = terms_and_conditions_id
    /**
     * Every instance reports itself as a full variant and never as the null variant.
     */
    override val isFullVariant: Boolean get() = true
    override val isNullVariant: Boolean get() = false
    /**
     * These name matches are case-sensitive. A name that matches none of the three leaves all of
     * them false.
     */
    override val isChangeVariant: Boolean get() = name == "Change"
    override val isCancellationVariant: Boolean get() = name == "Cancellation"
    override val isChangeAndCancellationVariant: Boolean get() = name == "ChangeAndCancellation"
    /**
     * A null flag counts as not covered.
     */
    override val hasFreeRebooking: Boolean get() = free_rebooking_covered == true
    override val hasCancellationRefund: Boolean get() = cancellation_refund_covered == true
    /**
     * An absent value and an explicit 0 cannot be told apart here.
     */
    override val hoursBeforeDeparture: Number get() = hours_before_departure ?: 0
    override val cancellationHoursBeforeDeparture: Number get() = cancellation_hours_before_departure ?: 0
    fun isFlexibleTicket(): Boolean = type == "FlexibleTicket"
}
