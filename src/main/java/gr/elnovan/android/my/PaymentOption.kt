/*
 * Holds one payment option as nullable strings: a reference, amounts with currency codes, and a
 * type code.
 */
package gr.elnovan.android.my

data class PaymentOption(
    val reference: String? = null,
    val amount: String? = null,
    val amount_currency_code: String? = null,
    val amount_in_local_currency: String? = null,
    val local_currency_code: String? = null,
    val payment_type_code: String? = null,
)
