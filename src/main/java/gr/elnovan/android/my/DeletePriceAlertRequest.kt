/*
 * Deletes one price alert with a DELETE to its id under flights_price_alerts. The id is placed in
 * the path exactly as given, the response is returned as raw text, and the cache duration is
 * ALWAYS_EXPIRED.
 */
package gr.elnovan.android.my

import android.content.Context
import gr.elnovan.android.netrequests.ALWAYS_EXPIRED

internal class DeletePriceAlertRequest(
    context: Context?,
    private val priceAlertId: String?
) : MyRequest<Any>(context) {

    override val url: String
        get() = "$baseUrl/flights_price_alerts/$priceAlertId"

    /**
     * The answer holds nothing that is read.
     */
    override fun convertToResult(responseBody: String): Any = responseBody

    override val cacheDurationInner: Long
        get() = ALWAYS_EXPIRED

    override val method: String
        get() = "DELETE"

}
