/*
 * One undoable change on mObject; undo returns an Animator to await, or null.
 */
package gr.elnovan.android.undo

import android.animation.Animator

abstract class UserAction<O, S>(
    protected val mObject: O?,
    protected val mCurrentState: S? = null,
    protected val mPreviousState: S? = null,
) {
  abstract fun undo(): Animator?
}
