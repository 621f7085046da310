/*
 * Fetches the fare rules of one flight reservation with a GET request and parses the JSON body
 * into FareRules with Gson.
 */
package gr.elnovan.android.my

import android.content.Context
import com.google.gson.reflect.TypeToken
import gr.elnovan.android.datetime.hour
import gr.elnovan.android.json.gson

class GetFareRulesRequest(context: Context?, private val reservationId: String?): MyRequest<FareRules>(context) {
    override fun convertToResult(responseBody: String): FareRules {
        val type = object : TypeToken<FareRules>() {}.type
        return gson.fromJson(responseBody, type)
    }

    /**
     * The query string built by query.create() is appended after the fare_rules path.
     */
    override val url get() = "$baseUrl/flight_reservations/$reservationId/fare_rules?${query.create()}"
    /**
     * A cached response stays valid for one hour, given in milliseconds.
     */
    override val cacheDurationInner: Long get() = 1.hour.inMillis
    override val method get() = "GET"
}
