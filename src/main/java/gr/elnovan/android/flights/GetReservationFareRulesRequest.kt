/*
 * Describes a GET for the fare rules of a reservation's journey, taking the path id from the
 * reservation's ItineraryId, and parses the body into FareRules.
 */
package gr.elnovan.android.flights

import android.content.Context
import com.google.gson.reflect.TypeToken
import gr.elnovan.android.datetime.day
import gr.elnovan.android.json.gson

internal class GetReservationFareRulesRequest(context: Context?, private var reservation: Reservation?) : FlightsRequest<FareRules>(context) {
    /**
     * If reservation or its ItineraryId is null, the safe call yields null, which the template
     * writes as the text null.
     */
    public override val url: String
        get() = "${baseURL}/Reservations/${reservation?.ItineraryId}/journey/rules"

    public override fun convertToResult(responseBody: String): FareRules {
        val typeToken = object : TypeToken<FareRules?>() {}
        return gson.fromJson<FareRules?>(responseBody, typeToken.type) as FareRules
    }

    protected override val cacheDurationInner: Long
        get() = 1.day.inMillis

    public override val method: String
        get() = "GET"
}
