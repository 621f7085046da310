/*
 * A RelativeLayout that reorders child drawing so the from-date value is painted last and the
 * to-date value second to last, while the other children keep their relative order.
 */
package gr.elnovan.android.calendar

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import android.widget.TextView

import gr.elnovan.android.common.R

class CalendarLayout(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    init {
        setChildrenDrawingOrderEnabled(true)
    }

    // Draws the from/to date values last so they appear above the other children.
    override fun getChildDrawingOrder(childCount: Int, i: Int): Int {
        val fromIndex = indexOfChild(findViewById<TextView>(R.id.fromDateValue))
        val toIndex = indexOfChild(findViewById<TextView>(R.id.toDateValue))
        // If toDateValue already sits last, the second swap would move it into fromIndex, so it is
        // swapped from that slot instead. For example, with 5 children, from 1 and to 4, the
        // drawing order is 0, 3, 2, 4, 1.
        val toSlot = if (toIndex == childCount - 1) fromIndex else toIndex
        val j = when (i) {
            toSlot -> childCount - 2
            childCount - 2 -> toSlot
            else -> i
        }
        return when (j) {
            fromIndex -> childCount - 1
            childCount - 1 -> fromIndex
            else -> j
        }
    }

}
