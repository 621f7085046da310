/*
 * Holds a flight price as non-null Money parts (a total, per-passenger prices and fees) and
 * derives the tickets cost by subtracting the fees, unless a subclass overrides it.
 */
package gr.elnovan.android.common

import gr.elnovan.android.money.Money

/**
 * The parts of a flight price.
 */
abstract class FlightsPriceBreakdown {
    /**
     * Start of ticketsCost; the three per-passenger prices below are not subtracted from it.
     */
    abstract val totalCost: Money
    abstract val pricePerAdult: Money
    abstract val pricePerChild: Money
    abstract val pricePerInfant: Money
    /**
     * Subtracted like the fees, so a negative value raises ticketsCost: total 200, this -10 and
     * other fees 0 give 210.
     */
    abstract val serviceFeeOrWebDiscount: Money
    abstract val creditCardFee: Money
    abstract val cardClearanceFee: Money
    abstract val airlineFee: Money
    abstract val supplierCreditCardFee: Money
    abstract val paymentMethodFee: Money
    abstract val baggageFee: Money
    abstract val delayedBaggageFee: Money
    abstract val cancellationWaiverFee: Money
    abstract val supportPackageFee: Money
    abstract val insuranceContractFee: Money
    abstract val agentServiceFee: Money
    abstract val flexibleTicketFee: Money

    /**
     * The total less every fee, unless a breakdown knows it.
     */
    open val ticketsCost: Money
        get() = totalCost - serviceFeeOrWebDiscount - creditCardFee - cardClearanceFee - airlineFee -
                supplierCreditCardFee - paymentMethodFee - baggageFee - delayedBaggageFee -
                cancellationWaiverFee - supportPackageFee - insuranceContractFee - agentServiceFee -
                flexibleTicketFee
}
