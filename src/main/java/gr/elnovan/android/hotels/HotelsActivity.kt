/*
 * Shows the hotels product inside the navigation drawer as a HotelsPage, exposing that page's
 * embedded web view. The initial page, opened at the intent's cross-sell URL, is set only on a
 * fresh start.
 */
package gr.elnovan.android.hotels

import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView

import gr.elnovan.android.common.NavigationDrawerActivity
import gr.elnovan.android.config.SupportedCurrency

class HotelsActivity : NavigationDrawerActivity() {

    override fun MenuItem.isForCurrentActivity(): Boolean = itemId == R.id.hotelsItem

    /**
     * Null whenever the current page is not a HotelsPage.
     */
    val webView: WebView?
        get() = (currentPage as? HotelsPage)?.iFrame

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            setInitialPage(HotelsPage(initialUrl = intent.xSellUrl))
        }
    }

    /**
     * Requires the base check to pass and a non-null currency that is among the result currencies.
     */
    override fun isEligibleForProduct(currency: SupportedCurrency?): Boolean =
            super.isEligibleForProduct(currency) && currency != null && isIncludedInResultCurrencies(currency.currency)

    override fun repeatSearch() {
        // nothing to do
    }

}
