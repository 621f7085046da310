/*
 * Requests the airline list with a GET to the airlines path under baseURL, marks the response
 * cacheable for one day, and turns the JSON body into Airline objects with Gson.
 */
package gr.elnovan.android.flights

import android.content.Context
import com.google.gson.reflect.TypeToken
import gr.elnovan.android.datetime.day
import gr.elnovan.android.json.gson

class ListAirlinesRequest(context: Context?) : FlightsRequest<List<Airline>>(context) {
    override val url: String
        get() = "$baseURL/airlines"
    override val method: String
        get() = "GET"
    override val cacheDurationInner: Long
        get() = 1.day.inMillis

    override fun convertToResult(responseBody: String): List<Airline> {
        // The anonymous TypeToken keeps the element type List<Airline>, so Gson builds Airline
        // objects instead of generic maps.
        return gson.fromJson<Any>(responseBody, object : TypeToken<List<Airline>>() {}.type) as List<Airline>
    }
}
