/*
 * Runs a card authorization inside a WebView and reports the outcome to a
 * ThreeDSViewAuthorizationListener. authorize either loads the ACS URL or posts TermUrl, MD and
 * PaReq to it. onPageStarted then watches each page for a return URL. For a 3-D Secure return, the
 * flow waits for that page to finish, pulls its HTML through the injected JavaScript object, and
 * completeAuthorization extracts MD and PaRes from it. urlReturned limits each authorize call to
 * one completion or page-loading error, and pendingHtmlUrl links the page start to its finish or
 * error. Set the listener before calling authorize, because every listener call is skipped while
 * it is null.
 */
package gr.elnovan.android.threeds

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.http.SslError
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import gr.elnovan.android.logger.Log
import gr.elnovan.android.netrequests.QueryBuilder

import java.util.regex.Pattern

/**
 * Find the hidden form inputs MD and PaRes of the page posted back to the return URL; valuePattern
 * then takes the value out of the input found.
 */
private val mdFinder = Pattern.compile("(<input[^>]+name=[\"']?MD[\"']?[^>]*>)", Pattern.CASE_INSENSITIVE)
private val paresFinder = Pattern.compile("(<input[^>]+name=[\"']?PaRes[\"']?[^>]*>)", Pattern.CASE_INSENSITIVE)
/**
 * Example: the tag <input type="hidden" name="MD" value="abc"> found by mdFinder gives "abc" as
 * group 1 here.
 */
private val valuePattern = Pattern.compile("value=[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE)

class ThreeDSView : WebView {

    // Only authorize sets acsUrl and md, so callers can read them but not change them.
    var acsUrl: String? = null
        private set
    var md: String? = null
        private set

    // This is the return URL actually reached; completeAuthorization reports nothing while it is
    // null.
    private var mActualReturnUrl: String? = null
    // This is the prefix that marks a 3-D Secure return, and it is sent as TermUrl. A non-empty
    // postbackUrl given to authorize replaces it and stays in place for later calls.
    var termUrl = "https://www.travel-site.example"
        internal set

    var isDebugMode: Boolean = false
    private var authorizationListener: ThreeDSViewAuthorizationListener? = null

    constructor(context: Context) : super(context) {
        initUI()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initUI()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initUI()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initUI() {
        // The layout editor preview skips all WebView setup.
        if (isInEditMode) return

        settings.javaScriptEnabled = true
        settings.builtInZoomControls = true

        // The name "injectedObject" must match the one used in callProcessHTMLThroughJS, or
        // processHTML is never reached.
        addJavascriptInterface(D3SJSInterface(), "injectedObject")

        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {

                Log.d(javaClass.name, "onPageStarted: " + url)

                // Once a return URL has been seen, later page starts are ignored, so redirects
                // after it cannot complete the authorization a second time.
                if (urlReturned) {
                    return
                }

                if (isAReturnUrl(url)) {
                    urlReturned = true
                    mActualReturnUrl = url

                    // A 3-D Secure return needs the page HTML to read md and pares, which is read
                    // once the page has finished. Other return URLs complete at once with empty
                    // values.
                    if (is3DSecureReturnUrl(url)) {
                        pendingHtmlUrl = url
                    } else {
                        completeAuthorization(null)
                    }
                } else {
                    super.onPageStarted(view, url, favicon)
                }

            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Only the finish of the pending 3-D Secure return page triggers HTML extraction;
                // it is cleared first so the page is read once.
                if (pendingHtmlUrl != null && url == pendingHtmlUrl) {
                    pendingHtmlUrl = null
                    callProcessHTMLThroughJS()
                }
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                Log.d(javaClass.name, "onReceivedError: " + request + ": " + error)
                // Only a page that fails ends the authorization, not an image or script of it.
                if (request?.isForMainFrame != true || error == null) return
                val url = request.url.toString()
                // A failure of the pending return page goes to the postback error. A failure
                // before any return marks the flow as done, so later pages are ignored. A failure
                // after the return is dropped.
                if (url == pendingHtmlUrl) {
                    pendingHtmlUrl = null
                    authorizationListener?.onPostbackUrlLoadingError(error.errorCode, error.description.toString(), url)
                } else if (!urlReturned) {
                    urlReturned = true
                    authorizationListener?.onAuthorizationWebPageLoadingError(error.errorCode, error.description.toString(), url)
                }
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                Log.d(javaClass.name, "onReceivedSslError")
                super.onReceivedSslError(view, handler, error)
            }
        }

        webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                authorizationListener?.onAuthorizationWebPageLoadingProgressChanged(newProgress)
            }
        }

    }

    // The javascript: URL runs in the loaded page and passes the inner HTML of its html element to
    // D3SJSInterface.processHTML.
    private fun callProcessHTMLThroughJS() {
        val loadUrlCommand = String.format("javascript:" +
            "window.%s.processHTML(" +
            "document.getElementsByTagName('html')[0].innerHTML" +
            ");", "injectedObject")

        Log.d(javaClass.name, "WebView.loadUrl($loadUrlCommand)")
        loadUrl(loadUrlCommand)
    }

    private fun isAReturnUrl(url: String): Boolean {
        // PayPal and Sofort returns count as returns but finish at once with empty MD and PaRes,
        // because they are not 3-D Secure returns.
        return is3DSecureReturnUrl(url) || url.isPaypalReturnUrl() || url.isSofortReturnUrl()
    }

    private fun is3DSecureReturnUrl(url: String): Boolean {
        return url.startsWith(termUrl) || url.isYandexMoneyReturnUrl() || url.isCheckout3DReturnUrl()
    }

    // Completes from HTML supplied by the caller without loading any page, and leaves urlReturned
    // unchanged. A null html gives empty MD and PaRes.
    fun simulatePostback(url: String, html: String?) {
        if (isAReturnUrl(url)) {
            mActualReturnUrl = url
            completeAuthorization(html)
        }
    }

    // Works in two stages: find the whole input tag, then take its quoted value. A value that is
    // not found stays as an empty string.
    private fun completeAuthorization(html: String?) {
        Log.dChunked(javaClass.name, "completeAuthorization: $html")

        var mdValue = ""
        var paresValue = ""
        if (html != null && html.isNotEmpty()) {
            val mdHtmlMatcher = mdFinder.matcher(html)
            val paresHtmlMatcher = paresFinder.matcher(html)

            if (mdHtmlMatcher.find()) {
                mdValue = mdHtmlMatcher.group(1)
            }
            if (paresHtmlMatcher.find()) {
                paresValue = paresHtmlMatcher.group(1)
            }
        }

        if (mdValue.isNotEmpty()) {
            val mdValueMatcher = valuePattern.matcher(mdValue)
            if (mdValueMatcher.find()) {
                mdValue = mdValueMatcher.group(1)
            }
        }

        if (paresValue.isNotEmpty()) {
            val paresValueMatcher = valuePattern.matcher(paresValue)
            if (paresValueMatcher.find()) {
                paresValue = paresValueMatcher.group(1)
            }
        }

        if (mActualReturnUrl != null) {
            authorizationListener?.onAuthorizationCompleted(mActualReturnUrl!!, mdValue, paresValue)
        }
    }

    fun setAuthorizationListener(authorizationListener: ThreeDSViewAuthorizationListener) {
        this.authorizationListener = authorizationListener
    }

    private var urlReturned: Boolean = false
    private var pendingHtmlUrl: String? = null

    // The listener hears of the start first. termUrl is updated before the body is built, so the
    // TermUrl that is posted is the same prefix onPageStarted checks for. The reset flags let a
    // later authorize call on the same view report again.
    fun authorize(acsUrl: String?, md: String?, paReq: String?, postbackUrl: String? = null) {
        authorizationListener?.onAuthorizationStarted(this)

        if (postbackUrl != null && postbackUrl.isNotEmpty()) {
            termUrl = postbackUrl
        }
        this.acsUrl = acsUrl
        this.md = md
        urlReturned = false
        pendingHtmlUrl = null

        // Without a PaReq, the ACS URL is simply loaded; otherwise the three fields go as the POST
        // body.
        if (paReq.isNullOrEmpty()) {
            loadUrl(acsUrl)
        } else {
            val real3DSecureEncodedData = QueryBuilder()
                    .addParameter("TermUrl", termUrl)
                    .addParameter("MD", md)
                    .addParameter("PaReq", paReq)
                    .create()

            postUrl(acsUrl, real3DSecureEncodedData.toByteArray())
        }
    }

    // It is an inner class so that processHTML can call this view's completeAuthorization.
    inner class D3SJSInterface {
        @JavascriptInterface
        fun processHTML(html: String) {
            completeAuthorization(html)
        }
    }

}
