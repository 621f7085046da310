/*
 * Shows the ferry provider's search page in a web view as a top-level page: the start URL comes
 * from the shared ferriesProvider, and it is reloaded whenever the activity reports a currency
 * change.
 */
package gr.elnovan.android.ferries

import android.os.Bundle
import android.view.View
import android.webkit.WebView

import gr.elnovan.android.common.IFramePage
import gr.elnovan.android.common.OnCurrencySelectedListener
import gr.elnovan.android.config.Configuration

class FerriesPage : IFramePage(null) {

    init {
        gaPageUrl = "/ferries/search"
    }

    override fun getInitialUrl(configuration: Configuration?, callback: (String?) -> Unit) {
        ferriesProvider.getInitialUrl(pdActivity, configuration, callback)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Added on every fragment creation; the listener ignores the code and reloads with the
        // page's current configuration.
        pdActivity?.addOnCurrencySelectedListener(object : OnCurrencySelectedListener {
            override fun onCurrencySelected(currencyCode: String) {
                reloadInitialPage(configuration)
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val webView = this.view!!.findViewById<WebView>(R.id.webView)
        val webSettings = webView.settings

        // DOM storage is off by default in a WebView, so it is switched on here once the view
        // exists.
        webSettings.domStorageEnabled = true
    }

    override fun onBackPressed(): Boolean {
        // When the base handler does not consume the press, the whole activity is closed; true is
        // returned either way.
        if (!super.onBackPressed()) {
            pdActivity?.finish()
        }
        return true
    }

    override fun isTopLevelPage(): Boolean {
        return true
    }
}
