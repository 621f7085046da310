/*
 * Robolectric check of the launcher entry point. It checks that the package resolves exactly one
 * MAIN/LAUNCHER activity and that this activity is FlightsActivity. Launched with that same
 * intent, the activity must show SearchPage once its configuration has loaded, with the flights
 * title in the action bar and the search_for_flights text on screen.
 */
package gr.elnovan.android.common

import android.content.Intent
import gr.elnovan.android.TestSupport
import gr.elnovan.android.TestSupport.idleUntil
import gr.elnovan.android.TestSupport.launch
import gr.elnovan.android.TestSupport.viewWithText
import gr.elnovan.android.flights.FlightsActivity
import gr.elnovan.android.flights.SearchPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app opens from its MAIN/LAUNCHER intent on the flight search page. */
@RunWith(RobolectricTestRunner::class)
class StartUpTest {

    @Test
    fun theLauncherIntentOpensTheFlightSearchPage() {
        val app = TestSupport.app
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() fails the test if the launcher intent resolves to no activity or to more than
        // one.
        val launcher = app.packageManager.queryIntentActivities(intent, 0).single().activityInfo
        assertEquals(FlightsActivity::class.java.name, launcher.name)

        // The same intent is reused with the resolved class set on it, so the activity receives
        // what the launcher would send.
        val activity = launch(FlightsActivity::class.java, intent.setClassName(app, launcher.name))
        idleUntil("the configuration") { activity.configuration != null }

        assertTrue(activity.currentPage is SearchPage)
        assertEquals(app.getString(R.string.flights), activity.supportActionBar?.title?.toString())
        activity.viewWithText(app.getString(R.string.search_for_flights))
    }
}
