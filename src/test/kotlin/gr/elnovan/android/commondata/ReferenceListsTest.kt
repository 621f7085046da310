/*
 * Robolectric tests of where the country, state and airline lists come from. Before each test, the
 * CountryManager and AirlineManager holders are reset by reflection, so every test builds its own
 * managers. The offline test stops BackendServer while the activity starts and checks that only
 * the raw lists are in use. It then broadcasts a connectivity change and waits for a non-fallback
 * configuration and the network country list. The online test only waits for the network airline
 * list.
 */
package gr.elnovan.android.commondata

import android.content.Intent
import android.net.ConnectivityManager
import gr.elnovan.android.SingletonHolder
import gr.elnovan.android.TestSupport
import gr.elnovan.android.TestSupport.idleUntil
import gr.elnovan.android.TestSupport.launch
import gr.elnovan.android.config.ConfigurationUtils
import gr.elnovan.android.flights.AirlineManager
import gr.elnovan.android.flights.FlightsActivity
import gr.elnovan.android.idleAdvancingClockUntil
import gr.elnovan.android.stubs.server.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Countries, states and airlines come from the raw resources, then from the network. The
 * stand-in's lists are newer than the raw ones: only they hold Malta (MT) and airBaltic (BT).
 */
@RunWith(RobolectricTestRunner::class)
class ReferenceListsTest {

    /**
     * A MAIN/LAUNCHER intent aimed at FlightsActivity; a new intent is built on every read.
     */
    private val launcherIntent
        get() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(TestSupport.app, FlightsActivity::class.java)

    /** The list managers are process-wide singletons: each test starts them afresh, as a new process would. */
    @Before
    fun forgetTheListManagers() {
        // Both holders are reset. A list filled from the network by an earlier test would
        // otherwise make the absence checks for MT and BT fail.
        forget(CountryManager, CountryManager::class.java)
        forget(AirlineManager, AirlineManager::class.java)
    }

    @Test
    fun offlineTheListsComeFromTheRawResourcesAndCountriesAreRefreshedOnceOnline() {
        BackendServer.stop()
        // The server is down only while the activity starts and settles on its fallback
        // configuration. The finally block restarts it even if that wait fails, because the second
        // half of the test needs it.
        val activity = try {
            Robolectric.buildActivity(FlightsActivity::class.java, launcherIntent).setup().get().also {
                // The value is not kept. The property is read while the server is still stopped.
                it.countryManager
                idleAdvancingClockUntil("the fallback configuration") { it.configuration != null }
            }
        } finally {
            BackendServer.start()
        }
        val countries = activity.countryManager!!
        assertEquals("Greece", countries.getCountryName("GR"))
        // MT and BT exist only in the network lists. Their absence shows that no network list has
        // been applied yet.
        assertNull(countries.getCountryByIso2("MT"))
        assertEquals("Aegean Airlines", activity.airlineManager.getAirlineById("A3")?.Name)
        assertNull(activity.airlineManager.getAirlineById("BT"))
        // States: from their raw resource, named through the string resources.
        val states = CountryStateSpinner(activity, null).apply { setup("CA"); setSelectedState("BC") }
        // The spinner is built with no attribute set and given country CA. Selecting BC must give
        // the code BC and the display name British Columbia.
        assertEquals("BC", states.selectedStateCode)
        assertEquals("British Columbia", states.selectedItem.toString())

        // Connectivity comes back: the configuration is loaded again, and with it the countries.
        TestSupport.app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // The server was restarted in the finally block before the broadcast. The configuration
        // reloads first and the countries follow it, so Malta is awaited only after that.
        idleUntil("the configuration from the stand-in, now ${activity.configuration}") { !ConfigurationUtils.isFallback(activity.configuration!!) }
        idleAdvancingClockUntil("Malta from the network") { countries.getCountryByIso2("MT") != null }
    }

    @Test
    fun onlineTheAirlinesAreRefreshedFromTheNetworkAsTheSearchPageStarts() {
        val activity = launch(FlightsActivity::class.java, launcherIntent)
        idleUntil("airBaltic from the network") { activity.airlineManager.getAirlineById("BT")?.Name == "airBaltic" }
    }

    /**
     * Resets a SingletonHolder to a fresh state. The type's one-argument constructor is made
     * accessible and wrapped as the holder's creator, and the cached instance is set to null, so
     * the next access builds a new manager. first() throws if the type declares no constructor
     * with one parameter.
     */
    private fun <T : Any> forget(holder: SingletonHolder<T, *>, type: Class<T>) {
        val constructor = type.declaredConstructors.first { it.parameterCount == 1 }.apply { isAccessible = true }
        val creator: (Any?) -> Any = { constructor.newInstance(it) }
        // The cached instance is cleared and the creator is replaced through private fields. Both
        // must be done before any code asks the holder for the manager again.
        SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(holder, null)
        SingletonHolder::class.java.getDeclaredField("creator").apply { isAccessible = true }.set(holder, creator)
    }
}
