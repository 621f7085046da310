package gr.elnovan.android.forms

import android.content.Context
import android.text.InputFilter
import android.text.Spanned
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.annotation.StringRes

/**
 * A text input handler
 *
 * Sample usage:
 * ```
 * mInput.filters = arrayOf(SanitizerMoney())
 * ```
 * or
 * ```
 * mInput.filters = arrayOf(object: Sanitizer(view, errMsgId) {
 *     override fun shouldSanitize(
 *         src: CharSequence,
 *         start: Int,
 *         end: Int,
 *         dest: Spanned,
 *         dstart: Int,
 *         dend: Int)
 *             = /* mInput accepts only letters */
 * })
 * ```
 */
abstract class Sanitizer(private val mView: TextView?, @StringRes errMsgId: Int) : InputFilter {
    private var mErrMsg: CharSequence? = null
    private var mImm: InputMethodManager? = null

    /**
     * A non-positive errMsgId leaves mErrMsg null, which turns off error messages; SanitizerMoney
     * passes -1.
     */
    init {
        with(mView?.context) {
            if (errMsgId > 0) {
                mErrMsg = this?.getText(errMsgId)
            }
            mImm = this?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        }
    }

    override fun filter(
        src: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        // Returning null from an InputFilter keeps the typed text; the returned sequence replaces
        // it otherwise.
        if (shouldSanitize(src, start, end, dest, dstart, dend)) {
            notifyUnsanitized(src, start, end, dest, dstart, dend)
            clearKeyboardAutoComplete()
            return sanitize(src, start, end, dest, dstart, dend)
        } else {
            // Any accepted input clears the error shown earlier.
            if (mView?.error != null) {
                // Revert to no error message if an acceptable character is typed.
                mView.setError(null, null)
            }
        }
        return null
    }

    /** A call to InputMethodManager.restartInput clears the autocomplete suggestions above the
     * keyboard until the input field gains focus again. Do it to reset visibility for a while until
     * the field retains focus.
     */
    private fun clearKeyboardAutoComplete() {
        mImm?.restartInput(mView)
    }

    open fun sanitize(
        src: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence {
        // keep original
        return dest.subSequence(dstart, dend)
    }

    /**
     * Return true if the input does not meet the filter conditions
     */
    abstract fun shouldSanitize(
        src: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): Boolean

    private fun notifyUnsanitized(
        src: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int
    ) {
        if (mView != null && mErrMsg != null) {
            try {
                mView.setError(mErrMsg)
                // The error clears itself after 5000 ms even if no valid input follows.
                mView.postDelayed({
                    mView.setError(null, null)
                }, 5000)
            } catch (ex: Exception) {
                // no biggie, vanish as unseen
            }
        }
    }

}
