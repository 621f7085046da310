package gr.elnovan.android.flights

import gr.elnovan.android.common.FlightsPriceBreakdown
import gr.elnovan.android.money.Money

/**
 * Only total, service fee, credit card fee and per-person fares come from this breakdown; every
 * other fee getter reports zero.
 */
data class PriceBreakdown(
    private val TotalCost: Money.Cents? = null,
    private val ServiceFee: Money.Cents? = null,
    private val CreditCardFee: Money.Cents? = null,
    private var FarePrices: FarePrices? = null
) :
    FlightsPriceBreakdown() {

    override fun getTotalCost(): Money {
        return TotalCost.priceOrZero()
    }

    override fun getPricePerAdult(): Money {
        // A missing fare set, passenger type or per-person price all collapse to zero rather than
        // failing.
        return FarePrices?.adultPrice?.pricePerPerson.priceOrZero()
    }
    override fun getPricePerChild(): Money {
        return FarePrices?.childPrice?.pricePerPerson.priceOrZero()
    }
    override fun getPricePerInfant(): Money {
        return FarePrices?.infantPrice?.pricePerPerson.priceOrZero()
    }

    /**
     * The service fee field backs this getter as is, so a discount arrives in the same field.
     */
    override fun getServiceFeeOrWebDiscount(): Money {
        return ServiceFee.priceOrZero()
    }

    override fun getCreditCardFee(): Money {
        return CreditCardFee.priceOrZero()
    }

    override fun getCardClearanceFee(): Money {
        return zero()
    }

    override fun getAirlineFee(): Money {
        return zero()
    }

    override fun getSupplierCreditCardFee(): Money {
        return zero()
    }

    override fun getPaymentMethodFee(): Money {
        return zero()
    }

    override fun getBaggageFee(): Money {
        return zero()
    }

    override fun getDelayedBaggageFee(): Money {
        return zero()
    }

    override fun getCancellationWaiverFee(): Money {
        return zero()
    }

    override fun getSupportPackageFee(): Money {
        return zero()
    }

    override fun getInsuranceContractFee(): Money {
        return zero()
    }

    override fun getAgentServiceFee(): Money {
        return zero()
    }

    override fun getFlexibleTicketFee(): Money {
        return zero()
    }

    /**
     * Missing amounts read as zero, so callers never get null even when the response omitted a
     * field.
     */
    private fun Money?.priceOrZero(): Money {
        return this ?: zero()
    }

    private fun zero(): Money {
        // A new Money instance is built on each call, so no shared zero value exists.
        return Money()
    }
}
