/*
 * Describes a GET for the journey booked under one reservation, addressed by reservationId, and
 * parses the body with Gson into a Journey.
 */
package gr.elnovan.android.flights

import android.content.Context
import com.google.gson.reflect.TypeToken
import gr.elnovan.android.datetime.hour
import gr.elnovan.android.json.gson

internal class GetReservationJourneyRequest(context: Context?, private val reservationId: String?) : FlightsRequest<Journey>(context) {
    public override val url: String
        get() = "${baseURL}/reservations/$reservationId/journey"

    public override fun convertToResult(responseBody: String): Journey {
        val typeToken = object : TypeToken<Journey?>() {}
        // An empty body or JSON null makes fromJson return null, so the cast throws instead of
        // returning a missing Journey.
        return gson.fromJson<Journey?>(responseBody, typeToken.type) as Journey
    }

    protected override val cacheDurationInner: Long
        get() = 1.hour.inMillis

    public override val method: String
        get() = "GET"
}
