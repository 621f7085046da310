/*
 * Rejects inserted text containing any non-US-ASCII character; the base filter then shows the
 * error and keeps the replaced text.
 */
package gr.elnovan.android.forms

import android.text.Spanned
import android.widget.TextView
import androidx.annotation.StringRes
import gr.elnovan.android.common.R
import java.nio.charset.Charset

/**
 * Allows only ASCII characters
 */
class SanitizerASCII(
    view: TextView?,
    @StringRes errMsgId: Int = R.string.latinonly
) : Sanitizer(
    view,
    errMsgId
) {
    private val asciiEncoder = Charset.forName("US-ASCII").newEncoder()

    /**
     * Only the inserted slice is checked, so deletions always pass.
     */
    override fun shouldSanitize(
        src: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ) = !asciiEncoder.canEncode(src.subSequence(start, end).toString())
}
