/*
 * Records each RadioGroup check change as a ChangeCheckedAction holding the current and previous
 * checked ids.
 */
package gr.elnovan.android.undo

import android.widget.RadioGroup

import androidx.annotation.IdRes

class UndoCheckedChangeListener(private val mUndoManager: UndoManager,
                                radioGroup: RadioGroup) : RadioGroup.OnCheckedChangeListener {

    @IdRes
    private var mPreviousCheckedId: Int = -1

    init {
        // The starting id comes from the group, so the first change already has a valid previous
        // id, which is -1 when nothing is checked.
        mPreviousCheckedId = radioGroup.checkedRadioButtonId
    }

    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        // The id is read from the group rather than taken from checkedId, and it becomes the
        // previous id for the next change.
        val currentCheckedId = group.checkedRadioButtonId

        mUndoManager.addUserAction(ChangeCheckedAction(group, currentCheckedId, mPreviousCheckedId))

        mPreviousCheckedId = currentCheckedId
    }
}
