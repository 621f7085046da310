/*
 * Fetches the user's travel buddies with a GET to baseUrl plus /travel_buddies and turns the JSON
 * array in the body into TravelBuddy objects.
 */
package gr.elnovan.android.my

import android.content.Context
import com.google.gson.reflect.TypeToken
import gr.elnovan.android.json.gson
import gr.elnovan.android.netrequests.ALWAYS_EXPIRED

class ListTravelBuddiesRequest(context: Context?) : MyRequest<List<TravelBuddy>>(context) {
    override val url: String
        get() = "$baseUrl/travel_buddies"

    override val cacheDurationInner: Long
        get() = ALWAYS_EXPIRED

    override val method: String
        get() = "GET"

    override fun convertToResult(responseBody: String): List<TravelBuddy> {
        // Without this TypeToken, the element type would be erased and Gson could not create
        // TravelBuddy instances for the list.
        val type = object : TypeToken<List<TravelBuddy>>() {}.type
        return gson.fromJson<Any>(responseBody, type) as List<TravelBuddy>
    }
}
