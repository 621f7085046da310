/*
 * Runs a WebView sign-in flow. It loads the sign-in URL, waits for the page whose URL equals
 * signInBounceUrl, and reads the token JSON from that page's body through an injected JavaScript
 * object. It then stores the token and person id and fetches the user, who is either sent back or
 * shown a verification notice. The `content` container switches between progress, WebView and
 * notice, and load failures retry after five seconds. onStart picks the path from the stored
 * authorization, and configuration updates may reload the page and set mMustClearHistory.
 */
package gr.elnovan.android.my

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.ActionBar

import com.google.gson.reflect.TypeToken

import gr.elnovan.android.config.Configuration
import gr.elnovan.android.config.OnConfigurationUpdatedListener
import gr.elnovan.android.datetime.seconds
import gr.elnovan.android.extensions.fragment.charSequenceInArgs
import gr.elnovan.android.extensions.fragment.post
import gr.elnovan.android.extensions.view.isShownChild
import gr.elnovan.android.extensions.view.showChild
import gr.elnovan.android.ga.trackSubmit
import gr.elnovan.android.json.gson
import gr.elnovan.android.logger.Log
import gr.elnovan.android.netrequests.Failure
import gr.elnovan.android.netrequests.NetRequestResult
import gr.elnovan.android.netrequests.Success
import gr.elnovan.android.widget.NoSuggestionsWebView

import kotlinx.android.synthetic.main.my_signin_iframe.*

class SignInPage : MyFragment, OnConfigurationUpdatedListener {

    // Shown by setTitle in the action bar; assigned by the second constructor.
    private var title by charSequenceInArgs(TITLE)

    // Set when the sign-in URL changes while the WebView has no back history. The next finished
    // non-token page consumes it and clears history, so Back cannot return to the old sign-in
    // page.
    internal var mMustClearHistory = false

    // Property names match the JSON keys gson reads. A missing key leaves the field null, which
    // getTokenAndId treats as failure.
    private data class Token(val access_token: String? = null, val person_id: String? = null)

    constructor() {
        layoutId = R.layout.my_signin_iframe
        gaPageUrl = "/my/signin"
    }

    // Delegates to this() so the layout and page URL are set before the title.
    constructor(title: CharSequence?) : this() {
        this.title = title
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // UI stuff
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private val isSigninIframeShown: Boolean
        get() = content.isShownChild(signinIframe)

    // Used with isSigninIframeShown to reload on a URL change only while the user is not on the
    // verification notice.
    private val isProgressShown: Boolean
        get() = content.isShownChild(progress)

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Fragment stuff
    ////////////////////////////////////////////////////////////////////////////////////////////////

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here and removed in onDestroy, so updates can arrive with no view;
        // onConfigurationUpdated null-checks signinIframe for that reason.
        addOnConfigurationUpdateListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        with(signinIframe) {
            @SuppressLint("SetJavaScriptEnabled")
            settings.javaScriptEnabled = true
            settings.savePassword = false

            // Lets the token page call window.injectedObject.getJson, the name held in
            // INJECTED_OBJECT.
            addJavascriptInterface(JSInterface(), INJECTED_OBJECT)

            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    Log.d(javaClass.name, "onPageStarted: $url")
                    showProgress()
                    // The token page's raw JSON body is never meant to be seen, so
                    // onProgressChanged also skips showing it.
                    if (isTokenPage(url)) {
                        // Hide WebView. It will later be shown if authentication fails
                        view?.visibility = View.INVISIBLE
                    }
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    Log.d(javaClass.name, "onPageFinished: $url")
                    // The javascript: URL runs inside the loaded page and passes the body's
                    // innerHTML to JSInterface.getJson.
                    if (isTokenPage(url)) {
                        // Hand the page body, which holds the token JSON, back to the app
                        view?.loadUrl(String.format("javascript:window.%s.getJson(document.getElementsByTagName('body')[0].innerHTML);", INJECTED_OBJECT))
                    } else if (mMustClearHistory) {
                        // Reset first so each URL change clears history only once.
                        mMustClearHistory = false
                        view?.clearHistory()
                    }
                }

                override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                    super.onReceivedError(view, errorCode, description, failingUrl)
                    Log.d(javaClass.name, "onReceivedError: $errorCode, $description, $failingUrl")
                    // Any load error schedules a fresh sign-in load five seconds later, but only
                    // if the fragment is resumed now.
                    loadSigninPageDelayed()
                }

                override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                    // The default WebViewClient handling cancels the load; a delayed reload of the
                    // sign-in page follows.
                    super.onReceivedSslError(view, handler, error)
                    Log.d(javaClass.name, "onReceivedSslError: $error")
                    loadSigninPageDelayed()
                }
            }

            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    super.onProgressChanged(view, newProgress)
                    // Switches from progress to the WebView past half loaded, for example at 51,
                    // except on the token page, which stays hidden.
                    if (newProgress > 50 && !isTokenPage(view.url)) showSigninIframe()
                }
            }
        }

        if (savedInstanceState != null) {
            // Restores the WebView's pages after recreation.
            signinIframe.restoreState(savedInstanceState)
        }

        // Retry refetches the user with the stored id; Cancel signs out.
        retryButton.setOnClickListener { getPerson() }
        cancelButton.setOnClickListener { signOut() }
    }

    override fun onStart() {
        super.onStart()

        val isAuthorized = mAppSettings.isUserAuthorized

        // An authorized, verified user leaves at once. An authorized user who is not verified is
        // refetched. Otherwise only a first creation loads the sign-in page, because there is no
        // else branch.
        when {
            isAuthorized && isUserVerified() -> {
                navigateToBackPage()
            }
            isAuthorized -> {
                showProgress()
                getPerson()
            }
            isFirstTimeCreated -> {
                loadSigninPage()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        removeOnConfigurationUpdateListener(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Safe call because the view may already be gone when state is saved.
        signinIframe?.saveState(outState)
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Page Title
    ////////////////////////////////////////////////////////////////////////////////////////////////

    override fun setTitle(actionBar: ActionBar?) {
        actionBar?.title = title
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Config updated
    ////////////////////////////////////////////////////////////////////////////////////////////////

    override fun onConfigurationUpdated(configuration: Configuration, oldConf: Configuration?) {
        // A null oldConf counts as changed. The reload happens only if the WebView has no back
        // history and is showing the page or progress.
        if (isSignInUrlChanged(configuration, oldConf)) {
            if (signinIframe != null && !signinIframe.canGoBack()) {
                mMustClearHistory = true
                if (isSigninIframeShown || isProgressShown) {
                    loadSigninPage()
                }
            }
        }
    }

    private fun isSignInUrlChanged(configuration: Configuration, oldConf: Configuration?): Boolean {
        // For example, any differing androidSignInUrl, or the first configuration ever received,
        // returns true.
        return oldConf == null || oldConf.androidSignInUrl != configuration.androidSignInUrl
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // SignIn things
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private fun loadSigninPage() {
        // Cookies are cleared before every load so each attempt starts a new web session.
        MyUtils.clearWebViewCookies(context)
        // Read once into a local so the null or empty check and loadUrl see the same value. A null
        // or empty URL loads nothing and leaves the view as it is.
        val signInUrl = signInUrl
        if (!signInUrl.isNullOrEmpty()) {
            showProgress()
            signinIframe?.loadUrl(signInUrl)
        }
    }

    private fun loadSigninPageDelayed() {
        // isResumed is checked only when scheduling; the posted reload runs even if the fragment
        // pauses meanwhile.
        if (isResumed) {
            signinIframe?.postDelayed({ loadSigninPage() }, 5.seconds.inMillis)
        }
    }

    private fun isTokenPage(url: String?): Boolean {
        // Exact string match, so a bounce URL with an added query string is not treated as the
        // token page.
        return url == signInBounceUrl
    }

    private fun getTokenAndId(json: String?) {
        // Unparseable JSON or a null json yields a null token, which the check below handles as
        // failure.
        var token: Token? = try {
            gson.fromJson<Token>(json, object : TypeToken<Token>() {}.type)
        } catch (ignored: Exception) {
            null
        }

        // Both the token and the person id must be non-empty; if either is missing, sign-in is
        // retried after the delay.
        if (token?.access_token.isNullOrEmpty() || token?.person_id.isNullOrEmpty()) {
            loadSigninPageDelayed()
        } else {
            // The check above guarantees access_token is non-null here.
            setUserAuthorizationToken(token?.access_token!!)
            mAppSettings.userId = token?.person_id
            getPerson()
        }
    }

    private fun getPerson() {
        showProgress()
        getUser(mAppSettings.userId) { result: NetRequestResult<User> ->
            when (result) {
                is Failure -> {
                    // Unlike page errors, a failed user fetch reloads the sign-in page
                    // immediately.
                    onAnyRequestFailure(result.error)
                    loadSigninPage()
                }
                is Success -> {
                    val user = result.data
                    this.user = user
                    // An unverified user stays on the notice, where retryButton can fetch the user
                    // again.
                    if (!user.verified) {
                        "Sign Up Request".trackSubmit()
                        showNeedToBeVerifiedText()
                    } else {
                        "Sign In Request".trackSubmit()
                        showWelcomeMessage(user)
                        navigateToBackPage()
                    }
                }
            }
        }
    }

    private fun showProgress() {
        // showChild makes progress the visible child of content; the other show methods do the
        // same for their views.
        content.showChild(progress)
    }

    private fun showSigninIframe() {
        content.showChild(signinIframe)
    }

    private fun showNeedToBeVerifiedText() {
        content.showChild(needToVerifyAccount)
    }

    private fun showWelcomeMessage(user: User) {
        // Skips the snackbar when the state is already saved or there is no activity.
        if (isStateSavedOrNoActivity()) {
            return
        }

        // Falls back to the email when first_name is null.
        val nameToShow = user.first_name ?: user.email
        val msg = getString(R.string.welcome_user, nameToShow)
        showSnackBar(msg)
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // MyFragment
    ////////////////////////////////////////////////////////////////////////////////////////////////

    override fun onBackPressed(): Boolean {
        // Back walks the WebView history first, then finishes the activity; the event is always
        // reported as consumed.
        if (signinIframe.canGoBack()) {
            signinIframe.goBack()
        } else {
            pdActivity?.finish()
        }
        return true
    }

    override fun isInitialPage(): Boolean {
        return true
    }

    override fun isTopLevelPage(): Boolean {
        return true
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // JSInterface
    ////////////////////////////////////////////////////////////////////////////////////////////////

    internal inner class JSInterface {
        @JavascriptInterface
        fun getJson(body: String) {
            // The body carries the access token, so only its size is logged
            Log.d(javaClass.name, "getJson: ${body.length} chars")
            // Takes the text from the first '{' through the first '}'. For example,
            // '<pre>{"a":"1"}</pre>' gives '{"a":"1"}', and text with no brace pair in that order
            // gives null.
            val start = body.indexOf('{')
            val end = body.indexOf('}')
            val json = if (start >= 0 && end > start) body.substring(start, end + 1) else null
            post {
                // The URL is checked again when the posted block runs, so a body from a page the
                // WebView has already left is dropped.
                if (isTokenPage(signinIframe?.url)) {
                    getTokenAndId(json)
                }
            }
        }
    }

}
