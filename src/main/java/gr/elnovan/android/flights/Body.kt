/*
 * Builds a payment request from a reservation by copying its identifiers and selections into a new
 * Reservation and adding payment fields. Which nested payment objects are set depends on the
 * selected option's type flags and on whether a payment token is given; the rest stay null.
 */
package gr.elnovan.android.flights

import gr.elnovan.android.extensions.text.toStringOrEmpty
import gr.elnovan.android.forms.CreditCardForm

/**
 * Only eight Reservation fields are passed up, and SelectedSupportPackage comes from
 * supportPackage rather than from reservation.
 */
class Body(reservation: Reservation,
                                selectedPaymentOption: PaymentOption,
                                ccForm: CreditCardForm,
                                supportPackage: SupportPackage?,
                                transactionId: String?,
                                paRes: String?,
                                md: String?,
                                paymentToken: String?
)
: Reservation(
        JourneyId =  reservation.JourneyId,
        ItineraryId =  reservation.ItineraryId,
        TravelInsurance =  reservation.TravelInsurance,
        SelectedSupportPackage =  supportPackage,
        SearchId = reservation.SearchId,
        AddOns = reservation.AddOns,
        CancellationWaiver = reservation.CancellationWaiver,
        IsCancellationWaiverSelected = reservation.IsCancellationWaiverSelected
)
{
    val SelectedPaymentOption = selectedPaymentOption
    val SelectedPaymentGroup = selectedPaymentOption.Group
    /**
     * ccForm is read only when isPaymentTypeCC is true; otherwise it is ignored and this is null.
     */
    val CreditCardDetails = if(selectedPaymentOption.isPaymentTypeCC)
        CreditCardDetails(ccForm = ccForm)
    else
        null

    val ThreeDSecurePaRes = paRes
    val ThreeDSecureMD: String? = md.toStringOrEmpty()
    val ThreeDSecureTransactionId = transactionId
    val TravelFusion3DSecureReturnUrl = "https://www.travelagency.example"

    val YandexMoneySuccessReturnUrl = "https://www.yandexmoneysuccessurl.gr"
    val YandexMoneyFailureReturnUrl = "https://www.yandexmoneyfailureurl.gr"
    val ETravelPaymentTokenData = gr.elnovan.android.flights.ETravelPaymentTokenData()

    /**
     * Each token field checks its own type flag, so the token goes into every field whose flag is
     * true, and a null token leaves all three null.
     */
    val CheckoutPaymentData = if(paymentToken != null && selectedPaymentOption.isPaymentTypeCC)
        PaymentData(paymentToken)
    else
        null

    val PaypalPaymentData = if (paymentToken != null && selectedPaymentOption.isPaymentTypePaypal)
        PaymentData(paymentToken)
    else
        null

    val SofortPaymentData = if (paymentToken != null && selectedPaymentOption.isPaymentTypeSofort)
        PaymentData(paymentToken)
    else
        null
}
