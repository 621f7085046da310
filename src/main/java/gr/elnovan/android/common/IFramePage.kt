/*
 * Hosts a WebView page whose start URL comes either from the constructor or from the subclass's
 * asynchronous getInitialUrl, and reloads it when the configuration changes. A progress view is
 * shown while loading and is swapped for the WebView once progress passes 50. Geolocation prompts
 * from pages are answered at once when the app holds location permission; otherwise they are
 * parked until the runtime permission result arrives. The WebView's state is written to a
 * per-class file in onSaveInstanceState, read back in onViewCreated when the fragment is
 * recreated, and then deleted.
 */
package gr.elnovan.android.common

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import gr.elnovan.android.config.Configuration
import gr.elnovan.android.config.OnConfigurationUpdatedListener
import gr.elnovan.android.extensions.fragment.hasLocationPermission
import gr.elnovan.android.extensions.fragment.isPermissionGranted
import gr.elnovan.android.extensions.fragment.isViewCreated
import gr.elnovan.android.extensions.fragment.requestLocationPermission
import gr.elnovan.android.extensions.view.isShownChild
import gr.elnovan.android.extensions.view.showChild
import gr.elnovan.android.logger.Log
import kotlinx.android.synthetic.main.iframe.view.*
import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * Bundle key whose byte array holds the WebView state; only this entry is written to disk and read
 * back.
 */
private const val WEBVIEW_CHROMIUM_STATE = "WEBVIEW_CHROMIUM_STATE"
/**
 * Request code that routes the location permission answer to the parked geolocation callback.
 */
private const val HC_REQUEST_LOCATION = 201

/**
 * A non-null xSellUrl becomes the fixed initialUrl and turns off reloads on configuration updates.
 */
abstract class IFramePage(private val xSellUrl:String? = null) : PDFragment() {

    val iFrame: WebView
        get() = view!!.webView!!

    /**
     * Pending geolocation prompt, set while location permission is being requested and cleared
     * once the result comes back.
     */
    internal var mLocationCallback: GeolocationPermissions.Callback? = null

    internal var mLocationOrigin: String? = null

    init {
        layoutId = R.layout.iframe
    }

    var initialUrl: String? = xSellUrl
        internal set

    private val isWebViewShown: Boolean
        get() = view!!.content!!.isShownChild(view!!.webView!!)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        addOnConfigurationUpdateListener(object : OnConfigurationUpdatedListener {
            override fun onConfigurationUpdated(configuration: Configuration, oldConf: Configuration?) {
                reloadInitialPage(configuration)
            }

        })

    }

    fun reloadInitialPage(configuration: Configuration?) {
        // Skipped when the view is not there yet, there is no configuration, or the URL is fixed
        // by xSellUrl.
        if ( !isViewCreated() || configuration == null || xSellUrl != null )
            return

        val oldUrl = initialUrl
        getInitialUrl(configuration) {
            initialUrl = it
            // The page is reloaded only if the URL changed and the user has no back history, so
            // browsing within the page is not thrown away; for example, old "a" and new "b" with
            // no history loads "b".
            if (initialUrl != oldUrl && !view!!.webView!!.canGoBack()) loadInitialPage()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view!!.webView!!.webViewClient = WebViewClient()
        this.view!!.webView!!.webChromeClient = object : WebChromeClient() {

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)

                // The page is revealed before it finishes loading, and the isWebViewShown check
                // stops it being re-shown on every later progress step.
                if (newProgress > 50 && !isWebViewShown)
                    showWebView()
            }

            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                if (hasLocationPermission) {
                    // Allows the origin for this request only (retain is false), so the WebView
                    // asks again next time.
                    callback.invoke(origin, true, false)
                } else {
                    mLocationOrigin = origin
                    mLocationCallback = callback
                    requestLocationPermission(HC_REQUEST_LOCATION)
                }
            }
        }
        this.view!!.webView!!.settings.javaScriptEnabled = true
        this.view!!.webView!!.settings.setGeolocationDatabasePath(activity?.filesDir?.path)

        // State is only restored when the fragment is being recreated, pairing with saveState in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            restoreState(this.view!!.webView)
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            HC_REQUEST_LOCATION -> {
                if (mLocationCallback != null) {
                    // Gives the page the user's answer; the callback may already be null if no
                    // prompt was pending.
                    mLocationCallback!!.invoke(mLocationOrigin, grantResults.isPermissionGranted(), false)
                }
                // Cleared in every case so a later result cannot answer an old prompt.
                mLocationOrigin = null
                mLocationCallback = null
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Implementations deliver the URL through the callback; a null or empty URL makes
     * loadInitialPage do nothing.
     */
    abstract fun getInitialUrl(configuration: Configuration?, callback: (String?) -> Unit)

    override fun onStart() {
        super.onStart()
        // Only the first start loads the URL. Later starts keep the page the WebView already
        // holds, whether kept or restored, and just show it.
        if (isFirstTimeCreated) {
            if (initialUrl == null) {
                getInitialUrl(configuration) {
                    initialUrl = it
                    loadInitialPage()
                }
            } else {
                loadInitialPage()
            }
        } else {
            showWebView()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The view may already be gone, in which case saveState returns early.
        saveState(view?.webView)
    }


    /**
     * Shows/Loads initial url
     */
    internal fun loadInitialPage() {
        val url = initialUrl
        if (!url.isNullOrEmpty()) {
            showProgress()
            view!!.webView!!.loadUrl(url)
        }
    }

    /**
     * Shows progress bar
     */
    private fun showProgress() {
        view!!.content!!.showChild(view!!.progress!!)
    }

    private fun showWebView() {
        view!!.content!!.showChild(view!!.webView!!)
    }

    override fun onBackPressed(): Boolean {
        // Back steps through the WebView history and returns false when there is none, leaving the
        // caller to handle it.
        return if (view!!.webView!!.canGoBack()) {
            view!!.webView!!.goBack()
            true
        } else
            false
    }

    override fun onNavigationUp(): Boolean {
        // Up first tries WebView history and only then falls back to the default handling.
        return onBackPressed() || super.onNavigationUp()
    }

    private fun saveState(webView: WebView?) {
        if (webView == null)
            return

        val webViewState = Bundle()
        webView.saveState(webViewState)
        val bytes = webViewState.getByteArray(WEBVIEW_CHROMIUM_STATE)

        // If the WebView put no state under the key, nothing is written and any older file stays.
        if (bytes != null) {
            val stateFile = getStateFile(webView)
            try {
                stateFile.writeBytes(bytes)

                Log.d(LOG_TAG, "Saved webview state to <${stateFile.absolutePath}>. Size: ${bytes.size} bytes")

            } catch (e: IOException) {
                Log.e(LOG_TAG, "Cannot save webview state!", e)
            }
        }
    }

    private fun restoreState(webView: WebView?) {
        if (webView == null)
            return

        val stateFile = getStateFile(webView)
        if (!stateFile.exists()) {
            Log.d(LOG_TAG, "Did not find webview state file <${stateFile.absolutePath}>")
            return
        }

        try {
            val bytes = stateFile.readBytes()
            val webViewState = Bundle()
            webViewState.putByteArray(WEBVIEW_CHROMIUM_STATE, bytes)
            webView.restoreState(webViewState)
            Log.d(LOG_TAG, "Restored webview state from <${stateFile.absolutePath}>. Size: ${bytes.size} bytes")

            // Deleted only after a successful read, so the same state is not applied again on a
            // later recreation.
            stateFile.delete()
        } catch (e: IOException) {
            Log.e(LOG_TAG, "Cannot read webview state!", e)
        }
    }

    private fun getStateFile(webView: WebView): File {
        // The file name comes from the concrete subclass, so different pages keep separate files,
        // but two instances of the same subclass share one.
        return File(webView.context.filesDir, "webview_state_${javaClass.simpleName.lowercase(Locale.US)}")
    }
}
