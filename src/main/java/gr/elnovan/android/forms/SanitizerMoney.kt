package gr.elnovan.android.forms

import android.text.Editable
import android.text.Spanned

/**
 * Allows at most 2 fraction digits after the decimal separator
 */
class SanitizerMoney : Sanitizer(null, -1) {
    override fun shouldSanitize(
        src: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): Boolean {
        // The whole edited text is checked, so pasting "1.234" is rejected as a whole.
        val newInput = Editable.Factory.getInstance().newEditable(dest)
        newInput.replace(dstart, dend, src, start, end)
        val len = newInput.length
        val decPointPos = newInput.indexOf(mDecimalSepChar, 0, false)
        // Rejects when more than 2 characters follow the separator; with "12.345" the separator
        // sits at 2, and 2 < 6 - 3.
        return len != 0 && decPointPos != -1 && decPointPos < len - 1 - 2
    }

	/**
	 * allow only money with 2 digits after the decimal point
	 */
    override fun sanitize(
        src: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence {
        // disallow
        return ""
    }
}
