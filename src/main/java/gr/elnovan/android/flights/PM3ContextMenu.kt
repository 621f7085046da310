/*
 * A one-item context menu dialog that carries a menu label and a SparseTable position. Clicking
 * the item sends that position back to the parent fragment. Showing the dialog never throws: state
 * and window-token errors are swallowed, so the menu just does not appear.
 */
package gr.elnovan.android.flights

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.WindowManager
import androidx.fragment.app.FragmentManager
import gr.elnovan.android.SparseTable
import gr.elnovan.android.dialogs.ArgedDialogFragment
import gr.elnovan.android.extensions.fragment.charSequenceInArgs
import gr.elnovan.android.extensions.fragment.persistent

private const val MENU_TEXT = "menuText"
private const val POSITION = "position"

class PM3ContextMenu() : ArgedDialogFragment() {
    interface OnContextMenuClickListener { fun onContextMenuClicked(position: SparseTable.Position?) }

    private var menuText by charSequenceInArgs(MENU_TEXT)
    /**
     * Falls back to null when no position has been stored.
     */
    private var position: SparseTable.Position? by persistent(POSITION) { null }

    private var mParentListener: OnContextMenuClickListener? = null

    /**
     * Writes both values through the argument-backed delegates, so they survive recreation.
     * Recreation uses the no-argument constructor.
     */
    constructor(menuText: CharSequence, position: SparseTable.Position) : this() { this.menuText = menuText; this.position = position }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Precondition: the dialog must be shown as a child of a fragment that implements
        // OnContextMenuClickListener. Otherwise this cast throws during onCreate.
        mParentListener = parentFragment as OnContextMenuClickListener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(activity)
            .setItems(arrayOf(menuText),
                      DialogInterface.OnClickListener { _, _ ->
                          mParentListener?.onContextMenuClicked(position)
                      }).create()

    override fun show(manager: FragmentManager, tag: String?) =
            try {
                super.show(manager, tag)
            } catch(e: IllegalStateException) {
                // do nothing
            } catch(e: WindowManager.BadTokenException) {
                // do nothing
            }
}
