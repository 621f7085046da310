/*
 * Validates a radio group. A hidden group passes, and a visible one passes only when its checked
 * button id is in validOptions; otherwise setFieldError marks it. Unlike the other validators
 * here, a null group fails.
 */
package gr.elnovan.android.extensions.view

import android.view.View
import android.widget.RadioGroup

import androidx.annotation.StringRes

fun RadioGroup?.isSelected(validOptions: List<Int>, @StringRes errMsgId: Int = 0): Boolean {
    return if (this != null) {
        if (visibility != View.VISIBLE) {
            true
        } else if (checkedRadioButtonId != View.NO_ID && validOptions.any { it == checkedRadioButtonId }) {
            true
        } else {
            setFieldError(errMsgId)
            false
        }
    } else {
        false
    }
}
