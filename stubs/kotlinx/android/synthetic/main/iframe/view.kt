// Stand-in for the Kotlin Android Extensions accessors (the removed kotlinx.android.synthetic
// compiler plugin) of layout/iframe.xml: a property per view the code uses, looked up by id
// on a View inflated from that layout.
package kotlinx.android.synthetic.main.iframe.view

import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.ViewAnimator
import gr.elnovan.android.common.R

val View.content: ViewAnimator
    get() = findViewById(R.id.content)

val View.progress: ProgressBar
    get() = findViewById(R.id.progress)

val View.webView: WebView
    get() = findViewById(R.id.webView)
