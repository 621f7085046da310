/*
 * Robolectric tests of how the global currency is chosen. The first test works through the real
 * UI: it launches the flights activity, opens hotels and then settings from the drawer, and taps
 * the pound in the currency preference's dialog. It then waits until isGlobalCurrency reports GBP
 * and the still-open hotels WebView reloads with it. The second test writes AppSettings directly
 * and moves the flight result currencies, checking which currency wins at each step. Every check
 * waits on a condition because each change lands asynchronously.
 */
package gr.elnovan.android.common

import android.content.Intent
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import gr.elnovan.android.TestSupport
import gr.elnovan.android.TestSupport.idleUntil
import gr.elnovan.android.TestSupport.launch
import gr.elnovan.android.TestSupport.visibleViews
import gr.elnovan.android.flights.FlightsActivity
import gr.elnovan.android.hotels.HotelsActivity
import gr.elnovan.android.money.isGlobalCurrency
import gr.elnovan.android.openFromDrawer
import gr.elnovan.android.settings.AppSettings
import gr.elnovan.android.settings.SettingsActivity
import gr.elnovan.android.settings.SettingsFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The currency picked in the app's currency selector reaches the pages; which currencies a product takes. */
@RunWith(RobolectricTestRunner::class)
class CurrencySelectionTest {

    /**
     * A MAIN/LAUNCHER intent aimed at FlightsActivity, so the activity starts the way it would
     * from the launcher. A new intent is built on every read.
     */
    private val launcherIntent
        get() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(TestSupport.app, FlightsActivity::class.java)

    @Test
    fun theCurrencyPickedInTheSettingsReachesThePagesOfTheOpenActivities() {
        val flights = launch(FlightsActivity::class.java, launcherIntent)
        idleUntil("the configuration") { flights.configuration != null }
        val hotels = flights.openFromDrawer(R.id.hotelsItem) as HotelsActivity
        // The hotels page must have loaded once before settings opens. Otherwise the later
        // currency=GBP check could be met by the first load and not by a reload.
        idleUntil("the hotels page") { hotels.webView?.let { shadowOf(it).lastLoadedUrl } != null }
        val settings = hotels.openFromDrawer(R.id.settingsItem) as SettingsActivity

        // The user taps the currency setting and picks the pound from its list.
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.page_container) as SettingsFragment
        // The !! fails the test if the settings fragment has no preference with the
        // pref_user_currency key.
        val currency = fragment.findPreference<ListPreference>("pref_user_currency")!!
        // The preference's values are filled in after the screen opens. Clicking before GBP is
        // listed could open a dialog without the pound.
        idleUntil("the currency list") { currency.entryValues?.contains("GBP") == true }
        currency.performClick()
        idleUntil("the currency dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog rows show entries, not values, so the pound's display text is taken at the
        // index of its value GBP in entryValues.
        val pound = currency.entries[currency.entryValues.indexOf("GBP")].toString()
        // The row is found by that text among the dialog's visible TextViews.
        val row = dialog.window!!.decorView.visibleViews().filterIsInstance<TextView>().first { it.text.toString() == pound }
        val list: ListView = dialog.listView
        // Asking the ListView for the row's position and id lets the click go through the same
        // item-click path as a real tap.
        val position = list.getPositionForView(row)
        list.performItemClick(row, position, list.adapter.getItemId(position))

        // Both activities' pages are told: the global currency is the pound, and the hotels page
        // reloads in it.
        idleUntil("GBP as the global currency") { isGlobalCurrency("GBP") }
        // The hotels activity is still alive behind settings, so its WebView shows whether the new
        // currency reached an open activity and made it reload.
        idleUntil("the hotels page in GBP") { shadowOf(hotels.webView).lastLoadedUrl.contains("currency=GBP") }
    }

    @Test
    fun aProductTakesTheUsersCurrencyOnlyWhenEligibleAndAmongTheResultCurrencies() {
        // CHF may be chosen on the website but not for flights: the configuration's default is used.
        AppSettings(TestSupport.app).currency = "CHF"
        // CHF is stored before the launch, so the first currency the activity settles on already
        // reflects that setting.
        val flights = launch(FlightsActivity::class.java, launcherIntent)
        // Both conditions are awaited together. The global currency is only checked once the
        // configuration that provides the USD default is present.
        idleUntil("the configuration's USD") { flights.configuration != null && isGlobalCurrency("USD") }

        // A search priced only in euros limits the currencies to the euro.
        flights.setResultCurrenciesRates(mapOf("EUR" to 1_000_000L))
        // The map pairs each currency with a rate. With EUR as its only key, the euro is the one
        // currency the results allow. Only the key matters to this assertion.
        idleUntil("EUR as the only result currency") { isGlobalCurrency("EUR") }

        // Without result currencies, the user's flights-eligible currency wins.
        AppSettings(TestSupport.app).currency = "GBP"
        // GBP is stored before the reset. When the result currencies are cleared, the user's
        // setting is already GBP and is expected to win.
        flights.resetResultCurrencies()
        idleUntil("the user's GBP") { isGlobalCurrency("GBP") }
    }
}
