/*
 * Describes a GET that lists the journeys of one search and parses the JSON array into a list with
 * Gson.
 */
package gr.elnovan.android.flights

import android.content.Context
import com.google.gson.reflect.TypeToken
import gr.elnovan.android.datetime.day
import gr.elnovan.android.json.gson

internal class GetJourneysRequest(context: Context?, private var searchId: String?) : FlightsRequest<List<Journey>>(context) {
    public override val url: String
        get() = "${baseURL}/searches/$searchId/journeys"

    public override fun convertToResult(responseBody: String): List<Journey> {
        // The anonymous TypeToken subclass keeps the List element type at runtime, so Gson builds
        // Journey objects instead of generic maps.
        val typeToken = object : TypeToken<List<Journey?>?>() {}
        return gson.fromJson<List<Journey?>?>(responseBody, typeToken.type) as List<Journey>
    }

    protected override val cacheDurationInner: Long
        get() = 1.day.inMillis

    public override val method: String
        get() = "GET"
}
