/*
 * Click listener that gives every direct CheckBox child of the group one fixed checked state;
 * nested boxes are left alone.
 */
package gr.elnovan.android.flights

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox

class AllChecker(private val viewGroup: ViewGroup, private val checked: Boolean) : View.OnClickListener {

    override fun onClick(v: View) {
        val children = (0 until viewGroup.childCount).map { viewGroup.getChildAt(it) }
                .filterIsInstance<CheckBox>()

        for (child in children) {
            child.isChecked = checked
        }
    }
}
