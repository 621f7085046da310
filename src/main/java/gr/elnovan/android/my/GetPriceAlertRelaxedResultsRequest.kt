/*
 * Reuses the parent price-alert request and only switches the endpoint to relaxed_results.
 */
package gr.elnovan.android.my

import android.content.Context

class GetPriceAlertRelaxedResultsRequest(context: Context?, priceAlert: PriceAlert) : GetPriceAlertResultsRequest(context, priceAlert) {
    override val urlFile get() = "relaxed_results"
}
