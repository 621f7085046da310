/*
 * Adapts nullable raw price fields to the FlightsPriceBreakdown contract so every getter returns a
 * non-null Money. Any missing amount falls back to a default-constructed Money, and fee kinds this
 * data does not carry always report that default.
 */
package gr.elnovan.android.flights

import gr.elnovan.android.common.FlightsPriceBreakdown
import gr.elnovan.android.money.Money

data class PriceBreakdown(
    private val TotalCost: Money.Cents? = null,
    private val ServiceFee: Money.Cents? = null,
    private val CreditCardFee: Money.Cents? = null,
    private var FarePrices: FarePrices? = null
) :
    FlightsPriceBreakdown() {

    override val totalCost: Money
        get() = TotalCost.priceOrZero()

    /**
     * A null anywhere along the FarePrices, price type, PricePerPerson chain short-circuits to
     * null, which priceOrZero then replaces; child and infant prices follow the same rule.
     */
    override val pricePerAdult: Money
        get() = FarePrices?.adultPrice?.PricePerPerson.priceOrZero()
    override val pricePerChild: Money
        get() = FarePrices?.childPrice?.PricePerPerson.priceOrZero()
    override val pricePerInfant: Money
        get() = FarePrices?.infantPrice?.PricePerPerson.priceOrZero()

    override val serviceFeeOrWebDiscount: Money
        get() = ServiceFee.priceOrZero()

    override val creditCardFee: Money
        get() = CreditCardFee.priceOrZero()

    /**
     * This and every fee getter below it ignore the stored fields.
     */
    override val cardClearanceFee: Money
        get() = zero()

    override val airlineFee: Money
        get() = zero()

    override val supplierCreditCardFee: Money
        get() = zero()

    override val paymentMethodFee: Money
        get() = zero()

    override val baggageFee: Money
        get() = zero()

    override val delayedBaggageFee: Money
        get() = zero()

    override val cancellationWaiverFee: Money
        get() = zero()

    override val supportPackageFee: Money
        get() = zero()

    override val insuranceContractFee: Money
        get() = zero()

    override val agentServiceFee: Money
        get() = zero()

    override val flexibleTicketFee: Money
        get() = zero()

    private fun Money?.priceOrZero(): Money {
        return this ?: zero()
    }

    /**
     * Builds a new instance on each call rather than sharing one.
     */
    private fun zero(): Money {
        return Money()
    }
}
