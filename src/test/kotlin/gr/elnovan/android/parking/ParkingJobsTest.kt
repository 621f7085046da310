/*
 * Checks that the parking page, opened from the drawer of the flights activity, loads the site URL
 * built from the configuration, reloads it when the country changes, and loads nothing when the
 * configuration has no parking site.
 */
package gr.elnovan.android.parking

import android.webkit.WebView
import gr.elnovan.android.TestSupport.idleUntil
import gr.elnovan.android.TestSupport.launch
import gr.elnovan.android.common.PDActivity
import gr.elnovan.android.config.ConfigurationUtils
import gr.elnovan.android.flights.FlightsActivity
import gr.elnovan.android.openFromDrawer
import gr.elnovan.android.settings.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ParkingJobsTest {

    /** From the drawer, the parking page loads the URL composed from the configuration and reloads it with a new country's configuration; a configuration without a parking site gives no URL and nothing is loaded. */
    @Test
    fun parkingFromTheDrawerLoadsTheConfiguredSiteReloadsOnANewConfigurationAndNothingWithoutOne() {
        val flights = launch(FlightsActivity::class.java)
        val parking = flights.openFromDrawer(R.id.parkingItem) as PDActivity
        val web = shadowOf(parking.findViewById<WebView>(R.id.webView))
        // The first load is asynchronous.
        idleUntil("the parking page") { web.lastLoadedUrl != null }
        // The starting configuration is the US one.
        val url = "https://parking.elnovan.example/US/elnovan?campaign=elnovan-app&utm_campaign=elnovan.gr&utm_medium=mobile&utm_source=android_app"
        assertEquals(url, web.lastLoadedUrl)

        // Changing the country brings a new configuration, and with it the parking page reloads.
        AppSettings(parking).country = "GR"
        idleUntil("the reload with the Greek configuration") { parking.configuration?.country == "GR" }
        assertEquals(url.replace("/US/", "/GR/"), web.lastLoadedUrl)

        val page = parking.getCurrentPage<ParkingPage>()!!
        // The fallback configuration has no parking site, so no URL is built and the web view
        // keeps the last one.
        page.reloadInitialPage(ConfigurationUtils.getFallbackConfiguration(parking))
        assertNull(page.initialUrl)
        assertEquals(url.replace("/US/", "/GR/"), web.lastLoadedUrl)
    }
}
