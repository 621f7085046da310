package gr.elnovan.android.my

private const val RESULTS_PAGES = "resultsPages"
private const val PARAMETERS = "parameters"
private const val LIST_ID = "listId"
private const val PAID = "paid"
private const val FLOWN = "flown"
private const val CANCELLED = "cancelled"
/**
 * Preference key recording that the user has already used swipe to refresh on this list.
 */
private const val USER_LEARNED_SWIPE_TO_REFRESH = "userLearnedSwipeToRefreshForFlightReservations"

/**
 * Number of reservations requested per page.
 */
private const val PAGE_SIZE = 20
