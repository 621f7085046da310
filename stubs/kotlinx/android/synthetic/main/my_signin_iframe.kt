// Stand-in for the Kotlin Android Extensions accessors (the removed kotlinx.android.synthetic
// compiler plugin) of layout/my_signin_iframe.xml: a property per view the code uses, looked up by id
// on a Fragment's view made from that layout.
package kotlinx.android.synthetic.main.my_signin_iframe

import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ViewAnimator
import androidx.fragment.app.Fragment
import gr.elnovan.android.common.R

/**
 * Found anew on each access; the plugin cached each view per fragment.
 */
val Fragment.content: ViewAnimator
    get() = requireView().findViewById(R.id.content)

val Fragment.progress: ProgressBar
    get() = requireView().findViewById(R.id.progress)

val Fragment.signinIframe: WebView
    get() = requireView().findViewById(R.id.signinIframe)

val Fragment.needToVerifyAccount: LinearLayout
    get() = requireView().findViewById(R.id.needToVerifyAccount)

val Fragment.cancelButton: Button
    get() = requireView().findViewById(R.id.cancelButton)

val Fragment.retryButton: Button
    get() = requireView().findViewById(R.id.retryButton)
