/*
 * Records selection changes of an AdapterView as ChangeSelectionActions, except when the item
 * count has changed since the last event.
 */
package gr.elnovan.android.undo

import android.view.View
import android.widget.AdapterView

class UndoItemSelectedListener(private val mUndoManager: UndoManager,
                               view: AdapterView<*>) : AdapterView.OnItemSelectedListener {

    private var mPreviousSelection: Int = 0
    private var mPreviousSize: Int = 0

    init {
        mPreviousSelection = view.selectedItemPosition
        mPreviousSize = view.count
    }

    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // Both callbacks share one path, so a selection and a loss of selection are recorded the
        // same way.
        onNothingSelected(parent)
    }

    override fun onNothingSelected(parent: AdapterView<*>) {

        addActionIfSizeHasNotChanged(parent)

        mPreviousSelection = parent.selectedItemPosition
    }

    /**
     * Example: with count 5, a change from 2 to 3 records (3, previous 2). If the count becomes 6,
     * nothing is recorded; the size is updated and the previous selection still moves on.
     */
    private fun addActionIfSizeHasNotChanged(adapterView: AdapterView<*>) {
        val currentSize: Int = adapterView.count
        if (mPreviousSize == currentSize) {
            mUndoManager.addUserAction(ChangeSelectionAction(adapterView, adapterView.selectedItemPosition, mPreviousSelection))
        } else {
            mPreviousSize = currentSize
        }
    }
}
