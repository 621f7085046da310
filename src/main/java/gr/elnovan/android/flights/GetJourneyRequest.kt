/*
 * Describes a GET for one journey within a search, nesting journeyId under searchId in the path,
 * and parses the body with Gson into a Journey.
 */
package gr.elnovan.android.flights

import android.content.Context
import com.google.gson.reflect.TypeToken
import gr.elnovan.android.datetime.hour
import gr.elnovan.android.json.gson

internal class GetJourneyRequest(context: Context?, private val searchId: String?, private val journeyId: String?) : FlightsRequest<Journey>(context) {
    /**
     * Both ids go into the path as given; a null id appears there as the text null.
     */
    public override val url: String
        get() = "${baseURL}/searches/${searchId}/journeys/$journeyId"

    public override fun convertToResult(responseBody: String): Journey {
        val typeToken = object : TypeToken<Journey?>() {}
        return gson.fromJson<Journey?>(responseBody, typeToken.type) as Journey
    }

    protected override val cacheDurationInner: Long
        get() = 1.hour.inMillis

    public override val method: String
        get() = "GET"
}
