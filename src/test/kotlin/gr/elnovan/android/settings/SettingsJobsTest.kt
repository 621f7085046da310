package gr.elnovan.android.settings

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import com.google.firebase.iid.FirebaseInstanceId
import gr.elnovan.android.TestSupport.idleUntil
import gr.elnovan.android.idleAdvancingClockUntil
import gr.elnovan.android.my.MySupport.openMy
import gr.elnovan.android.my.MySupport.signIn
import gr.elnovan.android.stubs.server.MyService
import gr.elnovan.android.TestSupport.launch
import gr.elnovan.android.TestSupport.app
import gr.elnovan.android.flights.PassengerForm
import org.robolectric.Robolectric
import gr.elnovan.android.config.SupportedCurrency
import gr.elnovan.android.flights.FlightsActivity
import gr.elnovan.android.money.globalCurrency
import gr.elnovan.android.openFromDrawer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.lang.ref.WeakReference
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {

    /** Clicks the list preference and picks the entry showing this text in its dialog, as the user does. */
    private fun SettingsActivity.pick(key: String, entry: String): ListPreference {
        val fragment = supportFragmentManager.findFragmentById(R.id.page_container) as PreferenceFragmentCompat
        val preference = fragment.findPreference<ListPreference>(key)!!
        idleUntil("the entries of $key") { preference.entries?.contains(entry) == true }
        preference.performClick()
        idleUntil("the $key dialog") { fragment.parentFragmentManager.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") != null }
        val dialog = (fragment.parentFragmentManager.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") as DialogFragment).requireDialog() as AlertDialog
        val position = preference.entries.indexOf(entry)
        dialog.listView.performItemClick(dialog.listView.adapter.getView(position, null, dialog.listView), position, position.toLong())
        idleUntil("the dialog to close") { !dialog.isShowing }
        return preference
    }

    /** The country and currency picked in the settings reach the pages: a new configuration and the global currency. */
    @Test
    fun countryAndCurrencyPickedInTheSettingsReachThePages() {
        val flights = launch(FlightsActivity::class.java)
        idleUntil("the configuration") { flights.configuration != null }
        val settings = flights.openFromDrawer(R.id.settingsItem) as SettingsActivity

        val country = settings.pick(PREF_USER_COUNTRY, "Germany")
        assertEquals("Germany", country.summary)
        val currency = settings.pick(PREF_USER_CURRENCY, SupportedCurrency("GBP").getName(settings))
        assertEquals("GBP", currency.value)

        idleUntil("the German configuration") { flights.configuration?.country == "DE" }
        assertEquals("FRA", flights.configuration!!.defaultOriginAirport)
        idleUntil("the pound") { globalCurrency.currencyCode == "GBP" }
    }

    /** A notification type switched off on the notifications screen is sent to the device registration as blocked. */
    @Test
    fun aNotificationTypeSwitchedOffIsSentAsBlocked() {
        val token = FirebaseInstanceId.getInstance().token!!
        val my = openMy(gr.elnovan.android.my.R.id.myReservationsItem)
        my.signIn()
        idleUntil("the registration") { MyService.devices[token]?.get("person_id")?.asString == "1001" }
        val settings = my.openFromDrawer(R.id.settingsItem) as SettingsActivity
        // The notification types entry of the settings opens their screen.
        (settings.supportFragmentManager.findFragmentById(R.id.page_container) as SettingsFragment)
                .findPreference<Preference>("pref_user_notification_types")!!.performClick()
        idleUntil("the notifications screen") { settings.supportFragmentManager.findFragmentById(R.id.page_container) is NotificationSettingsFragment }
        val screen = settings.supportFragmentManager.findFragmentById(R.id.page_container) as NotificationSettingsFragment
        val ticketsIssued = screen.findPreference<SwitchPreferenceCompat>("pref_user_notification_type_allFlightTicketsIssued_1001")!!
        assertTrue(ticketsIssued.isChecked)
        ticketsIssued.performClick()

        idleAdvancingClockUntil("the blocked type") {
            MyService.devices[token]?.getAsJsonArray("blockedTypes")?.map { it.asString } == listOf("allFlightTicketsIssued")
        }
    }

    /** A prefill value stored false is read back false, though an older key of the same value holds true. */
    @Test
    fun aPrefillSetToFalseIsNotReadFromAnOlderKey() {
        LegacyAppSettings(app).setBoolean("newsletter", true)
        val prefill = PassengerForm.Prefill.adult(app, 0)
        prefill.setBoolean("newsletter", false)
        assertFalse(prefill.getBoolean("newsletter"))
    }

    /** A settings screen opened and closed again; only a weak reference to its page is kept. */
    private fun openAndCloseSettings(): WeakReference<Fragment> {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val page = WeakReference(controller.get().supportFragmentManager.findFragmentById(R.id.page_container)!!)
        controller.pause().stop().destroy()
        return page
    }

    /** A settings screen that was closed is let go: the country list holds on to the open screens alone. */
    @Test
    fun aClosedSettingsScreenIsLetGo() {
        val flights = launch(FlightsActivity::class.java)
        idleUntil("the configuration") { flights.configuration != null }
        val closed = openAndCloseSettings()
        idleAdvancingClockUntil("the closed screen collected") { System.gc(); closed.get() == null }
    }
}
