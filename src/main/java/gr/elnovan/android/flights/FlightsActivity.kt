package gr.elnovan.android.flights

/**
 * Keys for saving the activity's journeys, search, selection, rates and reservation across state
 * restores.
 */
private const val ALL_JOURNEYS = "allJourneys"
private const val FILTERED_JOURNEYS = "filteredJourneys"
private const val PM3_JOURNEYS = "pm3Journeys"
private const val SEARCH = "search"
private const val SELECTED_JOURNEY = "selectedJourney"
private const val RESULT_CURRENCIES_RATES = "resultCurrenciesRates"
private const val RESERVATION = "reservation"
