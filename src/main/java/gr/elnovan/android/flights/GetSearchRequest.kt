/*
 * Describes a GET for one search by searchId and parses the response body with Gson into a Search.
 */
package gr.elnovan.android.flights

import android.content.Context
import com.google.gson.reflect.TypeToken
import gr.elnovan.android.datetime.hour
import gr.elnovan.android.json.gson

internal class GetSearchRequest(context: Context?, private var searchId: String) : FlightsRequest<Search>(context) {
    public override val url: String
        get() = "${baseURL}/searches/$searchId"

    public override fun convertToResult(responseBody: String): Search {
        val typeToken = object : TypeToken<Search?>() {}
        return gson.fromJson<Search?>(responseBody, typeToken.type) as Search
    }

    /**
     * This 1.hour value matches the two journey requests and is the shortest in this group;
     * airline and equipment requests use weeks.
     */
    protected override val cacheDurationInner: Long
        get() = 1.hour.inMillis

    public override val method: String
        get() = "GET"
}
