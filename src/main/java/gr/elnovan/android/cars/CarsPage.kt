/*
 * Web page for car rental search that gets its starting URL from the shared carsProvider. When the
 * activity reports a newly selected currency, it reloads that URL with the current configuration.
 */
package gr.elnovan.android.cars

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import gr.elnovan.android.common.IFramePage
import gr.elnovan.android.common.OnCurrencySelectedListener
import gr.elnovan.android.config.Configuration

class CarsPage : IFramePage(null) {

    init {
        gaPageUrl = "/cars/search"
    }

    override fun getInitialUrl(configuration: Configuration?, callback: (String?) -> Unit) {
        carsProvider.getInitialUrl(pdActivity, configuration, callback)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val a = pdActivity

        if (a != null)
        {
            a.addOnCurrencySelectedListener(object : OnCurrencySelectedListener {
                override fun onCurrencySelected(currencyCode: String)
                {
                    reloadInitialPage(configuration)
                }
            })
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val wv = view.findViewById(R.id.webView) as WebView

        // DOM storage is switched on after the base class has created the web view.
        wv.settings.domStorageEnabled = true
    }

    override fun onBackPressed(): Boolean
    {
        // If the base class does not handle back itself, the activity is finished. The method
        // returns true in every case, so back never passes further.
        if (!super.onBackPressed())
        {
            val a = pdActivity

            if (a != null)
                a.finish()
        }

        return(true)
    }


    override fun isTopLevelPage(): Boolean {
        return true
    }


}
