/*
 * Maps a flight price breakdown, where each amount and its currency code arrive as separate
 * nullable strings, onto the Money-typed properties that FlightsPriceBreakdown overrides. Each
 * override pairs one amount field with its matching currency field and passes both to createPrice,
 * which builds a new Money on each read rather than caching it. That helper is the one place where
 * a missing currency falls back to total_currency_code and where NO_RATE is attached. So changing
 * how amounts become Money, or the fallback rule, only needs that helper.
 */
package gr.elnovan.android.my

import gr.elnovan.android.common.FlightsPriceBreakdown
import gr.elnovan.android.money.Money
import gr.elnovan.android.money.NO_RATE

/**
 * The snake_case property names are the keys the fields are read from, so renaming one changes
 * which input value it receives.
 */
class PriceBreakdown(
    val total: String? = null,
    val total_currency_code: String? = null,
    val paid_price: String? = null,
    val paid_price_currency_code: String? = null,
    val total_in_local_currency: String? = null,
    val local_currency_code: String? = null,
    val ticket_cost: String? = null,
    val ticket_cost_currency_code: String? = null,
    val web_discount: String? = null,
    val web_discount_currency_code: String? = null,
    val ancillary_baggage_fee: String? = null,
    val ancillary_baggage_fee_currency_code: String? = null,
    val service_fee: String? = null,
    val service_fee_currency_code: String? = null,
    val agent_service_fee: String? = null,
    val agent_service_fee_currency_code: String? = null,
    val card_clearance_fee: String? = null,
    val card_clearance_fee_currency_code: String? = null,
    val airline_fee: String? = null,
    val airline_fee_currency_code: String? = null,
    val supplier_credit_card_fee: String? = null,
    val supplier_credit_card_fee_currency_code: String? = null,
    val payment_method_fee: String? = null,
    val payment_method_fee_currency_code: String? = null,
    val support_package_fee: String? = null,
    val support_package_fee_currency_code: String? = null,
    val delayed_baggage_service_fee: String? = null,
    val delayed_baggage_service_fee_currency_code: String? = null,
    val cancellation_waiver_fee: String? = null,
    val cancellation_waiver_fee_currency_code: String? = null,
    val flexible_ticket_fee: String? = null,
    val flexible_ticket_fee_currency_code: String? = null,
    val insurance_contract_fee: String? = null,
    val insurance_contract_fee_currency_code: String? = null,
    val adult_price_per_person: String? = null,
    val adult_price_per_person_currency_code: String? = null,
    val child_price_per_person: String? = null,
    val child_price_per_person_currency_code: String? = null,
    val infant_price_per_person: String? = null,
    val infant_price_per_person_currency_code: String? = null,
    val credit_card_fee: String? = null,
    val credit_card_fee_currency_code: String? = null,
    val cost_per_baggage: String? = null,
    var cost_per_baggage_currency_code: String? = null
) : FlightsPriceBreakdown() {

    // The total uses total_currency_code directly, so the fallback in createPrice adds nothing
    // here: a null code stays null.
    override val totalCost: Money
        get() = createPrice(total, total_currency_code)

    // Adult, child and infant getters read the per-person fields, not totals for all travellers of
    // that type.
    override val pricePerAdult: Money
        get() = createPrice(adult_price_per_person, adult_price_per_person_currency_code)

    override val pricePerChild: Money
        get() = createPrice(child_price_per_person, child_price_per_person_currency_code)

    override val pricePerInfant: Money
        get() = createPrice(infant_price_per_person, infant_price_per_person_currency_code)

    // A non-null web_discount wins even when service_fee is also set, so web_discount "5" with
    // service_fee "3" gives Money("5", web_discount_currency_code or total_currency_code,
    // NO_RATE); service_fee is read only when web_discount is null.
    override val serviceFeeOrWebDiscount: Money
        get() = (if (web_discount != null) {
            createPrice(web_discount, web_discount_currency_code)
        } else {
            createPrice(service_fee, service_fee_currency_code)
        })

    override val cardClearanceFee: Money
        get() = createPrice(card_clearance_fee, card_clearance_fee_currency_code)

    override val airlineFee: Money
        get() = createPrice(airline_fee, airline_fee_currency_code)

    override val supplierCreditCardFee: Money
        get() = createPrice(supplier_credit_card_fee, supplier_credit_card_fee_currency_code)

    // Reads credit_card_fee, which is kept apart from supplier_credit_card_fee and
    // card_clearance_fee, each with its own currency field.
    override val creditCardFee: Money
        get() = createPrice(credit_card_fee, credit_card_fee_currency_code)

    override val paymentMethodFee: Money
        get() = createPrice(payment_method_fee, payment_method_fee_currency_code)

    // The baggage fee comes from ancillary_baggage_fee, not from cost_per_baggage.
    override val baggageFee: Money
        get() = createPrice(ancillary_baggage_fee, ancillary_baggage_fee_currency_code)

    override val delayedBaggageFee: Money
        get() = createPrice(delayed_baggage_service_fee, delayed_baggage_service_fee_currency_code)

    override val cancellationWaiverFee: Money
        get() = createPrice(cancellation_waiver_fee, cancellation_waiver_fee_currency_code)

    override val supportPackageFee: Money
        get() = createPrice(support_package_fee, support_package_fee_currency_code)

    override val insuranceContractFee: Money
        get() = createPrice(insurance_contract_fee, insurance_contract_fee_currency_code)

    override val agentServiceFee: Money
        get() = createPrice(agent_service_fee, agent_service_fee_currency_code)

    override val flexibleTicketFee: Money
        get() = createPrice(flexible_ticket_fee, flexible_ticket_fee_currency_code)

    // ticketsCost reads ticket_cost, which is kept apart from total.
    override val ticketsCost: Money
        get() = createPrice(ticket_cost, ticket_cost_currency_code)

    // Falls back to the total's currency when the fee has none of its own
    private fun createPrice(amount: String?, currencyCode: String?): Money {
        // For example, ticket_cost "100" with a null code and total_currency_code "EUR" gives
        // Money("100", "EUR", NO_RATE); the amount string is handed to Money as is, null included.
        return Money(amount, currencyCode ?: total_currency_code, NO_RATE)
    }
}
