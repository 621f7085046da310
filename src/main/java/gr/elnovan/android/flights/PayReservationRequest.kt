/*
 * Sends a PUT to the reservation's itinerary URL carrying payment details, then parses the JSON
 * reply into a Reservation. The request body is built once, at construction, from the reservation,
 * payment option, card form, support package and the optional transaction, paRes, md and token
 * values.
 */
package gr.elnovan.android.flights

import android.content.Context

import com.google.gson.reflect.TypeToken

import gr.elnovan.android.datetime.day
import gr.elnovan.android.forms.CreditCardForm
import gr.elnovan.android.json.gson
import gr.elnovan.android.netrequests.NetRequest
import gr.elnovan.android.netrequests.NoRetryPolicy

class PayReservationRequest
(
context : Context?,
val reservation: Reservation,
paymentOption: PaymentOption,
val creditCardForm: CreditCardForm,
val supportPackage: SupportPackage?,
transactionId: String?,
paRes: String?,
val md: String?,
paymentToken: String?
) : FlightsRequest<Reservation>(context), NetRequest.WithBody<Body> {

	override val method = "PUT"
	// The URL is a getter, so it is rebuilt from reservation.ItineraryId on every access.
	override val url
		get() = "$baseURL/Reservations/${reservation.ItineraryId}"
	protected override val cacheDurationInner = 1.day.inMillis

	override val body: Body = Body(reservation, paymentOption, creditCardForm, supportPackage, transactionId, paRes, md, paymentToken)

	override fun convertToResult(responseBody: String): Reservation
		= gson.fromJson<Any?>(responseBody, object : TypeToken<Reservation>() {}.type) as Reservation

	override val netRequestRetryPolicy = NoRetryPolicy()
}
