/*
 * Makes a WebView's input fields report a web-password variation to the keyboard, a type for which
 * input methods usually turn off suggestions.
 */
package gr.elnovan.android.widget

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.webkit.WebView

class NoSuggestionsWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {
    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        val ic = super.onCreateInputConnection(outAttrs)
        // Clears only the variation bits, keeping the class and flags, before setting the new
        // variation.
        outAttrs.inputType = outAttrs.inputType and InputType.TYPE_MASK_VARIATION.inv()
        outAttrs.inputType = outAttrs.inputType or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD

        return ic
    }
}
