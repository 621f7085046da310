/*
 * Robolectric tests of how the configuration is chosen. Two tests launch FlightsActivity, once
 * with BackendServer running and once with it stopped, and read the configuration the activity
 * ends up holding. The third calls ConfigurationUtils.getConfiguration directly through load while
 * varying the default Locale and the country stored in AppSettings. It then compares the country,
 * language and default currency. Server state and the default Locale are shared by the whole
 * process, so the tests restore them in finally.
 */
package gr.elnovan.android.config

import android.content.Context
import android.content.Intent
import gr.elnovan.android.TestSupport
import gr.elnovan.android.TestSupport.idleUntil
import gr.elnovan.android.TestSupport.launch
import gr.elnovan.android.flights.FlightsActivity
import gr.elnovan.android.flights.SearchPage
import gr.elnovan.android.idleAdvancingClockUntil
import gr.elnovan.android.money.isGlobalCurrency
import gr.elnovan.android.netrequests.NetRequestResult
import gr.elnovan.android.netrequests.Success
import gr.elnovan.android.settings.AppSettings
import gr.elnovan.android.stubs.server.BackendServer
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The configuration chain (brand, country, language, flat config) and its fallback. */
@RunWith(RobolectricTestRunner::class)
class ConfigurationTest {

    /**
     * A MAIN/LAUNCHER intent aimed at FlightsActivity, built anew on every read.
     */
    private val launcherIntent
        get() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(TestSupport.app, FlightsActivity::class.java)

    @Test
    fun theLauncherActivityLoadsTheConfigurationOfItsBrandCountryAndLanguageFromTheStandIn() {
        val activity = launch(FlightsActivity::class.java, launcherIntent)
        idleUntil("the configuration") { activity.configuration != null }

        val configuration = activity.configuration!!
        // isFallback being false shows that the configuration came from the server and not from
        // the brand's built-in defaults.
        assertFalse(ConfigurationUtils.isFallback(configuration))
        // The brand of R.string.brand, the device's country (en_US) and language, all listed by the stand-in.
        assertEquals(listOf("elnovan.gr", "US", "en"), listOf(configuration.brand, configuration.country, configuration.language))
        // activity.brand is the display name, while configuration.brand is the brand key; the two
        // are checked separately.
        assertEquals("Elnovan", activity.brand)
        // Its default currency becomes the global one.
        idleUntil("USD as the global currency") { isGlobalCurrency("USD") }
    }

    @Test
    fun withTheStandInDownTheActivityFallsBackToTheBrandsDefaults() {
        BackendServer.stop()
        try {
            // The activity is built while the server is down, so its configuration request cannot
            // be answered and the fallback has to be used.
            val activity = org.robolectric.Robolectric.buildActivity(FlightsActivity::class.java, launcherIntent).setup().get()
            idleAdvancingClockUntil("the fallback configuration") { activity.configuration != null }

            val configuration = activity.configuration!!
            assertTrue(ConfigurationUtils.isFallback(configuration))
            // The brand's own default country, not the device's.
            assertEquals(listOf("elnovan.gr", "GR"), listOf(configuration.brand, configuration.country))
            // Even with the fallback, the activity must reach its search page.
            assertTrue(activity.currentPage is SearchPage)
        } finally {
            BackendServer.start()
        }
    }

    @Test
    fun theCountryIsTheSettingsOneElseTheDevicesElseTheBrandsAndTheLanguageTheDevicesIfListedElseTheCountrys() {
        // Started here so that every load below is answered by the server.
        BackendServer.start()
        val context = TestSupport.app
        // The default Locale is saved so that the finally block can put it back for later tests.
        val locale = Locale.getDefault()
        try {
            // A listed country in the settings wins over the device's; the device language (fr) is
            // not listed, so the country's default language is used.
            Locale.setDefault(Locale.FRANCE)
            AppSettings(context).country = "DE"
            // Traced through the chain: DE comes from the setting; fr is not listed, so DE's
            // default language de is used; the currency is EUR.
            assertEquals(listOf("DE", "de", "EUR"), load(context))

            // No setting and an unlisted device country (IN): the brand's default country; the
            // device language (en) is listed.
            AppSettings(context).country = null
            // The setting was cleared to null, so the device locale is consulted again for the
            // country.
            Locale.setDefault(Locale("en", "IN"))
            // Traced: there is no setting and IN is not listed, so the country is the brand's
            // default GR; en is listed, so it is kept; the currency is EUR.
            assertEquals(listOf("GR", "en", "EUR"), load(context))

            // A listed device country.
            Locale.setDefault(Locale.UK)
            // With the setting still null, the UK locale gives GB, its language en, and GBP.
            assertEquals(listOf("GB", "en", "GBP"), load(context))
        } finally {
            Locale.setDefault(locale)
        }
    }

    /** Country, language and default currency of the configuration that the chain loads. */
    private fun load(context: Context): List<String?> {
        // result is written by the callback and read by the wait condition. It starts as null, so
        // the wait ends once the callback has run.
        var result: NetRequestResult<Configuration>? = null
        ConfigurationUtils.getConfiguration(context) { result = it }
        idleUntil("the configuration") { result != null }
        // The cast fails the test if the chain answered with anything other than a Success.
        val configuration = (result as Success<Configuration>).data
        return listOf(configuration.country, configuration.language, configuration.defaultCurrency)
    }
}
