package gr.elnovan.android.my

/**
 * Number of results shown while the list is collapsed.
 */
private const val MAX_RESULTS_IN_LESS = 3
private const val SHOWING_MORE_RESULTS = "showingMoreResults"
