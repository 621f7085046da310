/*
 * Checks that tapping a journey with a connecting out trip in the ATH–JFK results opens a details
 * page whose flight numbers, departure, total price and service fee match that journey. It reaches
 * the results through launchResults and shownJourneys from ResultsJobsTest.kt, clicks the row,
 * waits for the details to fill in, then reads the details view's TextViews by id.
 */
package gr.elnovan.android.flights

import gr.elnovan.android.WorkerThreadFilter
import android.view.View
import android.widget.ListView
import android.widget.TextView
import gr.elnovan.android.TestSupport.idleUntil
import gr.elnovan.android.TestSupport.visibleViews
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WorkerThreadFilter::class])
class DetailsJobsTest {

    /**
     * Collects the texts of every visible view with this id, in view order, so repeated rows such
     * as one flight number per leg come back as a list; a match that is not a TextView makes the
     * cast throw.
     */
    private fun View.texts(id: Int) = visibleViews().filter { it.id == id }.map { (it as TextView).text.toString() }

    @Test
    fun aJourneysDetailsShowItsLegsAndPriceBreakdown() {
        val activity = launchResults("ATH", "JFK", nextTuesday, nextTuesday.plusDays(7))
        val list = activity.resultsView.findViewById<ListView>(R.id.flightsResultsList)
        // indexOfFirst gives -1 when no journey has more than one out leg, and the lookup on the
        // next line would then throw.
        val position = activity.shownJourneys.indexOfFirst { it.outTrip!!.legCount > 1 }
        val journey = activity.shownJourneys[position]
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))

        // Waiting for a non-empty total price, not just for the page type, ensures the details
        // have been filled in before anything is read.
        idleUntil("the details page") { activity.currentPage is DetailsPage && activity.currentPage!!.view?.findViewById<TextView>(R.id.totalPrice)?.text?.isNotEmpty() == true }
        val details = activity.currentPage!!.requireView()
        // Out legs come before return legs, the order the flightNr rows are expected in; retTrip!!
        // requires a round trip, which the seven-day return search gives.
        val legs = journey.outTrip!!.legs + journey.retTrip!!.legs
        assertEquals(legs.map { it.flightNumber }, details.texts(R.id.flightNr))
        assertTrue(details.texts(R.id.departure).first().contains("ATH"))
        assertEquals(journey.totalCost!!.format(), details.findViewById<TextView>(R.id.totalPrice).text.toString())
        assertEquals(journey.priceBreakDown.serviceFeeOrWebDiscount.format(), details.findViewById<TextView>(R.id.serviceFee).text.toString())
        assertTrue(details.findViewById<TextView>(R.id.adultPrice).text.isNotEmpty())
    }
}
