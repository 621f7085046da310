/*
 * Loads a single flight reservation by its id with a GET request and parses the body into
 * FlightReservation with Gson.
 */
package gr.elnovan.android.my

import android.content.Context
import com.google.gson.reflect.TypeToken
import gr.elnovan.android.datetime.minutes
import gr.elnovan.android.json.gson

class GetFlightReservationRequest(context: Context?, private val flightReservationId: String) : MyRequest<FlightReservation>(context) {
    override fun convertToResult(responseBody: String): FlightReservation {
        val type = object : TypeToken<FlightReservation>() {}.type
        return gson.fromJson(responseBody, type)
    }

    /**
     * Unlike the list and fare-rules requests, no query string is appended here.
     */
    override val url get() = "$baseUrl/flight_reservations/$flightReservationId"
    /**
     * A cached response stays valid for five minutes, in milliseconds.
     */
    override val cacheDurationInner: Long get() = 5.minutes.inMillis
    override val method get() = "GET"
}
