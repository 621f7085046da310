/*
 * Base for flights network requests: it takes its base URL from resources and turns error
 * responses into typed exceptions before the generic error check runs. throwIfError reads several
 * custom response headers and checks them in a fixed order: booking error codes first, then status
 * 401, then per-status rules for 404, 500, 409 and 410. BookingError and its subclasses carry the
 * server code and build a user message from a string resource named after it, each with its own
 * fallback. ThreeDSecureRequired collects redirect data from headers that depend on the
 * alternative payment provider, which the top-level helpers detect.
 */
package gr.elnovan.android.flights

import android.content.Context
import gr.elnovan.android.common.PDActivity
import gr.elnovan.android.common.R
import gr.elnovan.android.extensions.context.getString
import gr.elnovan.android.netrequests.NetRequest
import java.net.HttpURLConnection

abstract class FlightsRequest<RESULT>(ctxt: Context?) : NetRequest<RESULT>(ctxt) {
    /**
     * A null context leaves baseURL null.
     */
    protected val baseURL: String? = ctxt?.getString(R.string.flights_baseurl)

    @Throws(Exception::class)
    override fun throwIfError( originalException: Exception?, conn: HttpURLConnection?, responseBody: String?, result: RESULT?) {
        // Without a connection, only the base check runs.
        conn?.let {
            val responseCode = conn.responseCode
            val responseMessage = conn.responseMessage
            val bookError = conn.bookingError
            val payFail = conn.paymentFailure
            val ancErr = conn.ancillariesFailure
            val pendErr = conn.statusPending
            // Missing headers print as "null", for example "409 Conflict null null null null".
            val errMsg = "$responseCode $responseMessage $bookError $payFail $ancErr $pendErr"

            // Known booking error codes take precedence over the HTTP status
            when (bookError) {
                "789001", "789002", "789003", "7890016" -> throw UnsellableJourney(errMsg, bookError)
                "789004", "789005", "7890015" -> throw PaymentFailure(errMsg, bookError)
                "789099" -> throw UnsellableJourney(errMsg, bookError)
                "789291" -> throw InvalidCardType(errMsg, bookError)
            }

            // Any 401 becomes ThreeDSecureRequired, unless a known booking code has already
            // thrown.
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
                throw ThreeDSecureRequired(errMsg, bookError, conn)

            when(responseCode)
            {
                // A 404 throws only when the payment failure header is "priceNotFound", compared
                // ignoring case; any other 404 falls through to the base check.
                HttpURLConnection.HTTP_NOT_FOUND -> {
                    if (payFail != null && payFail.equals("priceNotFound", ignoreCase = true))
                        throw UnsellableJourney(errMsg, bookError)
                }
                HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                    // On a 500 the payment failure header wins over the pending header.
                    // PaymentUnconfirmed carries only the pending header's value, not errMsg.
                    if (payFail != null) {
                        throw PaymentFailure(errMsg, bookError)
                    }
                    pendErr?.let {
                        throw PaymentUnconfirmed(pendErr)
                    }
                }
                HttpURLConnection.HTTP_CONFLICT -> {
                    // Every 409 throws, in this order: any booking error or the unsellable text,
                    // then a payment failure, then an ancillaries failure, and otherwise
                    // PaymentConflict.
                    if (bookError != null || (payFail != null && payFail.equals("Journey is unsellable", ignoreCase = true)))
                        throw UnsellableJourney(errMsg, bookError)
                    if (payFail != null) {
                            throw PaymentFailure(errMsg, bookError)
                    }
                    if (ancErr != null)
                        throw AncillariesFailure(errMsg)
                    throw PaymentConflict(errMsg)
                }
                // Every 410 means the payment attempts are used up, whatever the headers say.
                HttpURLConnection.HTTP_GONE -> throw MaximumPaymentAttemptsReached(errMsg, bookError)
            }
        }

        // Reached for any status not handled above, and for a 404 or 500 that matched no header
        // rule.
        super.throwIfError(originalException, conn, responseBody, result)
    }

    /**
     * Falls back to the second header name when the first is absent.
     */
    protected val HttpURLConnection?.bookingError: String?
        get() = this?.getHeaderField("ETravel-Flights-BookingError") ?: this?.getHeaderField("ETravel-Flights-Error")

    /**
     * Not used by throwIfError; it is left for subclasses to read.
     */
    protected val HttpURLConnection?.validationError: String?
        get() = this?.getHeaderField("ETravel-Flights-ValidationError")

    private val HttpURLConnection?.paymentFailure: String?
        get() = this?.getHeaderField("ETravel-Flights-PaymentFailure")

    private val HttpURLConnection?.ancillariesFailure: String?
        get() = this?.getHeaderField("ETravel-Flights-AncillariesFailure")

    private val HttpURLConnection?.statusPending: String?
        get() = this?.getHeaderField("ETravel-Flights-GdsPaymentStatusPending")

    /**
     * Looks up the string resource "flights_booking_error_" plus the code, for example
     * "flights_booking_error_789004", formatted with the support phone number. A null code looks
     * up the name ending in "null".
     */
    open class BookingError(msg: String, var mBookingError: String?) : Exception(msg) {
        open fun getDialogMessage(ctxt: PDActivity?): CharSequence? {
            return ctxt.getString("flights_booking_error_$mBookingError", ctxt?.supportPhoneNumber)
        }
    }

    /**
     * Not a BookingError, so FlightsFragment hands it to the base failure handling.
     */
    class PaymentConflict(msg: String) : Exception("Payment Conflict: $msg")

    class PaymentUnconfirmed(msg: String) : Exception("Payment Unconfirmed: $msg")

    /**
     * Thrown only for a 401 response; the fields below are filled from that connection's headers.
     */
    class ThreeDSecureRequired(msg: String, bookingError: String?, conn: HttpURLConnection) : BookingError(msg, bookingError) {
        /**
         * Set in every branch of init, so it needs no initializer, unlike the other fields.
         */
        var mAcsUrl: String?
            private set
        var mPaReq: String? = null
            private set
        var mTransactionId: String? = null
            private set
        var mTermUrl: String? = null
            private set
        var mMd: String? = null
            private set

        init {
            // Providers are checked in this order. A provider flow gets only a payment URL, and
            // the other four fields stay null.
            if (conn.isPaymentThroughCheckout())
                mAcsUrl = conn.getHeaderField("ETravel-Flights-Checkout-PaymentUrl")
            else if (conn.isPaymentThroughPaypal())
                mAcsUrl = conn.getHeaderField("ETravel-Flights-Paypal-PaymentUrl")
            else if (conn.isPaymentThroughSofort())
                mAcsUrl = conn.getHeaderField("ETravel-Flights-Sofort-PaymentUrl")
            else {
                mAcsUrl = conn.getHeaderField("ETravel-Flights-3DSecure-AcsUrl")
                mPaReq = conn.getHeaderField("ETravel-Flights-3DSecure-Payload")
                mTransactionId = conn.getHeaderField("ETravel-Flights-3DSecure-TransactionId")
                mTermUrl = conn.getHeaderField("ETravel-Flights-3DSecure-TermUrl")
                mMd = conn.getHeaderField("ETravel-Flights-3DSecure-MD")
            }
        }

        override fun getDialogMessage(ctxt: PDActivity?): CharSequence? {
            // The same message whatever the booking code.
            return ctxt?.getString(R.string.threedsecure_error)
        }
    }

    class InvalidCardType(msg: String, bookingError: String): BookingError(msg, bookingError)

    /**
     * Passes a null code, so the base lookup uses the name ending in "null"; the fixed text is
     * used when that lookup returns null.
     */
    class AncillariesFailure(msg: String): BookingError(msg, null) {
        override fun getDialogMessage(ctxt: PDActivity?): CharSequence?
        {
            return super.getDialogMessage(ctxt) ?: ctxt?.getString(R.string.extra_baggage_failed)
        }
    }

    class PaymentFailure(msg: String, bookingError: String?): BookingError(msg, bookingError)
    {
        override fun getDialogMessage(ctxt: PDActivity?): CharSequence?
        {
            // The code-based message comes first; the generic charge error is used only when that
            // returns null.
            return super.getDialogMessage(ctxt) ?: ctxt?.getString(R.string.payment_charge_error)
        }
    }
    class MaximumPaymentAttemptsReached(msg: String, bookingError: String?): BookingError(msg, bookingError)
    {
        override fun getDialogMessage(ctxt: PDActivity?): CharSequence?
        {
            // Opposite order to the other subclasses: the fixed text wins, and the code-based
            // message is used only when it is null or empty.
            val msg = ctxt?.getString(R.string.booking_failed)
            return if( msg.isNullOrEmpty() ) super.getDialogMessage(ctxt) else msg
        }
    }
    open class UnsellableJourney(msg: String, bookingError: String?): BookingError(msg, bookingError)
    {
        override fun getDialogMessage(ctxt: PDActivity?): CharSequence?
        {
            // Falls back to the text of one fixed code when the code-based lookup returns null.
            return super.getDialogMessage(ctxt) ?: ctxt?.getString(R.string.flights_booking_error_789002)
        }
    }
}

/**
 * Exact, case-sensitive comparison; a missing header gives false.
 */
internal fun HttpURLConnection.isPaymentThroughCheckout(): Boolean {
    return this.getHeaderField(HEADER_ALTERNATIVE_PROVIDER) == PAYMENT_PROVIDER_CHECKOUT
}

internal fun HttpURLConnection.isPaymentThroughPaypal(): Boolean {
    return this.getHeaderField(HEADER_ALTERNATIVE_PROVIDER) == PAYMENT_PROVIDER_PAYPAL
}

internal fun HttpURLConnection.isPaymentThroughSofort(): Boolean {
    return this.getHeaderField(HEADER_ALTERNATIVE_PROVIDER) == PAYMENT_PROVIDER_SOFORT
}

/**
 * These header names equal the literals read in throwIfError and ThreeDSecureRequired.
 */
private const val HEADER_3DSECURE_ACS_URL = "ETravel-Flights-3DSecure-AcsUrl"

private const val HEADER_3DSECURE_TERM_URL = "ETravel-Flights-3DSecure-TermUrl"

private const val HEADER_3DSECURE_TRANSACTION_ID = "ETravel-Flights-3DSecure-TransactionId"

private const val HEADER_3DSECURE_MD = "ETravel-Flights-3DSecure-MD"

private const val HEADER_3DSECURE_PAYLOAD = "ETravel-Flights-3DSecure-Payload"

private const val HEADER_ALTERNATIVE_PROVIDER = "ETravel-Flights-AlternativePaymentProvider"

private const val HEADER_ANCILLARIES_FAILURE = "ETravel-Flights-AncillariesFailure"

private const val HEADER_PAYMENT_FAILURE = "ETravel-Flights-PaymentFailure"

private const val HEADER_BOOKING_ERROR = "ETravel-Flights-BookingError"

private const val PAYMENT_PROVIDER_CHECKOUT = "Checkout"

private const val PAYMENT_PROVIDER_PAYPAL = "Paypal"

private const val PAYMENT_PROVIDER_SOFORT = "Sofort"

private const val JOURNEY_IS_UNSELLABLE = "Journey is unsellable"

private const val PRICE_NOT_FOUND = "priceNotFound"

private const val HEADER_CHECKOUT_PAYMENT_URL = "ETravel-Flights-Checkout-PaymentUrl"

private const val HEADER_PAYPAL_PAYMENT_URL = "ETravel-Flights-Paypal-PaymentUrl"

private const val HEADER_SOFORT_PAYMENT_URL = "ETravel-Flights-Sofort-PaymentUrl"

private const val HEADER_PAYMENT_STATUS_PENDING = "ETravel-Flights-GdsPaymentStatusPending"

/**
 * These codes equal the literals matched in the booking error when of throwIfError.
 */
private const val ERROR_CODE_789001 = "789001"

private const val ERROR_CODE_789002 = "789002"

private const val ERROR_CODE_789003 = "789003"

private const val ERROR_CODE_789004 = "789004"

private const val ERROR_CODE_789005 = "789005"

private const val ERROR_CODE_7890015 = "7890015"

private const val ERROR_CODE_7890016 = "7890016"

private const val ERROR_CODE_789099 = "789099"

private const val ERROR_CODE_789291 = "789291"
