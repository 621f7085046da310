/*
 * Appends a right-to-left mark only when asked, swallows any IOException, and returns the same
 * receiver for chaining.
 */
package gr.elnovan.android.extensions.text

import java.io.IOException

/**
 * Appends RLM if [isRTL]
 */
inline fun <T: Appendable> T.appendRtlMarkIf(isRTL: Boolean): T {
    if (isRTL) {
        try {
            append('\u200f')
        } catch (ignored: IOException) {
        }
    }

    return this
}
