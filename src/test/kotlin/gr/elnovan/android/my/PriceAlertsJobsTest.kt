package gr.elnovan.android.my

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import com.google.gson.JsonParser
import gr.elnovan.android.TestSupport.idleUntil
import gr.elnovan.android.TestSupport.screenTexts
import gr.elnovan.android.commondata.Airport
import gr.elnovan.android.my.MySupport.callMy
import gr.elnovan.android.my.MySupport.openMy
import gr.elnovan.android.my.MySupport.rowOf
import gr.elnovan.android.my.MySupport.sessionToken
import gr.elnovan.android.my.MySupport.signIn
import gr.elnovan.android.widget.MultiAirportAutoCompleteView
import java.time.LocalDate
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PriceAlertsJobsTest {

    private fun serverAlerts(token: String) = JsonParser.parseString(callMy("GET", "flights_price_alerts", token).second).asJsonArray.map { it.asJsonObject }

    /** J22: the price alerts from the drawer show each alert with its results; one is paused, then deleted after the confirmation. */
    @Test
    fun priceAlertsAreListedWithResultsPausedAndDeleted() {
        val token = sessionToken()
        val title = "Athens to Thessaloniki " + UUID.randomUUID().toString().take(6)
        val departure = LocalDate.now().plusDays(21)
        assertEquals(200, callMy("POST", "flights_price_alerts", token, """{"title":"$title","dates_type":"Specific","departure_date":"$departure",
            "origin_airport_codes":["ATH"],"destination_airport_codes":["SKG"],"one_way":true,"direct":false,"email_interval":7,"active":true}""").first)

        val my = openMy(R.id.myPriceAlertsItem)
        my.signIn()
        val list = my.findViewById<ListView>(R.id.itemsList)
        val row = list.rowOf<PriceAlert>("the new alert") { it.title == title }
        idleUntil("its results") { row.findViewById<LinearLayout>(R.id.resultsContainer).let { it.isShown && it.childCount > 0 } }
        assertFalse(row.findViewById<View>(R.id.paused).isShown)

        row.findViewById<View>(R.id.pauseActivate).performClick()

        idleUntil("the paused alert") { list.rowOf<PriceAlert>("the alert") { it.title == title }.findViewById<View>(R.id.paused).isShown }
        assertTrue(serverAlerts(token).first { it.get("title").asString == title }.get("active").asBoolean.not())

        list.rowOf<PriceAlert>("the alert") { it.title == title }.findViewById<View>(R.id.delete).performClick()
        val page = my.currentPage as MyPriceAlertsPage
        idleUntil("the confirmation") { page.childFragmentManager.findFragmentByTag(CONFIRM_DELETE_LIST_ITEM_DIALOG) != null }
        (page.childFragmentManager.findFragmentByTag(CONFIRM_DELETE_LIST_ITEM_DIALOG) as DialogFragment).requireDialog()
                .findViewById<Button>(android.R.id.button1).performClick()
        idleUntil("the list without the alert") { list.adapter.count > 0 && (0 until list.adapter.count).none { (list.adapter.getItem(it) as PriceAlert).title == title } }
        assertTrue(serverAlerts(token).none { it.get("title").asString == title })
    }

}
