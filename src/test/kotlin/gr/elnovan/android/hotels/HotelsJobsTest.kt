/*
 * Exercises the hotels web page, opened from the drawer or through the hotels intent action. The
 * page loads a URL built from the hotels service's answer into a WebView, whose Robolectric shadow
 * records loads and back navigation. The first test follows the page from its load to a currency
 * reload and the back key. The second builds a cross-sell URL through hotelsProvider and checks
 * that the intent opens exactly that URL.
 */
package gr.elnovan.android.hotels

import android.content.Intent
import gr.elnovan.android.TestSupport.idleUntil
import gr.elnovan.android.TestSupport.launch
import gr.elnovan.android.flights.FlightsActivity
import gr.elnovan.android.openFromDrawer
import gr.elnovan.android.settings.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HotelsJobsTest {

    /** From the drawer, the page loads the URL the hotels URL service answers; a currency change reloads it; back goes back in the page, then closes. */
    @Test
    fun hotelsFromTheDrawerLoadTheServiceUrlReloadOnCurrencyAndGoBackThenClose() {
        val flights = launch(FlightsActivity::class.java)
        idleUntil("the configuration") { flights.configuration != null }
        val hotels = flights.openFromDrawer(R.id.hotelsItem) as HotelsActivity
        val web = shadowOf(hotels.webView!!)
        // Waits for a loaded URL that carries a currency parameter, the one built from the
        // service's answer.
        idleUntil("the hotels URL") { web.lastLoadedUrl?.contains("currency=") == true }
        assertTrue(web.lastLoadedUrl, web.lastLoadedUrl.startsWith("http://localhost:8089/hotels/search?"))
        assertTrue(web.lastLoadedUrl, web.lastLoadedUrl.contains("affiliate=elnovan-app"))

        // Changing the currency in the settings alone, with no call on the activity, must trigger
        // the reload.
        AppSettings(hotels).currency = "GBP"
        idleUntil("the reload in GBP") { web.lastLoadedUrl.contains("currency=GBP") }

        // The user follows a link inside the partner page.
        web.pushEntryToHistory(web.lastLoadedUrl)
        web.pushEntryToHistory("http://localhost:8089/hotels/search?place=Athens")
        hotels.onBackPressed()
        // The first back goes back inside the page and keeps the activity open; after it, the
        // history has nothing left to go back to.
        assertEquals(1, web.goBackInvocations)
        assertFalse(hotels.isFinishing)
        assertFalse(hotels.webView!!.canGoBack())
        hotels.onBackPressed()
        // With no history left, back finishes the activity.
        assertTrue(hotels.isFinishing)
    }

    /** The intent_action_hotels intent with a cross-sell URL opens hotels on exactly that URL, kept over configuration updates. */
    @Test
    fun theCrossSellIntentOpensItsUrl() {
        val flights = launch(FlightsActivity::class.java)
        idleUntil("the configuration") { flights.configuration != null }
        var xSellUrl: String? = null
        // Only the origin argument is given; the callback stores the URL once the provider
        // answers.
        hotelsProvider.getFlightsXSellUrl(flights, flights.configuration, null, null, null, null, "ATH", null, null) { xSellUrl = it }
        idleUntil("the cross-sell URL") { xSellUrl != null }
        assertTrue(xSellUrl!!, xSellUrl!!.contains("flights-ATH"))

        val intent = Intent(flights.getString(R.string.intent_action_hotels)).addXSellUrl(xSellUrl!!)
        // Resolving the action through the package manager checks that the manifest routes it to
        // HotelsActivity.
        val target = flights.packageManager.resolveActivity(intent, 0)!!.activityInfo
        assertEquals(HotelsActivity::class.java.name, target.name)
        // The intent is made explicit with the resolved class before launching.
        val hotels = launch(HotelsActivity::class.java, intent.setClassName(target.packageName, target.name))
        idleUntil("the cross-sell page") { shadowOf(hotels.webView!!).lastLoadedUrl != null }
        idleUntil("the configuration") { hotels.configuration != null }
        // The URL is compared only after the configuration has arrived, so it must still be the
        // cross-sell URL after that update.
        assertEquals(xSellUrl, shadowOf(hotels.webView!!).lastLoadedUrl)
    }
}
