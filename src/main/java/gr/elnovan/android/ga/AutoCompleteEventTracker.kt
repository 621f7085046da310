/*
 * Click listener that reports the chosen autocomplete entry's text as a GATracker event, skipping
 * clicks with no parent or null item.
 */
package gr.elnovan.android.ga

import android.view.View
import android.widget.AdapterView

class AutoCompleteEventTracker : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>?, v: View, pos: Int, id: Long) {
        val item = parent?.getItemAtPosition(pos)
        if (item != null) {
            GATracker.trackEvent("Autocomplete Success", item.toString())
        }
    }
}
