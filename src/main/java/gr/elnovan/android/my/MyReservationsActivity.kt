/*
 * Chooses the screen's first page: a reservation's details, with a tracked deep link, when the
 * intent carries a reservation id; otherwise the reservation results list.
 */
package gr.elnovan.android.my

import android.view.MenuItem

import gr.elnovan.android.ga.GATracker

class MyReservationsActivity : MyActivity() {

    /**
     * Marks the reservations menu item as the current screen.
     */
    override fun MenuItem.isForCurrentActivity() = itemId == R.id.myReservationsItem

    override fun createInitialPage(): MyFragment {
        val flightReservationId = intent.getStringExtra("flight_reservation_id")
        return if (flightReservationId != null) {
            GATracker.trackDeepLink("flight reservation details", flightReservationId)
            FlightReservationDetailsPage(flightReservationId)
        } else {
            FlightReservationResultsPage()
        }
    }

}
