/*
 * Robolectric test of the ferries page. The flights activity is launched and the ferries entry is
 * opened from its drawer. The URL that the ferries WebView loads is then compared, as one whole
 * string, with the expected search URL, query parameters included.
 */
package gr.elnovan.android.ferries

import android.webkit.WebView
import gr.elnovan.android.TestSupport.idleUntil
import gr.elnovan.android.TestSupport.launch
import gr.elnovan.android.flights.FlightsActivity
import gr.elnovan.android.openFromDrawer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FerriesJobsTest {

    /** From the drawer, the ferries page loads the URL composed from the configuration. */
    @Test
    fun ferriesFromTheDrawerLoadTheConfiguredSearchPage() {
        val flights = launch(FlightsActivity::class.java)
        // The result is used only to look up the WebView, so it is not cast to a ferries activity
        // type.
        val ferries = flights.openFromDrawer(R.id.ferriesItem)
        val web = shadowOf(ferries.findViewById<WebView>(R.id.webView))
        // The load can come after the drawer hands back the activity, so the test waits until the
        // shadow has recorded a URL before comparing.
        idleUntil("the ferries page") { web.lastLoadedUrl != null }
        assertEquals("https://ferries.elnovan.example/en/search/en?aff_uid=elnovan-app&utm_source=elnovan.gr&utm_medium=android_app",
                web.lastLoadedUrl)
    }
}
