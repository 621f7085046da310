/*
 * Records an AdapterView selection change; undo selects the previous position again.
 */
package gr.elnovan.android.undo

import android.animation.Animator
import android.widget.AdapterView

class ChangeSelectionAction(view: AdapterView<*>, current: Int?, previous: Int?)
    : UserAction<AdapterView<*>, Int>(view, current, previous) {
    override fun undo(): Animator? {
        // If the previous position is null, undo leaves the selection as it is.
        mPreviousState?.toInt()?.let { mObject?.setSelection(it) }
        return null
    }
}
