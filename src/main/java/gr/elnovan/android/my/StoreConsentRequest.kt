/*
 * Builds a POST to baseUrl/records carrying one consent record for each consent flag the caller
 * supplied. The response is parsed as untyped JSON, and the cache duration is ALWAYS_EXPIRED.
 */
package gr.elnovan.android.my

import android.content.Context
import com.google.gson.reflect.TypeToken
import gr.elnovan.android.json.gson
import gr.elnovan.android.netrequests.ALWAYS_EXPIRED
import gr.elnovan.android.netrequests.NetRequest

class StoreConsentRequest(
    context: Context?,
    val userId: String,
    localizationSettings: LocalizationSettings?,
    newsletter: Boolean? = null,
    postSales: Boolean? = null,
    cartAbandonment: Boolean? = null,
    flightright: Boolean? = null
) : ConsentRequest<Any?>(context), NetRequest.WithBody<StoreConsentBody> {

    override val url: String
    get() = "$baseUrl/records"

    override fun convertToResult(responseBody: String): Any? {
        // Deserialising to Any yields Gson's generic maps, lists, strings, doubles or booleans.
        return gson.fromJson(responseBody, object : TypeToken<Any>() {}.type)
    }

    override val cacheDurationInner: Long
    get() = ALWAYS_EXPIRED

    override val method: String
    get() = "POST"

    override val body: StoreConsentBody by lazy {
        // The keys are the type strings sent for each record.
        val bodyItems = mapOf(
            "newsletter" to newsletter,
            "post_sales" to postSales,
            "cart_abandonment" to cartAbandonment,
            "flightright" to flightright,
        )
        // Null flags produce no record: newsletter = true and postSales = false, with the others
        // null, give two records, ("newsletter", true) and ("post_sales", false).
        val records = bodyItems.mapNotNull { (key, value) ->
            value?.let { StoreConsentRecord(userId, key, value, localizationSettings) }
        }
        StoreConsentBody(records)
    }

}
