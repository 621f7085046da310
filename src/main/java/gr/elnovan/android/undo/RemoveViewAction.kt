/*
 * Records a view being hidden; undo shows it again.
 */
package gr.elnovan.android.undo

import android.animation.Animator
import android.view.View

import gr.elnovan.android.extensions.view.resizeVisibility

class RemoveViewAction(view: View) : UserAction<View, Void>(view) {
    override fun undo(): Animator? {
        // Returns the animator that resizeVisibility gives for the view becoming visible.
        return mObject.resizeVisibility(View.VISIBLE)
    }
}
