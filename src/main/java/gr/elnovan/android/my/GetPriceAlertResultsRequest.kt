/*
 * Fetches the first page of up to 50 results for a price alert with GET and parses them as a list
 * of PriceAlertResult. Cached results stay valid for an hour.
 */
package gr.elnovan.android.my

import android.content.Context
import com.google.gson.reflect.TypeToken
import gr.elnovan.android.datetime.hour
import gr.elnovan.android.json.gson

open class GetPriceAlertResultsRequest(context: Context?, internal var priceAlert: PriceAlert): MyRequest<List<PriceAlertResult>>(context) {
    override fun convertToResult(responseBody: String): List<PriceAlertResult> {
        val type = object : TypeToken<List<PriceAlertResult>>() {}.type
        return gson.fromJson(responseBody, type)
    }

    /**
     * The page and the page size are fixed in the URL, so only the first 50 results are ever
     * requested.
     */
    override val url get() = "$baseUrl/flights_price_alerts/${priceAlert.id}/$urlFile?page=1&per_page=50"
    override val cacheDurationInner: Long get() = 1.hour.inMillis
    override val method get() = "GET"

    /**
     * Subclasses override this path segment to reach another endpoint under the same alert.
     */
    protected open val urlFile get() = "results"
}
