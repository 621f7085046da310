/*
 * Drives the flight search page as a user would and checks where each search ends up. The
 * top-level helpers build on each other: launchSearchPage starts the local backend server and an
 * activity whose window has focus, pickAirport and pickDates fill the fields through the
 * autocomplete and the calendar, and search chains them, sets the ±3 days box and taps Search.
 * Each helper waits with idleUntil before returning, so the next call starts on a settled page.
 * BookingJobsTest also uses idleFramesUntil.
 */
package gr.elnovan.android.flights

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.GridView
import android.widget.TextView
import android.widget.ToggleButton
import androidx.fragment.app.DialogFragment
import gr.elnovan.android.TestSupport.app
import gr.elnovan.android.TestSupport.idleUntil
import gr.elnovan.android.TestSupport.visibleViews
import gr.elnovan.android.stubs.server.BackendServer
import gr.elnovan.android.calendar.CalendarPage
import gr.elnovan.android.commondata.Airport
import gr.elnovan.android.datetime.DateTime
import gr.elnovan.android.datetime.Iso8601Date
import gr.elnovan.android.datetime.incrDay
import gr.elnovan.android.widget.NumberPickerSpinner
import java.time.Duration
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import gr.elnovan.android.WorkerThreadFilter
import gr.elnovan.android.idleAdvancingClockUntil
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf


/** Steps of the search page as a user takes them, shared by the flights job tests (which run with WorkerThreadFilter). */
internal fun launchSearchPage(): FlightsActivity {
    BackendServer.start()
    // As on a device, the launched activity's window has the focus, which the autocomplete popup needs.
    val activity = Robolectric.buildActivity(FlightsActivity::class.java, Intent(app, FlightsActivity::class.java))
            .setup().windowFocusChanged(true).get()
    // Waiting for clickableArea as well makes sure the search page's view exists, because the
    // helpers look up their views in it.
    idleUntil("the search page") { activity.currentPage is SearchPage && activity.findViewById<View>(R.id.clickableArea) != null }
    return activity
}

/**
 * Finds the SearchPage among the activity's fragments by type; first throws if no such fragment is
 * attached.
 */
internal val FlightsActivity.searchView: View get() = supportFragmentManager.fragments.first { it is SearchPage }.requireView()

/** Types into an airport field and picks the airport from the autocomplete suggestions. */
internal fun FlightsActivity.pickAirport(fieldId: Int, typed: String, code: String) {
    val field = searchView.findViewById<AutoCompleteTextView>(fieldId)
    // The field is focused before the text is set, because the autocomplete popup needs the focus.
    field.requestFocus()
    field.setText(typed)
    idleUntil("suggestions for $typed") { field.adapter.count > 0 }
    // The suggestion chosen is the one whose Code matches, not simply the first; first throws if
    // none matches.
    val airport = (0 until field.adapter.count).map { field.adapter.getItem(it) as Airport }.first { it.Code == code }
    // Picking the suggestion puts its text in the field, as the widget's completion does (the popup's
    // list is not laid out under Robolectric, so it is not tapped itself).
    field.setText(airport.toString(), false)
    // The drop-down is closed by hand because setting the text did not close it.
    field.dismissDropDown()
}

/** Opens the calendar from the dates button, taps the days and confirms. */
internal fun FlightsActivity.pickDates(from: LocalDate, to: LocalDate?) {
    // The trip type is chosen first, from whether a return date was given.
    searchView.findViewById<ToggleButton>(if (to == null) R.id.oneWay else R.id.roundTrip).performClick()
    searchView.findViewById<View>(R.id.clickableArea).performClick()
    idleUntil("the calendar") { currentPage is CalendarPage }
    val calendar = currentPage!!.requireView()
    val grid = calendar.findViewById<GridView>(R.id.monthdays)
    // Clear removes any days already picked, so the taps below make up the whole selection.
    calendar.findViewById<View>(R.id.clearButton).performClick()
    for (day in listOfNotNull(from, to)) {
        // Grid cells are matched by date with a zero-based month: a LocalDate in March (monthValue
        // 3) matches month 2.
        val position = (0 until grid.adapter.count).first {
            (grid.adapter.getItem(it) as DateTime).let { d -> d.year == day.year && d.month == day.monthValue - 1 && d.dayOfMonth == day.dayOfMonth }
        }
        // The outbound day is tapped, then the return day; a one-way search taps once.
        grid.performItemClick(grid, position, 0)
    }
    calendar.findViewById<View>(R.id.okButton).performClick()
    idleUntil("the search page again") { currentPage is SearchPage }
}

/**
 * Each airport code is used both as the typed text and as the code to pick, so "ATH" is typed and
 * the ATH suggestion is chosen.
 */
internal fun FlightsActivity.search(from: String, to: String, out: LocalDate, ret: LocalDate?, pm3Days: Boolean = false) {
    pickAirport(R.id.airportFrom, from, from)
    pickAirport(R.id.airportTo, to, to)
    pickDates(out, ret)
    // The ±3 days box is set on every call, so a box ticked by an earlier search doesn't carry
    // over.
    searchView.findViewById<CheckBox>(R.id.pm3_days).isChecked = pm3Days
    searchView.findViewById<View>(R.id.flightsSearchButton).performClick()
}

/** Like idleUntil, letting the clock run too, for what waits on drawing frames (view pagers, animations). */
internal fun idleFramesUntil(what: String, condition: () -> Boolean) =
        idleUntil(what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); condition() }

/** A Tuesday some weeks ahead, so that every daily flight of the schedule flies. */
internal val nextTuesday: LocalDate
    get() = LocalDate.now().plusDays(30).let { d -> d.plusDays(((9 - d.dayOfWeek.value) % 7).toLong()) }

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WorkerThreadFilter::class])
class SearchJobsTest {

    @Test
    fun oneWayAndRoundTripSearchesLandOnTheResults() {
        val activity = launchSearchPage()
        activity.search("ATH", "LHR", nextTuesday, null)
        idleUntil("the one-way results") { (activity.currentPage as? ResultsPage)?.mJourneyList?.isNotEmpty() == true }
        val oneWay = (activity.currentPage as ResultsPage).mJourneyList!!
        // Every one-way result has no return trip, and its first leg departs from ATH.
        assertTrue(oneWay.all { it.retTrip == null && it.outTrip!!.legs.first().departureAirport == "ATH" })
        assertEquals("ATH", activity.search!!.From)

        // The same activity goes back to the search page and runs a round-trip search.
        activity.goBackToSearchPage()
        activity.search("ATH", "LHR", nextTuesday, nextTuesday.plusDays(5))
        // The wait looks for a return trip, because the one-way list may still be current right
        // after the second search.
        idleUntil("the round-trip results") { (activity.currentPage as? ResultsPage)?.mJourneyList?.any { it.retTrip != null } == true }
        val roundTrip = (activity.currentPage as ResultsPage).mJourneyList!!
        assertTrue(roundTrip.all { it.retTrip!!.legs.last().arrivalAirport == "ATH" })
    }

    /**
     * Waits until one of the page's dialog fragments shows a visible TextView with the given
     * string, advancing the clock while it waits.
     */
    private fun SearchPage.awaitDialog(textId: Int) = idleAdvancingClockUntil("the dialog") {
        childFragmentManager.fragments.filterIsInstance<DialogFragment>().any { f ->
            f.dialog?.isShowing == true && f.dialog!!.window!!.decorView.visibleViews().any { (it as? TextView)?.text?.toString() == getString(textId) }
        }
    }

    @Test
    fun aRouteWithoutFlightsShowsTheNoResultsDialog() {
        val activity = launchSearchPage()
        activity.search("ATH", "PFO", nextTuesday, null)
        (activity.currentPage as SearchPage).awaitDialog(R.string.no_results)
        // The dialog appears on the search page, and no results page is opened.
        assertTrue(activity.currentPage is SearchPage)
    }

    /** The same airport both ways is refused on the destination field, and no search is sent. */
    @Test
    fun theSameOriginAndDestinationIsRefusedOnTheField() {
        val activity = launchSearchPage()
        activity.search("ATH", "ATH", nextTuesday, null)
        // The field error appears as a popup window whose content is a TextView.
        idleUntil("the field error") { shadowOf(app).latestPopupWindow?.isShowing == true }
        assertEquals(activity.getString(R.string.origin_destination_same), (shadowOf(app).latestPopupWindow.contentView as TextView).text.toString())
        assertFalse((activity.currentPage as SearchPage).isRequestPending())
        // activity.search stays null because no search was stored.
        assertNull(activity.search)
    }

    /** A search the backend refuses (more infants than adults) shows the error and leaves no progress dialog or pending request, so none runs again by itself. */
    @Test
    fun aRefusedSearchLeavesNoRequestPending() {
        val activity = launchSearchPage()
        // The infants picker is set to position 2 while adults stay at the default, a combination
        // the backend refuses.
        activity.searchView.findViewById<NumberPickerSpinner>(R.id.numOfInfants).setSelection(2)
        activity.search("ATH", "LHR", nextTuesday, null)
        val page = activity.currentPage as SearchPage
        page.awaitDialog(R.string.service_error)
        // Neither a progress dialog nor a pending request is left after the refusal.
        assertFalse(page.isProgressDialogShowing)
        assertFalse(page.isRequestPending())
    }

    /** A departure date a day past the calendar's last day, as a link may give, opens the calendar with no day picked. */
    @Test
    fun aDatePastTheCalendarsLastDayOpensItWithNoDayPicked() {
        val activity = launchSearchPage()
        // Opens the calendar twice: first to read its last day, then again after the date has been
        // set.
        val openCalendar = {
            activity.searchView.findViewById<View>(R.id.clickableArea).performClick()
            idleUntil("the calendar") { activity.currentPage is CalendarPage }
            activity.currentPage!!.requireView()
        }
        val calendar = openCalendar()
        val grid = calendar.findViewById<GridView>(R.id.monthdays)
        // The grid's last item is the last day the calendar shows.
        val lastDay = grid.adapter.getItem(grid.adapter.count - 1) as DateTime
        calendar.findViewById<View>(R.id.okButton).performClick()
        idleUntil("the search page again") { activity.currentPage is SearchPage }
        (activity.currentPage as SearchPage).mDatesButton!!.fromDate = Iso8601Date(lastDay).incrDay()
        // The from-date shows the Select prompt instead of a day.
        assertEquals(activity.getString(R.string.select), openCalendar().findViewById<TextView>(R.id.fromDateValue).text.toString())
    }

    /** Where weeks start on Monday, the calendar's rows run from Monday to Sunday. */
    @Test
    @Config(qualifiers = "en-rGB")
    fun whereWeeksStartOnMondayTheCalendarsRowsEndOnSunday() {
        val activity = launchSearchPage()
        activity.searchView.findViewById<View>(R.id.clickableArea).performClick()
        idleUntil("the calendar") { activity.currentPage is CalendarPage }
        val grid = activity.currentPage!!.requireView().findViewById<GridView>(R.id.monthdays)
        // Under the en-GB qualifier, the first cell must be a Monday and the last a Sunday.
        assertEquals(java.util.Calendar.MONDAY, (grid.adapter.getItem(0) as DateTime)[java.util.Calendar.DAY_OF_WEEK])
        assertEquals(java.util.Calendar.SUNDAY, (grid.adapter.getItem(grid.adapter.count - 1) as DateTime)[java.util.Calendar.DAY_OF_WEEK])
    }

    @Test
    fun passengerCountsAreBoundPerTypeAndNineInTotal() {
        val activity = launchSearchPage()
        val adults = activity.searchView.findViewById<NumberPickerSpinner>(R.id.numOfAdults)
        val children = activity.searchView.findViewById<NumberPickerSpinner>(R.id.numOfChildren)
        val infants = activity.searchView.findViewById<NumberPickerSpinner>(R.id.numOfInfants)
        // The first and last adapter items show that adults run from 1 to 8 and children from 0 to
        // 8.
        assertEquals(listOf(1, 8), listOf(adults.adapter.getItem(0).toString().toInt(), adults.adapter.getItem(adults.adapter.count - 1).toString().toInt()))
        assertEquals(listOf(0, 8), listOf(children.adapter.getItem(0).toString().toInt(), children.adapter.getItem(children.adapter.count - 1).toString().toInt()))
        assertEquals(9, infants.adapter.count)

        activity.pickAirport(R.id.airportFrom, "ATH", "ATH")
        activity.pickAirport(R.id.airportTo, "LHR", "LHR")
        activity.pickDates(nextTuesday, null)
        // Adults start at 1 and children at 0, so positions 4 and 5 mean five of each: ten in
        // total, one more than the nine allowed.
        adults.setSelection(4)
        children.setSelection(5)
        activity.searchView.findViewById<View>(R.id.flightsSearchButton).performClick()
        idleUntil("the field error") { shadowOf(app).latestPopupWindow?.isShowing == true }
        val popup = shadowOf(app).latestPopupWindow.contentView as TextView
        // The popup's message is the string formatted with the limit, 9.
        assertEquals(activity.getString(R.string.select_up_to_passengers, 9), popup.text.toString())
        assertTrue(activity.currentPage is SearchPage)
        assertNull(activity.search)
    }
}
