/*
 * A matrix cell that is Checkable: it keeps its own checked flag and adds state_checked to its
 * drawable state, so state-list drawables can show the checked cell. position holds the cell's
 * place in a SparseTable.
 */
package gr.elnovan.android.flights

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable
import androidx.appcompat.widget.AppCompatTextView
import gr.elnovan.android.SparseTable

/**
 * A cell of the ±3 days price matrix; it knows its position in the matrix and can be checked.
 */
class PriceCellView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle) :
    AppCompatTextView(context, attrs, defStyleAttr), Checkable {

    var position: SparseTable.Position? = null

    private var mChecked = false

    override fun isChecked() = mChecked

    override fun setChecked(checked: Boolean) {
        // The drawable state is refreshed only on a real change.
        if (mChecked != checked) {
            mChecked = checked
            refreshDrawableState()
        }
    }

    override fun toggle() {
        isChecked = !mChecked
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // One extra slot is requested so that mergeDrawableStates has room for state_checked at
        // the end of the array.
        val state = super.onCreateDrawableState(extraSpace + 1)
        if (mChecked) mergeDrawableStates(state, intArrayOf(android.R.attr.state_checked))
        return state
    }
}
