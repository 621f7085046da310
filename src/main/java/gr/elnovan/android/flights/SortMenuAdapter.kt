/*
 * Supplies the single-choice rows of a sort dialog from the flightsSortingTypes array resource and
 * maps a chosen position to field 1 of that row's record as the sort option.
 */
package gr.elnovan.android.flights

import android.content.Context
import gr.elnovan.android.widget.ArrayArrayAdapter

internal class SortMenuAdapter(context: Context?) :
    ArrayArrayAdapter(context, android.R.layout.select_dialog_singlechoice) {
    init {
        initValues(context, R.array.flightsSortingTypes)
    }

    fun getSortOption(position: Int): String {
        return getRecord(position).getField(1)
    }
}
