/*
 * Checks that the app's Google Analytics trackers are set up with their tracking ids and receive
 * screen views and the user id. gaTrackers lists the trackers created during the test, each with
 * its fields and hits. The keys "&tid", "&cd", "&uid" and "&t" are the Measurement Protocol's
 * tracking id, screen name, user id and hit type.
 */
package gr.elnovan.android.ga

import gr.elnovan.android.TestSupport.gaTrackers
import gr.elnovan.android.TestSupport.idleUntil
import gr.elnovan.android.TestSupport.launch
import gr.elnovan.android.common.R
import gr.elnovan.android.flights.FlightsActivity
import gr.elnovan.android.openFromDrawer
import gr.elnovan.android.TestSupport.app
import gr.elnovan.android.my.MySupport.openMy
import gr.elnovan.android.my.MySupport.signIn
import gr.elnovan.android.settings.AppAccountSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsJobsTest {

    /** The trackers GATracker set up, and the fields each keeps (what the Analytics stand-in records). */
    private val recorded: List<Map<String, String>>
        get() = gaTrackers.map { it.fields }

    /** The activity start sets up the app's and the roll-up trackers, and a page's start reaches both as its screen. */
    @Test
    fun aPageViewReachesBothTrackers() {
        val flights = launch(FlightsActivity::class.java)
        idleUntil("the configuration") { flights.configuration != null }
        flights.openFromDrawer(R.id.ferriesItem)
        // The app's tracker comes first and the roll-up tracker second; both are set up by the
        // activity start.
        assertEquals(listOf(flights.getString(R.string.ga_trackingId), "YOUR_PROD_ROLLUP_UA"), recorded.map { it["&tid"] })
        // Opening ferries from the drawer sets the same screen name on both trackers.
        assertEquals(listOf("/ferries/search", "/ferries/search"), recorded.map { it["&cd"] })
    }

    /** On a fresh start (no activity started yet), the trackers are set up before the launcher's page starts, so its screen view reaches them. */
    @Test
    fun theLaunchersScreenViewOfAFreshStartReachesTheTrackers() {
        // Resets the static activity count through reflection, so the launch below counts as the
        // first activity start.
        GATracker::class.java.getDeclaredField("mActivityCount").apply { isAccessible = true }.setInt(null, 0)
        launch(FlightsActivity::class.java)
        assertEquals(2, gaTrackers.size)
        // Each of the two trackers must hold a screenview hit for the launcher's search screen.
        gaTrackers.forEach { tracker -> assertTrue(tracker.hits.any { it["&t"] == "screenview" && it["&cd"] == "/dreamflight/search" }) }
    }

    /** A signed-in user's hits carry the user's id. */
    @Test
    fun theSignedInUsersIdIsOnTheTrackers() {
        openMy(gr.elnovan.android.my.R.id.myPriceAlertsItem).signIn()
        // The account's id is read back from the account settings and expected on both trackers,
        // in order.
        val userId = AppAccountSettings(app).userId!!
        assertEquals(listOf(userId, userId), recorded.map { it["&uid"] })
    }
}
