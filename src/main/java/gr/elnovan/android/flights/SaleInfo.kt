/*
 * Holds the payment details of a sale and derives its total from the ticket price, fees and
 * discounts. It also offers flags for the payment type and a lookup of the payment method fee.
 */
package gr.elnovan.android.flights

import gr.elnovan.android.money.Money
import gr.elnovan.android.money.NO_RATE

data class SaleInfo(
    val PaymentType: String?,
    val TicketPrice: Money.Cents,
    val Currency: String = TicketPrice.currencyCode,
    val ExchangeRate: Long = TicketPrice.exchangeRate.toLong(),
    val Fees: List<Fee> = listOf(),
    val Discounts: List<Fee> = listOf()
) {
    data class Fee(val Name: String? = null, val Amount: Money.Cents? = null)

    /**
     * Adds every fee to a copy of the ticket price and subtracts every discount, so 100 with fees
     * of 5 and 2 and a discount of 10 gives 97; the result is then labelled with Currency and
     * NO_RATE.
     */
    val totalCost: Money
        get() = Fees.fold(TicketPrice.copy(), { m, f -> m + f.Amount })
            .let { Discounts.fold(it, { m, f -> m - f.Amount }) }
            .let { it.copy(currency = Currency, exchangeRate = NO_RATE) }

    val isPaymentTypeCC: Boolean
        get() = PaymentType == "CreditCard"

    /**
     * The flag for bank deposit is set by the value Cash.
     */
    val isPaymentTypeBankDeposit: Boolean
        get() = PaymentType == "Cash"

    val isPaymentTypeRapida: Boolean
        get() = PaymentType == "Rapida"

    val isPaymentTypePaypal: Boolean
        get() = PaymentType == "Paypal"

    val isPaymentTypeSofort: Boolean
        get() = PaymentType == "Sofort"

    /**
     * The first fee named PaymentMethodFee, or null when there is none, relabelled the same way as
     * totalCost.
     */
    val paymentMethodFee: Money?
        get() = Fees.find { it.Name == "PaymentMethodFee" }?.Amount
            ?.copy(currency = Currency, exchangeRate = NO_RATE)
}
