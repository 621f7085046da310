/*
 * Checks booking rules directly on their units under Robolectric, with Filters run on worker
 * threads. Card checks fill a CreditCardForm attached to a launched FlightsActivity and read
 * validateInput and the error popup. Error mapping passes status codes and headers to throwIfError
 * through minimal HttpURLConnection objects and checks which exception comes back. Polling passes
 * Reservation objects to throwIfError on one request object and checks when it keeps polling and
 * when it stops.
 */
package gr.elnovan.android.flights

import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import gr.elnovan.android.WorkerThreadFilter
import gr.elnovan.android.TestSupport.app
import gr.elnovan.android.TestSupport.launch
import gr.elnovan.android.forms.CreditCardForm
import gr.elnovan.android.widget.NumberPickerSpinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.HttpURLConnection
import java.net.URL
import java.time.YearMonth

/** The rules the booking jobs rest on: card checks, the error headers' meaning, polling until a payment settles. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WorkerThreadFilter::class])
class BookingRulesTest {

    /**
     * launch also starts the backend server that FlightsActivity talks to.
     */
    private fun cardForm(): CreditCardForm {
        val activity = launch(FlightsActivity::class.java)
        val form = CreditCardForm()
        // commitNow attaches the form at once, so requireView works on the next line.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, form).commitNow()
        // Card type, CVV and holder are filled once, so each enter call varies only the number and
        // the expiry.
        form.requireView().apply {
            findViewById<Spinner>(R.id.ccType).setSelection(1)
            findViewById<EditText>(R.id.cvv).setText("123")
            findViewById<EditText>(R.id.ccHolder).setText("MARIA PAPADOPOULOU")
        }
        return form
    }

    /**
     * Sets the number and the expiry, then returns validateInput's verdict.
     */
    private fun CreditCardForm.enter(number: String, expiry: YearMonth): Boolean {
        requireView().findViewById<EditText>(R.id.ccNumber).setText(number)
        requireView().findViewById<NumberPickerSpinner>(R.id.ccExpYear).setCurrent(expiry.year)
        // monthValue runs from 1 to 12.
        requireView().findViewById<NumberPickerSpinner>(R.id.ccExpMonth).setCurrent(expiry.monthValue)
        return validateInput()
    }

    @Test
    fun cardNumberPassesTheLuhnCheckAndTheCardIsValidToTheEndOfItsExpiryMonth() {
        val form = cardForm()
        // Expiry dates are relative to the current month, so the test keeps passing as time goes
        // on.
        val thisMonth = YearMonth.now()
        // Spaces in the number are accepted. Luhn check: doubling every second digit from the
        // right turns the leading 4 into 8 and seven 1s into 2s, which gives 8 + 14 + the eight
        // undoubled 1s = 30, a multiple of 10.
        assertTrue(form.enter("4111 1111 1111 1111", thisMonth))
        assertTrue(form.enter("378282246310005", thisMonth.plusYears(2)))
        // One digit off fails the check, and the number field says so.
        assertFalse(form.enter("4111 1111 1111 1121", thisMonth))
        // The field error is read from the latest popup window's text.
        assertEquals(app.getString(R.string.invalid_cardnumber), (shadowOf(app).latestPopupWindow.contentView as TextView).text.toString())
        // A card that expired last month is refused.
        assertFalse(form.enter("4111 1111 1111 1111", thisMonth.minusMonths(1)))
        assertEquals(app.getString(R.string.card_expiration_in_past), (shadowOf(app).latestPopupWindow.contentView as TextView).text.toString())
        assertTrue(form.enter("5555 5555 5555 4444", thisMonth))
    }

    /** A response as the flights API sends it: a status and the error headers. */
    private fun response(status: Int, vararg headers: Pair<String, String>) = object : HttpURLConnection(URL("http://localhost/")) {
        // Only the status and the headers are answered. connect and disconnect do nothing, and
        // header lookup matches names exactly.
        override fun getResponseCode() = status
        override fun getResponseMessage() = "status $status"
        override fun getHeaderField(name: String?) = headers.toMap()[name]
        override fun connect() {}
        override fun disconnect() {}
        override fun usingProxy() = false
    }

    /**
     * Returns whatever throwIfError throws and fails the test if it throws nothing.
     */
    private fun errorOf(request: FlightsRequest<Reservation>, conn: HttpURLConnection, body: String? = null): Exception {
        try {
            request.throwIfError(null, conn, body, null)
        } catch (e: Exception) {
            return e
        }
        fail("no error for ${conn.responseCode}")
        // Never reached, because fail throws. The throw gives the function a value on every path.
        throw AssertionError()
    }

    @Test
    fun errorHeadersMapToTheBookingErrors() {
        val pay = GetReservationRequest(app, "1")
        // Every error header name starts with this prefix.
        val h = "ETravel-Flights-"
        // A BookingError keeps its code on PaymentFailure, except for codes that map to their own
        // class, such as InvalidCardType.
        assertEquals("789004", (errorOf(pay, response(409, h + "BookingError" to "789004")) as FlightsRequest.PaymentFailure).mBookingError)
        assertTrue(errorOf(pay, response(409, h + "BookingError" to "789291")) is FlightsRequest.InvalidCardType)
        assertTrue(errorOf(pay, response(409, h + "Error" to "789002")) is FlightsRequest.UnsellableJourney)
        // A 409 without any error header is a plain PaymentConflict.
        assertTrue(errorOf(pay, response(409)) is FlightsRequest.PaymentConflict)
        assertTrue(errorOf(pay, response(409, h + "AncillariesFailure" to "Baggage")) is FlightsRequest.AncillariesFailure)
        // A 500 flagged as pending at the GDS means the payment is unconfirmed, not failed.
        assertTrue(errorOf(pay, response(500, h + "GdsPaymentStatusPending" to "true")) is FlightsRequest.PaymentUnconfirmed)
        assertTrue(errorOf(pay, response(410)) is FlightsRequest.MaximumPaymentAttemptsReached)
        assertTrue(errorOf(pay, response(404, h + "PaymentFailure" to "PriceNotFound")) is FlightsRequest.UnsellableJourney)

        // The 3-D Secure headers fill the fields in this order: AcsUrl, Payload as mPaReq,
        // TransactionId, TermUrl, MD.
        val card = errorOf(pay, response(401, h + "3DSecure-AcsUrl" to "http://bank/acs", h + "3DSecure-Payload" to "req",
                h + "3DSecure-TransactionId" to "t1", h + "3DSecure-TermUrl" to "http://term", h + "3DSecure-MD" to "md1")) as FlightsRequest.ThreeDSecureRequired
        assertEquals(listOf("http://bank/acs", "req", "t1", "http://term", "md1"), listOf(card.mAcsUrl, card.mPaReq, card.mTransactionId, card.mTermUrl, card.mMd))
        // For the Paypal provider, mAcsUrl takes Paypal-PaymentUrl even when a 3DSecure-AcsUrl is
        // also sent, and no payload is kept.
        val paypal = errorOf(pay, response(401, h + "AlternativePaymentProvider" to "Paypal", h + "Paypal-PaymentUrl" to "http://paypal/pay",
                h + "3DSecure-AcsUrl" to "http://bank/acs")) as FlightsRequest.ThreeDSecureRequired
        assertEquals("http://paypal/pay", paypal.mAcsUrl)
        assertNull(paypal.mPaReq)

        // On the create request the same BookingError header maps to its own exception classes.
        val create = CreateReservationRequest(null, "s", "j", emptyList(), null, null, null)
        assertTrue(errorOf(create, response(409, h + "BookingError" to "DepartureTimeTooEarly")) is CreateReservationRequest.DepartureTooEarly)
        assertTrue(errorOf(create, response(409, h + "BookingError" to "789001")) is CreateReservationRequest.PassengerDetailsError)
        // The 400 body lists invalid fields per passenger. PassengerIndex 1 gives an error only at
        // index 1, and only LastName is flagged there.
        val invalid = errorOf(create, response(400, h + "ValidationError" to "PassengerInfos"),
                """[{"PassengerIndex":1,"PassengerInvalidFields":["LastName"]}]""") as CreateReservationRequest.ValidationErrorResponse
        assertNull(invalid.getPassengerFormError(0))
        assertTrue(invalid.getPassengerFormError(1)!!.isLastNameInvalid())
        assertFalse(invalid.getPassengerFormError(1)!!.isFirstNameInvalid())
    }

    @Test
    fun pollingGoesOnOnlyWhileTheSamePaymentAttemptIsInProgress() {
        // Passes a Reservation with this status and attempt number (or no reservation for a null
        // status) and returns the thrown exception, or null when polling may end.
        fun PollReservationUntilSuccessRequest.outcome(status: String?, attempt: Int = 1) =
                runCatching { throwIfError(null, null, null, status?.let { Reservation(Status = it, PaymentAttempts = attempt) }) }.exceptionOrNull()
        // Polling ends successfully when the reservation is paid.
        fun poll() = PollReservationUntilSuccessRequest(app, { it.isPaid }, Reservation(ItineraryId = "1"))

        val settles = poll()
        // No reservation yet, and an attempt in progress, both keep polling; a booked status ends
        // it without an error.
        assertTrue(settles.outcome(null) is PollReservationUntilSuccessRequest.PaymentStillInProgress)
        assertTrue(settles.outcome(STATUS_IN_PROGRESS) is PollReservationUntilSuccessRequest.PaymentStillInProgress)
        assertTrue(settles.outcome(STATUS_IN_PROGRESS) is PollReservationUntilSuccessRequest.PaymentStillInProgress)
        assertNull(settles.outcome(STATUS_BOOKED))

        // Another attempt in progress is not the payment polled for: polling stops with a failure.
        val other = poll()
        // The same request object sees attempt 1 and then attempt 2, so a different attempt in
        // progress stops polling with a PaymentFailure.
        assertTrue(other.outcome(STATUS_IN_PROGRESS, 1) is PollReservationUntilSuccessRequest.PaymentStillInProgress)
        assertTrue(other.outcome(STATUS_IN_PROGRESS, 2) is FlightsRequest.PaymentFailure)
        // After the failure the retry policy's tryCount is 0.
        assertEquals(0, other.netRequestRetryPolicy.tryCount)

        // Settled but not confirmed by the airline: polling stops and says so.
        val unconfirmed = poll()
        // An unconfirmed status stops polling with PaymentUnconfirmed and also leaves tryCount at
        // 0.
        assertTrue(unconfirmed.outcome(STATUS_UNCONFIRMED) is FlightsRequest.PaymentUnconfirmed)
        assertEquals(0, unconfirmed.netRequestRetryPolicy.tryCount)
    }
}
