package gr.elnovan.android.flights

/**
 * Keys for saved state of the results page.
 */
private const val SORT_OPTION_CHECKED = "sortOptionChecked"
private const val SELECTED_VALUES = "selectedValues"
private const val AVAILABLE_VALUES = "availableValues"
