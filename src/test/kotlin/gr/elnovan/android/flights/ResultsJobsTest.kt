/*
 * Drives the flight results page. Two file-level helpers launch a search and read the journeys the
 * results ListView's adapter shows. One test sorts through the sort dialog, unchecks non-stop
 * trips on the filters page, then resets. Another builds FilterValues from two journeys parsed
 * from JSON and checks the bounds and choices it collects. The helpers are internal so
 * DetailsJobsTest can reuse them. Each UI step is followed by an idleUntil condition, so the list
 * is read only after the page has settled.
 */
package gr.elnovan.android.flights

import gr.elnovan.android.WorkerThreadFilter
import android.view.View
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.reflect.TypeToken
import gr.elnovan.android.TestSupport.idleUntil
import gr.elnovan.android.json.toObject
import gr.elnovan.android.money.Money
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Searches from the launcher's search page and waits for the results. */
internal fun launchResults(from: String, to: String, out: LocalDate, ret: LocalDate?): FlightsActivity {
    val activity = launchSearchPage()
    activity.search(from, to, out, ret)
    // The condition needs both the results page and at least one journey, so callers can index
    // shownJourneys straight away.
    idleUntil("the results") { activity.currentPage is ResultsPage && activity.shownJourneys.isNotEmpty() }
    return activity
}

/**
 * first throws if no ResultsPage fragment is attached, and requireView throws if that fragment has
 * no view.
 */
internal val FlightsActivity.resultsView: View get() = supportFragmentManager.fragments.first { it is ResultsPage }.requireView()

internal val FlightsActivity.shownJourneys: List<Journey>
    get() = resultsView.findViewById<ListView>(R.id.flightsResultsList).adapter.let { a -> (0 until a.count).map { a.getItem(it) as Journey } }

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WorkerThreadFilter::class])
class ResultsJobsTest {

    /**
     * A trip's stops are its legs minus one. A null trip counts as one leg, giving zero stops.
     */
    private val stops = { trip: Trip? -> (trip?.legCount ?: 1) - 1 }

    /**
     * A non-decreasing check over adjacent pairs: ties pass, and a list of zero or one journeys
     * counts as sorted.
     */
    private fun <T : Comparable<T>> List<Journey>.isSortedBy(key: (Journey) -> T) = zipWithNext().all { (a, b) -> key(a) <= key(b) }

    private fun FlightsActivity.sortBy(label: Int): List<Journey> {
        resultsView.findViewById<View>(R.id.sortButton).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        // Finds the dialog row whose text equals the label's string; first throws when no row
        // matches.
        val position = (0 until list.adapter.count).first {
            (list.adapter.getView(it, null, list) as TextView).text.toString() == getString(label)
        }
        list.performItemClick(list.adapter.getView(position, null, list), position, 0)
        // Besides the dialog closing, the condition waits for the reset button to become visible
        // after a sort is applied.
        idleUntil("the sorted list") { !dialog.isShowing && resultsView.findViewById<View>(R.id.resetButton).visibility == View.VISIBLE }
        return shownJourneys
    }

    @Test
    fun resultsSortByPriceDurationAndDepartureFilterByStopsAndReset() {
        val activity = launchResults("ATH", "JFK", nextTuesday, nextTuesday.plusDays(7))
        val all = activity.shownJourneys
        assertTrue(all.size >= 4)

        val byPrice = activity.sortBy(R.string.cheaper_first)
        // Journeys without a total cost are compared as Money().
        assertTrue(byPrice.isSortedBy { it.totalCost ?: Money() })
        val byDuration = activity.sortBy(R.string.faster_first)
        assertTrue(byDuration.isSortedBy { it.outTrip!!.durationInMinutes })
        val byDeparture = activity.sortBy(R.string.earliest_first)
        assertTrue(byDeparture.isSortedBy { it.outDepartureDate!! })
        // Only neighbouring sorts are compared: each new order must differ from the one before it.
        assertTrue(byPrice != byDuration && byDuration != byDeparture)

        // Filter: no non-stop trips.
        activity.resultsView.findViewById<View>(R.id.filterButton).performClick()
        // The condition requires the non-stop box to start checked, so the click below unchecks
        // it.
        idleFramesUntil("the filters page") { activity.currentPage is FiltersPage && activity.currentPage!!.view?.findViewById<CheckBox>(R.id.nonStop)?.isChecked == true }
        val filters = activity.currentPage!!.requireView()
        filters.findViewById<CheckBox>(R.id.nonStop).performClick()
        filters.findViewById<View>(R.id.applyButton).performClick()
        // The condition needs fewer journeys than before, which shows the filter dropped some.
        idleUntil("the filtered results") { activity.currentPage is ResultsPage && activity.shownJourneys.size < all.size }
        val filtered = activity.shownJourneys
        assertTrue(filtered.isNotEmpty())
        // Both directions need at least one stop. A missing return trip counts as zero stops and
        // would fail this check.
        assertTrue(filtered.all { stops(it.outTrip) > 0 && stops(it.retTrip) > 0 })
        // The earliest-first order chosen before filtering still applies to the filtered list.
        assertTrue(filtered.isSortedBy { it.outDepartureDate!! })

        // Reset: every journey again, the reset button gone.
        activity.resultsView.findViewById<View>(R.id.resetButton).performClick()
        idleUntil("the reset results") { activity.shownJourneys.size == all.size }
        // The check compares Id sets, so the order after the reset is not tested.
        assertEquals(all.map { it.Id }.toSet(), activity.shownJourneys.map { it.Id }.toSet())
        idleUntil("the reset button hidden") { activity.resultsView.findViewById<View>(R.id.resetButton).visibility != View.VISIBLE }
    }

    @Test
    fun filterValuesCollectBoundsChoicesAndStops() {
        val json = """[
            {"Id":"a","CostBreakDown":{"TotalCost":12040},
             "OutTrip":{"DurationInMinutes":300,"Legs":[{"From":"ATH","To":"MUC","Carrier":"A3","SeatClass":"Economy"},{"From":"MUC","To":"LHR","Carrier":"LH","SeatClass":"Economy"}]},
             "ReturnTrip":{"DurationInMinutes":240,"Legs":[{"From":"LGW","To":"ATH","Carrier":"U2","SeatClass":"Economy"}]}},
            {"Id":"b","CostBreakDown":{"TotalCost":9960},
             "OutTrip":{"DurationInMinutes":235,"Legs":[{"From":"ATH","To":"LHR","Carrier":"BA","SeatClass":"Business"}]},
             "ReturnTrip":{"DurationInMinutes":500,"Legs":[{"From":"LHR","To":"FRA","Carrier":"LH"},{"From":"FRA","To":"VIE","Carrier":"OS"},{"From":"VIE","To":"ATH","Carrier":"OS"}]}}
        ]"""
        // The TypeToken keeps the List<Journey> element type, which Gson cannot see through the
        // generic call alone.
        val journeys = json.toObject<List<Journey>>(object : TypeToken<List<Journey>>() {}.type)!!
        val values = FilterValues(journeys)

        // Prices rounded outward: 99.60 .. 120.40 becomes 99 .. 121.
        assertEquals(0, values.mPriceMin.compareTo(Money("99")))
        assertEquals(0, values.mPriceMax.compareTo(Money("121")))
        // Minimum and maximum are kept per direction. Out durations 300 and 235 give 235..300;
        // return durations 240 and 500 give 240..500.
        assertEquals(listOf(235, 300, 240, 500), listOf(values.mOutTripDurationMin, values.mOutTripDurationMax, values.mRetTripDurationMin, values.mRetTripDurationMax))
        // Carriers come from every leg of both directions, each listed once.
        assertEquals(setOf("A3", "LH", "U2", "BA", "OS"), values.mAirlines)
        // Stops are the departure airports of every leg after the first.
        assertEquals(setOf("MUC", "FRA", "VIE"), values.mStopAirports)
        // The return trip counts with the out direction: its arrival is a departure airport.
        assertEquals(setOf("ATH"), values.mDepartureAirports)
        // Out trips end in LHR, and return trips start at LGW and LHR, giving LHR and LGW.
        assertEquals(setOf("LHR", "LGW"), values.mArrivalAirports)
        // Seat classes keep the order first seen: Economy from journey a, then Business from b.
        // Legs without a SeatClass add nothing.
        assertEquals(listOf("Economy", "Business"), values.mSeatClasses.toList())

        // The copy taken for the user's selection is independent of the available values.
        val selected = FilterValues(values)
        selected.mAirlines.remove("U2")
        assertTrue("U2" in values.mAirlines)

        // No journeys: nothing to offer, the price bounds stay inverted.
        val none = FilterValues(emptyList<Journey>())
        // With no journeys, every collection stays empty.
        assertTrue(none.mAirlines.isEmpty() && none.mPriceMin > none.mPriceMax)
    }
}
