/*
 * Robolectric test of the rental-cars page. The flights activity is launched and the cars entry is
 * opened from its drawer. The URL that the cars WebView loads is then compared, as one whole
 * string, with the expected search URL, query parameters included.
 */
package gr.elnovan.android.cars

import gr.elnovan.android.TestSupport.idleUntil
import gr.elnovan.android.TestSupport.launch
import gr.elnovan.android.flights.FlightsActivity
import gr.elnovan.android.openFromDrawer
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CarsJobsTest {

    /** From the drawer, the rental-cars page loads the URL composed from the configuration. */
    @Test
    fun carsFromTheDrawerLoadTheConfiguredSearchPage() {
        val flights = launch(FlightsActivity::class.java)
        // The cast fails the test if the drawer entry opens any activity other than CarsActivity.
        val cars = flights.openFromDrawer(R.id.carsItem) as CarsActivity
        val web = shadowOf(cars.findViewById<WebView>(R.id.webView))
        // The load can come after the drawer hands back the activity, so the test idles until the
        // shadow has recorded a URL before it compares.
        idleUntil("the cars page") { web.lastLoadedUrl != null }
        assertEquals("https://cars.elnovan.example/en/search?affiliateCode=elnovan-app&preflang=en&adplat=car_tab&adcamp=android_app",
                web.lastLoadedUrl)
    }
}
