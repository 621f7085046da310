/*
 * Journey helpers for a date grid: turn departure dates into row and column offsets, and compare
 * journeys by total cost.
 */
package gr.elnovan.android.flights

import gr.elnovan.android.datetime.DateTime
import gr.elnovan.android.money.Money

private const val CONTEXT_MENU = "contextMenu"
private const val SELECTED_POSITION = "selectedPosition"

/**
 * A null date, or a missing outbound date, gives row 0.
 */
internal fun Journey.getRow(date: DateTime?) = date?.let { outDepartureDate?.getDiffDays(it) } ?: 0
internal fun Journey.getCol(date: DateTime?) = date?.let { retDepartureDate?.getDiffDays(it) } ?: 0

internal fun Journey.isCheaperThan(other: Journey?): Boolean {
    val mine = totalCost
    val those = other?.totalCost
    // A journey with no cost is never cheaper. A priced journey beats a null other or one with no
    // cost.
    return when {
    mine == null -> false
    those == null -> true
    else -> mine < those
    }
}
