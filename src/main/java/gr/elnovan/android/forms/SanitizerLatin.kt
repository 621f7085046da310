/*
 * Limits the field's resulting text to ASCII letters via the regex-based filter.
 */
package gr.elnovan.android.forms

import android.widget.TextView
import androidx.annotation.StringRes
import gr.elnovan.android.common.R
import java.util.regex.Pattern

/**
 * Allows only Latin character set
 */
class SanitizerLatin(
    view: TextView?,
    @StringRes errMsgId: Int = R.string.latinonly
) : SanitizerAllowedRegex(view, errMsgId) {
    override val allowedRegex: Pattern by lazy {
        // matches() requires every character, not just one, to be a letter.
        Pattern.compile("[A-Za-z]+")
    }
}
