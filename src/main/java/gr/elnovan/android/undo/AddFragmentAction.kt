/*
 * Records a fragment being added; undoing it removes the fragment through its parent.
 */
package gr.elnovan.android.undo

import android.animation.Animator

import androidx.fragment.app.Fragment

import gr.elnovan.android.common.PDFragment

class AddFragmentAction(f: Fragment) : UserAction<Fragment, Void>(f) {
    override fun undo(): Animator? {
        // Undo only acts when the parent is a PDFragment; with any other parent, or none, nothing
        // is removed.
        val parentFragment: Fragment? = mObject?.parentFragment
        (parentFragment as? PDFragment)?.removeChild(mObject)
        return null
    }
}
