/*
 * Switches a view animator to a given child, and checks whether a child is the one shown, by
 * comparing the child's index with displayedChild.
 */
package gr.elnovan.android.extensions.view

import android.view.View
import android.widget.ViewAnimator

fun ViewAnimator?.showChild(child: View?) {
    if (child != null) {
        val index = this.indexOf(child)
        // A child that is not in the animator (index -1), or one that is already displayed, leaves
        // displayedChild untouched.
        if (index >= 0 && this != null && index != displayedChild) {
            displayedChild = index
        }
    }
}

fun ViewAnimator?.isShownChild(child: View?): Boolean {
    // A null animator never reports any child as shown.
    return this != null && this.indexOf(child) == displayedChild
}
