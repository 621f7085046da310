package gr.elnovan.android.ga

import com.google.android.gms.analytics.Tracker
import gr.elnovan.android.TestSupport.gaTrackers
import gr.elnovan.android.TestSupport.idleUntil
import gr.elnovan.android.TestSupport.launch
import gr.elnovan.android.common.R
import gr.elnovan.android.flights.FlightsActivity
import gr.elnovan.android.openFromDrawer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsJobsTest {

    /** The trackers GATracker set up, and the fields each keeps (what the Analytics stand-in records). */
    @Suppress("UNCHECKED_CAST")
    private val recorded: List<Map<String, String>>
        get() = gaTrackers
                .map { Tracker::class.java.getDeclaredField("fields").apply { isAccessible = true }.get(it) as Map<String, String> }

    /** J34: the activity start sets up the app's and the roll-up trackers, and a page's start reaches both as its screen. */
    @Test
    fun aPageViewReachesBothTrackers() {
        val flights = launch(FlightsActivity::class.java)
        idleUntil("the configuration") { flights.configuration != null }
        flights.openFromDrawer(R.id.ferriesItem)
        assertEquals(listOf(flights.getString(R.string.ga_trackingId), "YOUR_PROD_ROLLUP_UA"), recorded.map { it["&tid"] })
        assertEquals(listOf("/ferries/search", "/ferries/search"), recorded.map { it["&cd"] })
    }
}
