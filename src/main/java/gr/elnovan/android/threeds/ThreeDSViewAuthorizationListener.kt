/*
 * Receives the callbacks ThreeDSView makes while authorizing: start, progress, a failed
 * authorization or postback page, and completion with MD and PaRes, which are empty when not
 * found.
 */
package gr.elnovan.android.threeds

interface ThreeDSViewAuthorizationListener {

    fun onAuthorizationStarted(webView: ThreeDSView)

    fun onAuthorizationWebPageLoadingError(errorCode: Int, description: String, failingUrl: String)

    fun onPostbackUrlLoadingError(errorCode: Int, description: String, failingUrl: String)

    fun onAuthorizationCompleted(returnUrl: String, md: String, paRes: String)

    fun onAuthorizationWebPageLoadingProgressChanged(progress: Int)

}
