/*
 * Rejects an edit when the text it would produce fails to match a subclass-supplied pattern.
 */
package gr.elnovan.android.forms

import android.text.Editable
import android.text.Spanned
import android.widget.TextView
import androidx.annotation.StringRes
import java.util.regex.Pattern

/**
 * Allows input only if the resulting text matches the supplied regex
 */
abstract class SanitizerAllowedRegex(view: TextView?, @StringRes errMsgId: Int) : Sanitizer(view, errMsgId) {
    override fun shouldSanitize(
        src: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
     ): Boolean {
        val newInput = Editable.Factory.getInstance().newEditable(dest)
        // Copy with the edit applied: "ab" plus "1" at 2 gives "ab1".
        newInput.replace(dstart, dend, src, start, end)
        val newInputMatch = allowedRegex.matcher(newInput)
        // Deletions (start == end) always pass, even when the remainder no longer matches.
        return start != end && !newInputMatch.matches()
    }

    abstract val allowedRegex: Pattern
}
