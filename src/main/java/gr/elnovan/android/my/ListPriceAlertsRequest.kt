/*
 * Fetches the user's flight price alerts with a GET to baseUrl plus /flights_price_alerts and
 * parses the JSON body into PriceAlert objects.
 */
package gr.elnovan.android.my

import android.content.Context
import com.google.gson.reflect.TypeToken
import gr.elnovan.android.json.gson
import gr.elnovan.android.netrequests.ALWAYS_EXPIRED

class ListPriceAlertsRequest(context: Context?) : MyRequest<List<PriceAlert>>(context) {
    override val url: String
        get() = "$baseUrl/flights_price_alerts"

    override val cacheDurationInner: Long
        get() = ALWAYS_EXPIRED

    override val method: String
        get() = "GET"

    override fun convertToResult(responseBody: String): List<PriceAlert> {
        // The anonymous TypeToken subclass keeps List<PriceAlert> at runtime, so Gson builds
        // PriceAlert elements instead of generic maps.
        val type = object : TypeToken<List<PriceAlert>>() {}.type
        return gson.fromJson<Any>(responseBody, type) as List<PriceAlert>
    }
}
