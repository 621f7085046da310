/*
 * Reads each card field from a CreditCardForm once, at construction, into a read-only property.
 */
package gr.elnovan.android.flights

import gr.elnovan.android.forms.CreditCardForm

class CreditCardDetails(ccForm: CreditCardForm) {
    val CardType = ccForm.type
    val CardNumber = ccForm.number
    val CardHolder = ccForm.holder
    val IssuerBank = ccForm.bankName
    val CCV = ccForm.cvv
    val ExpirationMonth = ccForm.expMonth
    val ExpirationYear = ccForm.expYear
}
