/*
 * Creates a price alert by POSTing the given PriceAlert as the body to the flights_price_alerts
 * path. The answer is read back as a PriceAlert with the shared gson instance, and the cache
 * duration is ALWAYS_EXPIRED.
 */
package gr.elnovan.android.my

import android.content.Context
import com.google.gson.reflect.TypeToken
import gr.elnovan.android.json.gson
import gr.elnovan.android.netrequests.ALWAYS_EXPIRED
import gr.elnovan.android.netrequests.NetRequest

internal class CreatePriceAlertRequest(
    context: Context?,
    internal val priceAlert: PriceAlert
) : MyRequest<PriceAlert>(context), NetRequest.WithBody<PriceAlert> {

    override val url: String
        get() = "$baseUrl/flights_price_alerts"

    override val body: PriceAlert
        get() = priceAlert

    /**
     * The TypeToken names the target type for gson. If gson yields null, as it does for an empty
     * body, the non-null cast throws here instead of returning null.
     */
    override fun convertToResult(responseBody: String): PriceAlert =
        gson.fromJson<PriceAlert?>(responseBody, object : TypeToken<PriceAlert>() {}.type) as PriceAlert

    override val cacheDurationInner: Long
        get() = ALWAYS_EXPIRED

    override val method: String
        get() = "POST"

}
