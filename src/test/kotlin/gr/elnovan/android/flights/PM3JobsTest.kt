/*
 * Drives a ±3 days search through the search-page helpers and checks the 7 by 7 price grid. It
 * checks the cell count, that more than one cell is priced, and that a priced cell takes the green
 * color. It checks that a currency change keeps one header per row and per column. Finally,
 * tapping a cell and then its journey preview must lead to results for that cell's dates. Rows are
 * outbound days and columns are return days, each running from three days before to three days
 * after the searched date.
 */
package gr.elnovan.android.flights

import gr.elnovan.android.WorkerThreadFilter
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import gr.elnovan.android.TestSupport.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WorkerThreadFilter::class])
class PM3JobsTest {

    @Test
    fun thePlusMinusThreeDaysGridLeadsFromACellToItsFlights() {
        val activity = launchSearchPage()
        val out = nextTuesday
        activity.search("ATH", "LHR", out, out.plusDays(5), pm3Days = true)
        // Waits for the grid page itself, as the search result replaces the search page.
        idleUntil("the ±3 days grid") { activity.currentPage is PM3ResultsPage }
        val grid = activity.currentPage!!.requireView()
        val rows = grid.findViewById<LinearLayout>(R.id.pricesView)
        // Seven outbound days by seven return days.
        assertEquals(7, rows.childCount)
        // Flattens the grid into one list of cells: each child of pricesView is a row ViewGroup,
        // and each child of a row is a PriceCellView.
        val cells = (0 until rows.childCount).flatMap { r -> (rows.getChildAt(r) as ViewGroup).let { row -> (0 until row.childCount).map { row.getChildAt(it) as PriceCellView } } }
        assertEquals(49, cells.size)
        val priced = cells.filter { it.text.isNotEmpty() }
        assertTrue(priced.size > 1)
        // The cheapest cell is shown in green.
        val green = activity.getColor(R.color.price_green)
        assertTrue(priced.any { it.currentTextColor == green })

        // Another currency rebuilds the grid with one header per row and per column, as before.
        (activity.currentPage as PM3ResultsPage).onCurrencySelected("GBP")
        assertEquals(7, grid.findViewById<LinearLayout>(R.id.rowHeaders).childCount)
        assertEquals(7, grid.findViewById<LinearLayout>(R.id.columnHeaders).childCount)

        // Tap a cell that is not the search dates (row 0: three days earlier), then its preview.
        val cell = (rows.getChildAt(0) as ViewGroup).let { row -> (0 until row.childCount).map { row.getChildAt(it) as PriceCellView } }.first { it.text.isNotEmpty() }
        val row0Column = (rows.getChildAt(0) as ViewGroup).indexOfChild(cell)
        cell.performClick()
        val journeyView = grid.findViewById<View>(R.id.journeyView)
        idleUntil("the journey preview") { journeyView.visibility == View.VISIBLE }
        journeyView.performClick()

        idleUntil("the flights of the cell") { activity.currentPage is ResultsPage && activity.shownJourneys.isNotEmpty() }
        val outDay = out.minusDays(3)
        // Column c is the searched return date minus three plus c. With the return five days after
        // out, column 0 gives out+2 and column 3 gives out+5, the searched return itself.
        val retDay = out.plusDays(5 - 3L + row0Column)
        for (journey in activity.shownJourneys) {
            // Only the day of month is compared; every journey of the cell must match it both
            // ways.
            assertEquals(outDay.dayOfMonth, journey.outDepartureDate!!.dayOfMonth)
            assertEquals(retDay.dayOfMonth, journey.retDepartureDate!!.dayOfMonth)
        }
        // After a cell is tapped, the search the activity stores is not of type "Calendar".
        assertTrue(activity.search!!.SearchType != "Calendar")
    }
}
