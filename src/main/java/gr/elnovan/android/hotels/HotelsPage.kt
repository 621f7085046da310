/*
 * Shows the hotel search inside an IFramePage and gets its start URL from the shared
 * hotelsProvider. It reloads that URL whenever the activity reports a currency change. It closes
 * the activity when the page itself cannot go back.
 */
package gr.elnovan.android.hotels

import android.os.Bundle
import gr.elnovan.android.common.IFramePage
import gr.elnovan.android.common.OnCurrencySelectedListener
import gr.elnovan.android.config.Configuration

class HotelsPage(initialUrl: String? = null) : IFramePage(initialUrl) {

    init {
        gaPageUrl = "/hotels/search"
    }

    override fun getInitialUrl(
        configuration: Configuration?,
        callback: (String?) -> Unit
    ) {
        // The provider answers asynchronously, so the page gets its URL only when the callback
        // runs.
        hotelsProvider.getInitialUrl(pdActivity, configuration, callback)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        pdActivity?.addOnCurrencySelectedListener(object : OnCurrencySelectedListener {
            override fun onCurrencySelected(currencyCode: String) {
                reloadInitialPage(configuration)
            }
        })
    }

    override fun onBackPressed(): Boolean {
        if (!super.onBackPressed()) {
            pdActivity?.finish()
        }
        // Back is always reported as handled, because the activity is finished whenever super has
        // nothing to go back to.
        return true
    }

    override fun isTopLevelPage() = true
}
