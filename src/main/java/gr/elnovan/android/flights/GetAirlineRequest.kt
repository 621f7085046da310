/*
 * Describes a GET for one airline, addressed by airlineId under baseURL, whose response body Gson
 * parses into an Airline.
 */
package gr.elnovan.android.flights

import android.content.Context
import com.google.gson.reflect.TypeToken
import gr.elnovan.android.datetime.week
import gr.elnovan.android.json.gson

internal class GetAirlineRequest(context: Context?, val airlineId: String?) : FlightsRequest<Airline>(context) {
    public override val url: String
        get() = "${baseURL}/airlines/$airlineId"

    public override fun convertToResult(responseBody: String): Airline {
        val typeToken = object : TypeToken<Airline>() {}
        // A JSON null or empty body makes fromJson return null, and the cast to Airline then
        // throws.
        return gson.fromJson<Airline?>(responseBody, typeToken.type) as Airline
    }

    protected override val cacheDurationInner: Long
        get() = 1.week.inMillis

    public override val method: String
        get() = "GET"
}
