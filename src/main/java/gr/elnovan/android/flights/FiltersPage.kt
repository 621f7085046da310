package gr.elnovan.android.flights

private const val TABS_COUNT: Int = 5

/**
 * Tab indices; they must stay below TABS_COUNT and be unique.
 */
private const val PRICES_TAB: Int = 0
private const val STOPS_TAB: Int = 1
private const val AIRLINES_TAB: Int = 2
private const val TIMES_TAB: Int = 3
private const val AIRPORTS_TAB: Int = 4

/**
 * Bundle keys for the two FilterValues sets.
 */
private const val SELECTED_VALUES = "selectedValues"
private const val AVAILABLE_VALUES = "availableValues"
