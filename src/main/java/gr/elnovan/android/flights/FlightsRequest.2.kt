package gr.elnovan.android.flights

import java.net.HttpURLConnection

/**
 * Compares the header value exactly and case-sensitively; a missing header gives null, so the
 * result is false.
 */
internal fun HttpURLConnection.isPaymentThroughCheckout(): Boolean {
    return this.getHeaderField(HEADER_ALTERNATIVE_PROVIDER) == PAYMENT_PROVIDER_CHECKOUT
}

internal fun HttpURLConnection.isPaymentThroughPaypal(): Boolean {
    return this.getHeaderField(HEADER_ALTERNATIVE_PROVIDER) == PAYMENT_PROVIDER_PAYPAL
}

/**
 * Same exact match as the other provider checks; at most one of the three can be true for a single
 * response.
 */
internal fun HttpURLConnection.isPaymentThroughSofort(): Boolean {
    return this.getHeaderField(HEADER_ALTERNATIVE_PROVIDER) == PAYMENT_PROVIDER_SOFORT
}

private const val HEADER_3DSECURE_ACS_URL = "ETravel-Flights-3DSecure-AcsUrl"

private const val HEADER_3DSECURE_TERM_URL = "ETravel-Flights-3DSecure-TermUrl"

private const val HEADER_3DSECURE_TRANSACTION_ID = "ETravel-Flights-3DSecure-TransactionId"

private const val HEADER_3DSECURE_MD = "ETravel-Flights-3DSecure-MD"

private const val HEADER_3DSECURE_PAYLOAD = "ETravel-Flights-3DSecure-Payload"

/**
 * One header names the alternative provider; the three checks above read only this header.
 */
private const val HEADER_ALTERNATIVE_PROVIDER = "ETravel-Flights-AlternativePaymentProvider"

private const val HEADER_ANCILLARIES_FAILURE = "ETravel-Flights-AncillariesFailure"

private const val HEADER_PAYMENT_FAILURE = "ETravel-Flights-PaymentFailure"

private const val HEADER_BOOKING_ERROR = "ETravel-Flights-BookingError"

/**
 * Provider values must match the header text exactly, including case.
 */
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
 * Error codes are kept as strings so they compare directly with text read from the response.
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
