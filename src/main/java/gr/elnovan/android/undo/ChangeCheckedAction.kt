/*
 * Records a RadioGroup check change and restores the previous checked id on undo.
 */
package gr.elnovan.android.undo

import android.animation.Animator
import android.widget.RadioGroup

import androidx.annotation.IdRes

class ChangeCheckedAction(group: RadioGroup,
                          @IdRes checkedRadioButtonId: Int,
                          @IdRes previousCheckedId: Int) : UserAction<RadioGroup, Int>(group, checkedRadioButtonId, previousCheckedId) {
    override fun undo(): Animator? {
        // A previous id of -1 means no button was checked, so undo clears the group instead of
        // checking an id.
        if (mPreviousState == -1) {
            mObject?.clearCheck()
        } else {
            mObject?.check(mPreviousState!!)
        }
        return null
    }
}
