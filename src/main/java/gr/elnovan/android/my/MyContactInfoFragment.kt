/*
 * Base class for contact-info child fragments. On creation it looks for a parent that implements
 * RemoveManager, and remove() passes this fragment to that parent. It saves its hidden state, so a
 * recreated child is hidden again by a PDFragment parent.
 */
package gr.elnovan.android.my

import android.os.Bundle
import android.widget.Spinner

import gr.elnovan.android.common.PDFragment

abstract class MyContactInfoFragment: MyFragment() {

    fun interface RemoveManager {
        fun remove(f: MyContactInfoFragment)
    }

    private var mRemoveManager: RemoveManager? = null

    protected fun remove() { mRemoveManager?.remove(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val p = parentFragment
        trySetRemoveManager(p)
        // Hides only when saved state explicitly recorded true; a first creation has no bundle and
        // stays visible.
        if ((savedInstanceState?.getBoolean(HIDDEN) == true)) {
            (p as? PDFragment?)?.hideChild(this)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(HIDDEN, isHidden)
    }

    /**
     * Null when the spinner is null or its adapter is not a ContactInformationTypeAdapter.
     */
    fun getTypeCode(spinner: Spinner?): String? =
        (spinner?.adapter as? ContactInformationTypeAdapter?)?.getTypeCodeOf(spinner.selectedItemPosition)

    private fun trySetRemoveManager(p: Any?): Boolean {
        if (p is RemoveManager) {
            mRemoveManager = p
            return true
        }
        return false
    }
}
