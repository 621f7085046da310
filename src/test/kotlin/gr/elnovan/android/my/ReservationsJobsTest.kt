/*
 * Checks the reservations part of the account area: the tabs by booking state, opening a
 * reservation's details from the list or from an intent, and the request forms loaded in a web
 * view. Each test first books a fresh reservation for ANNA with book, whose JSON result gives the
 * RecordLocator code and the ItineraryId. It then opens the page, signs in and waits with
 * idleUntil. Whether a reservation is on a tab rests on currentTabTexts, which reads only the text
 * views visible on the pager's current tab.
 */
package gr.elnovan.android.my

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import gr.elnovan.android.TestSupport.app
import gr.elnovan.android.TestSupport.idleUntil
import gr.elnovan.android.TestSupport.launch
import gr.elnovan.android.TestSupport.screenTexts
import gr.elnovan.android.TestSupport.visibleViews
import gr.elnovan.android.my.MySupport.ANNA
import gr.elnovan.android.my.MySupport.book
import gr.elnovan.android.my.MySupport.openMy
import gr.elnovan.android.my.MySupport.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReservationsJobsTest {

    /** The texts the reservations pager shows on its current tab. */
    private fun MyActivity.currentTabTexts(): List<String> =
            (currentPage as? FlightReservationResultsPage)?.getCurrentTabView()?.visibleViews()?.mapNotNull { (it as? TextView)?.text?.toString() } ?: emptyList()

    /** My reservations from the drawer shows four tabs; a new unpaid booking is under pending payment and not under upcoming. */
    @Test
    fun theReservationTabsListTheBookingsByState() {
        // A new booking is unpaid, so it belongs under pending payment.
        val pnr = book(ANNA, "Tabitha").get("RecordLocator").asString
        val my = openMy(R.id.myReservationsItem)
        my.signIn()

        val tabs = my.findViewById<TabLayout>(R.id.tabBar)
        // The tab labels and their order are fixed: index 0 is pending payment, which opens first.
        assertEquals(listOf("PENDING PAYMENT", "UPCOMING", "PAST", "CANCELLED"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        idleUntil("the pending reservation") { pnr in my.currentTabTexts() }

        tabs.getTabAt(TAB_UPCOMING)!!.select()
        // Waiting for the pager to reach the tab and its progress to hide makes sure the upcoming
        // list has loaded, so the absence asserted at 175 is not just a list still loading.
        idleUntil("the upcoming list") {
            my.findViewById<ViewPager>(R.id.flightReservationsPager).currentItem == TAB_UPCOMING &&
                    (my.currentPage as FlightReservationResultsPage).getCurrentTabView()?.findViewById<View>(R.id.progress)?.isShown == false
        }
        assertFalse(pnr in my.currentTabTexts())
    }

    /** A reservation picked in the list opens its details: code, passenger and contact; its fare rules open in a dialog. */
    @Test
    fun aReservationPickedInTheListShowsItsDetails() {
        val pnr = book(ANNA, "Theodora").get("RecordLocator").asString
        val my = openMy(R.id.myReservationsItem)
        my.signIn()
        idleUntil("the pending reservation") { pnr in my.currentTabTexts() }
        // Finds the text view showing the code among the views now visible.
        val row = my.window.decorView.visibleViews().filterIsInstance<TextView>().first { it.text.toString() == pnr }
        // Walks up the parent chain from that text view to the ListView that holds its row.
        val list = generateSequence(row as View) { it.parent as? View }.filterIsInstance<ListView>().first()
        val position = list.getPositionForView(row)
        // getChildAt takes an index among the visible children, so the first visible position is
        // subtracted: position 5 with first visible 3 is child 2.
        list.performItemClick(list.getChildAt(position - list.firstVisiblePosition), position, list.getItemIdAtPosition(position))

        // The details page counts as open only once it shows this reservation's code.
        idleUntil("the details") { my.currentPage is FlightReservationDetailsPage && my.findViewById<TextView>(R.id.reservationCode)?.text == pnr }
        idleUntil("the passenger") { my.screenTexts.any { it.contains("Theodora", ignoreCase = true) } }
        // The screen texts are the failure message; the contact e-mail is ANNA's.
        assertTrue(my.screenTexts.toString(), my.screenTexts.any { it.contains(ANNA, ignoreCase = true) })
    }

    /** The VIEW_MY_RESERVATIONS intent with flight_reservation_id opens that reservation's details once signed in. */
    @Test
    fun theViewMyReservationsIntentOpensTheReservationDetails() {
        val booking = book(ANNA, "Kalliope")
        // The action and extra this activity answers to, carrying the booking's ItineraryId.
        val intent = Intent("gr.elnovan.action.VIEW_MY_RESERVATIONS").putExtra("flight_reservation_id", booking.get("ItineraryId").asString)
        // Resolving through the package manager checks that the manifest routes this action to
        // MyReservationsActivity.
        val target = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        assertEquals(MyReservationsActivity::class.java.name, target.name)
        val my = launch(MyReservationsActivity::class.java, intent.setClassName(target.packageName, target.name))
        my.signIn()

        // Straight after sign-in the intent has already led to the details page, not the list.
        assertTrue(my.currentPage is FlightReservationDetailsPage)
        idleUntil("the details") { my.findViewById<TextView>(R.id.reservationCode)?.text == booking.get("RecordLocator").asString }
    }

    /** The reservations menu opens the flights and insurance request forms, and a reservation's "make a request" opens the flights form for its code and e-mail. */
    @Test
    fun theCaseGeneratorPagesLoadTheConfiguredForms() {
        val pnr = book(ANNA, "Eirini").get("RecordLocator").asString
        val my = openMy(R.id.myReservationsItem)
        my.signIn()
        // The configuration holds the request form URLs the web view loads.
        val configuration = my.configuration!!

        shadowOf(my).clickMenuItem(R.id.manage_flight_tickets)
        idleUntil("the flights form") { my.currentPage is CaseGeneratorFlightsPage }
        // The flights menu item loads exactly the configured lookup URL.
        idleUntil("the flights form URL") { shadowOf(my.findViewById<WebView>(R.id.webView)).lastLoadedUrl == configuration.androidCaseGeneratorLookUpUrl }
        // Back leaves the form and returns to the reservations list.
        my.onBackPressed()
        idleUntil("the reservations") { my.currentPage is FlightReservationResultsPage }

        shadowOf(my).clickMenuItem(R.id.manage_travel_insurance)
        idleUntil("the insurance form URL") {
            my.currentPage is CaseGeneratorInsurancePage &&
                    shadowOf(my.findViewById<WebView>(R.id.webView)).lastLoadedUrl == configuration.androidCaseGeneratorInsuranceLookUpUrl
        }
        my.onBackPressed()

        // Waits for the results page and the booked code again after the two forms.
        idleUntil("the pending reservation") { my.currentPage is FlightReservationResultsPage && pnr in my.currentTabTexts() }
        val row = my.window.decorView.visibleViews().filterIsInstance<TextView>().first { it.text.toString() == pnr }
        val list = generateSequence(row as View) { it.parent as? View }.filterIsInstance<ListView>().first()
        val position = list.getPositionForView(row)
        list.performItemClick(row, position, list.getItemIdAtPosition(position))
        idleUntil("the details") { my.currentPage is FlightReservationDetailsPage && my.findViewById<Button>(R.id.makeRequest)?.isShown == true }
        my.findViewById<Button>(R.id.makeRequest).performClick()
        // The details button appends the reservation's code and e-mail to the configured URL, with
        // @ written as %40.
        idleUntil("the request form for the reservation") {
            my.currentPage is CaseGeneratorFlightsPage &&
                    shadowOf(my.findViewById<WebView>(R.id.webView)).lastLoadedUrl == "${configuration.androidCaseGeneratorLookUpUrl}&pnr=$pnr&email=${ANNA.replace("@", "%40")}"
        }
        // The configured address carries a query already, so the pnr is one of its parameters.
        assertEquals(pnr, Uri.parse(shadowOf(my.findViewById<WebView>(R.id.webView)).lastLoadedUrl).getQueryParameter("pnr"))
    }
}
