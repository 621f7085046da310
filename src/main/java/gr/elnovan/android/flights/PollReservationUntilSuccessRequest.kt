/*
 * Polls a reservation through GetReservationRequest and judges each poll response in throwIfError.
 * Throwing PaymentStillInProgress leaves the PollRetryPolicy running. When the caller's predicate
 * fails, polling is stopped and either PaymentUnconfirmed or PaymentFailure is thrown.
 */
package gr.elnovan.android.flights

import android.content.Context

import gr.elnovan.android.common.PDActivity
import gr.elnovan.android.netrequests.PollRetryPolicy

import java.net.HttpURLConnection

internal class PollReservationUntilSuccessRequest(
	context : Context?,
	private val isSuccessful : (Reservation) -> Boolean,
	reservation: Reservation?
) : GetReservationRequest(context, reservation?.ItineraryId) {

	private var mCurrentPaymentAttempt : Int? = null

	override fun throwIfError(
    originalException: Exception?,
    conn: HttpURLConnection?,
    responseBody: String?,
    result: Reservation?
  )
	{
		if(result == null)
		{
			throw PaymentStillInProgress()
		}

		// The first response fixes the baseline attempt count.
		if(mCurrentPaymentAttempt == null)
		{
			mCurrentPaymentAttempt = result.PaymentAttempts
		}

		// The in-progress state counts only while the attempt count stays at the baseline. For
		// example, with a baseline of 2 and a reply that is in progress with 3 attempts, the code
		// falls through to the predicate check.
		if(result.isPaymentInProgress && result.PaymentAttempts == mCurrentPaymentAttempt)
		{
			throw PaymentStillInProgress()
		}

		if(!isSuccessful(result))
		{
			netRequestRetryPolicy.stopPolling()

			if(result.isUnconfirmed)
			{
				throw PaymentUnconfirmed("")
			}

			throw PaymentFailure("", null)
		}
	}

	override val netRequestRetryPolicy = PollRetryPolicy()

	class PaymentStillInProgress : BookingError("", "") {
		// Returns null when there is no activity. Otherwise it fills the do-not-retry message with
		// the flights email and the support phone.
		override fun getDialogMessage(ctxt: PDActivity?): CharSequence? {
			return ctxt?.getString(R.string.payment_error_do_not_retry, ctxt.flightsEmail, ctxt.supportPhoneNumber)
		}
	}
}
