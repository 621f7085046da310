package gr.elnovan.android.extensions.text

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.BackgroundColorSpan

/**
 * Remove all background color spans from a spannable
 *
 * @param start the start index of the area to check for background color spans (default: 0)
 * @param end the last index of the area to check for background color spans (default: [Spannable] length)
 */
fun Spannable.rmBgColor(start: Int = 0, end: Int = length) {
    // Spans that only overlap the range are removed whole, not trimmed to it.
    getSpans(start, end, BackgroundColorSpan::class.java).forEach {
        removeSpan(it)
    }
}

/**
 * Add a character sequence to a spannable
 *
 * @param charSequence the [CharSequence] to add to the spannable
 *
 * @return The [SpannableStringBuilder] of the spannable and the added [CharSequence]
 */
operator fun Spannable?.plus(charSequence: CharSequence?): SpannableStringBuilder {
    // An existing SpannableStringBuilder is appended in place and returned, so the receiver
    // changes too; other spannables, and null, are copied into a new builder first.
    return (this as? SpannableStringBuilder ?: SpannableStringBuilder(this ?: "")).append(charSequence ?: "")
}
