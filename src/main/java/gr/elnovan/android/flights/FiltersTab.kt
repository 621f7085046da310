/*
 * Base for the filter tab fragments: each one finds its FiltersPage parent in onCreate, reads both
 * value sets through it, draws checkboxes with inflateFilterCheckBox, and implements init and
 * filterOut.
 */
package gr.elnovan.android.flights

import android.os.Bundle
import android.view.ViewGroup
import android.widget.CheckBox
import gr.elnovan.android.extensions.view.inflate

abstract class FiltersTab : FlightsFragment() {

    /**
     * Stays null unless the parent fragment is a FiltersPage, in which case both value getters
     * return null.
     */
    private var mFiltersPage: FiltersPage? = null

    protected val selectedValues: FilterValues?				// Values selected by the user
        get() = mFiltersPage?.mSelectedValues

    protected val availableValues: FilterValues?			// Available values based on journeys
        get() = mFiltersPage?.mAvailableValues

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        parentFragment?.let { parent ->
            (parent as? FiltersPage)?.let { mFiltersPage = it }
        }
    }

    protected fun inflateFilterCheckBox(
        parent: ViewGroup?,
        position: Int? = null,
        checkBox: CheckBox.() -> Unit
    ) {
        parent.inflate(R.layout.airline_filter_checkbox, addIndex = position, setup = checkBox)
    }

    abstract fun init()
    abstract fun filterOut(journey: Journey?): Boolean
}
