/*
 * Builds a PUT whose body is the given price alert, sent to that alert's id under
 * flights_price_alerts. It parses the reply back into a PriceAlert with Gson, and its cache
 * duration is ALWAYS_EXPIRED.
 */
package gr.elnovan.android.my

import android.content.Context
import com.google.gson.reflect.TypeToken
import gr.elnovan.android.json.gson
import gr.elnovan.android.netrequests.ALWAYS_EXPIRED
import gr.elnovan.android.netrequests.NetRequest

internal class UpdatePriceAlertRequest(
    context: Context?,
    internal val priceAlert: PriceAlert
) : MyRequest<PriceAlert>(context), NetRequest.WithBody<PriceAlert> {

    override val url: String
        get() = "$baseUrl/flights_price_alerts/${priceAlert.id}"

    override val body: PriceAlert
        get() = priceAlert

    /**
     * A null parse result, as Gson returns for an empty body, makes this cast throw.
     */
    override fun convertToResult(responseBody: String): PriceAlert =
        gson.fromJson<PriceAlert?>(responseBody, object : TypeToken<PriceAlert>() {}.type) as PriceAlert

    override val cacheDurationInner: Long
        get() = ALWAYS_EXPIRED

    override val method: String
        get() = "PUT"

}
