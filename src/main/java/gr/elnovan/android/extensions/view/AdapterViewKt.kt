/*
 * Selection helpers for adapter views. Position 0 counts as nothing chosen when the adapter is a
 * HintArrayAdapter; otherwise INVALID_POSITION does. isSelected builds on isNoneSelected to mark
 * an unanswered visible field through setFieldError.
 */
package gr.elnovan.android.extensions.view

import android.view.View
import android.widget.AdapterView

import androidx.annotation.StringRes

import gr.elnovan.android.widget.HintArrayAdapter

fun AdapterView<*>.selectFirstChoice() {
    if (adapter is HintArrayAdapter<*>) {
        setSelection(1)
    } else {
        setSelection(0)
    }
}

fun AdapterView<*>.selectNone() {
    if (adapter is HintArrayAdapter<*>) {
        setSelection(0)
    } else {
        setSelection(AdapterView.INVALID_POSITION)
    }
}

fun AdapterView<*>.isNoneSelected(): Boolean {
    // INVALID_POSITION counts as none for any adapter, so a hint adapter with no selection at all
    // also reports none.
    return (adapter is HintArrayAdapter<*> && selectedItemPosition == 0) || selectedItemPosition == AdapterView.INVALID_POSITION
}

inline fun <reified T : View> AdapterView<*>?.getItemViewAtPosition(position: Int): T? {
    return try {
        // getChildAt indexes only the children laid out now, so the adapter position is shifted by
        // firstVisiblePosition. A position off screen gives null, and so does a child of a
        // different view type, through the safe cast.
        this?.let { it.getChildAt(position - it.firstVisiblePosition) } as? T
    } catch (e: Exception) {
        null
    }
}

/**
 * Null or hidden views pass, so only visible fields are validated.
 */
fun AdapterView<*>?.isSelected(@StringRes errMsgId: Int = 0): Boolean {
    return if (this != null && visibility == View.VISIBLE) {
        if (isNoneSelected()) {
            setFieldError(errMsgId)
            false
        } else {
            true
        }
    } else {
        true
    }
}
