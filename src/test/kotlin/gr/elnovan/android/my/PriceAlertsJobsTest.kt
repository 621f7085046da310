/*
 * Drives the price alerts pages of the account area under Robolectric and checks both what the
 * list and form show and what the server then holds, read back through callMy. One test seeds an
 * active alert over the API, finds its row, pauses it and deletes it through the confirmation
 * dialog. The other builds an alert in the form, picking airports from the suggestions, and then
 * edits it. Every step waits with idleUntil for the screen or server to catch up. The server reads
 * use the signed-in session token, so the app and the checks see one account.
 */
package gr.elnovan.android.my

import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import com.google.gson.JsonParser
import gr.elnovan.android.TestSupport.idleUntil
import gr.elnovan.android.WorkerThreadFilter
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
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WorkerThreadFilter::class])
class PriceAlertsJobsTest {

    /**
     * Returns the account's alerts as JSON objects; callMy gives a pair whose first is the status
     * code (checked at 49) and whose second is the response body parsed here.
     */
    private fun serverAlerts(token: String) = JsonParser.parseString(callMy("GET", "flights_price_alerts", token).second).asJsonArray.map { it.asJsonObject }

    /** The price alerts from the drawer show each alert with its results; one is paused, then deleted after the confirmation. */
    @Test
    fun priceAlertsAreListedWithResultsPausedAndDeleted() {
        val token = sessionToken()
        // The random six-character suffix makes the title unique, so the row and the server record
        // can be found by title even when alerts from other runs remain.
        val title = "Athens to Thessaloniki " + UUID.randomUUID().toString().take(6)
        // Three weeks ahead keeps the specific departure date in the future.
        val departure = LocalDate.now().plusDays(21)
        // The alert is created straight through the API with active true, so the list starts with
        // it unpaused, as asserted at 57.
        assertEquals(200, callMy("POST", "flights_price_alerts", token, """{"title":"$title","dates_type":"Specific","departure_date":"$departure",
            "origin_airport_codes":["ATH"],"destination_airport_codes":["SKG"],"one_way":true,"direct":false,"email_interval":7,"active":true}""").first)

        val my = openMy(R.id.myPriceAlertsItem)
        my.signIn()
        val list = my.findViewById<ListView>(R.id.itemsList)
        // Finds the row of the list whose PriceAlert carries this title.
        val row = list.rowOf<PriceAlert>("the new alert") { it.title == title }
        // The results load after the row itself, so the container must be shown and hold at least
        // one child before the row counts as complete.
        idleUntil("its results") { row.findViewById<LinearLayout>(R.id.resultsContainer).let { it.isShown && it.childCount > 0 } }
        assertFalse(row.findViewById<View>(R.id.paused).isShown)

        // On an alert that is active, this toggle pauses it.
        row.findViewById<View>(R.id.pauseActivate).performClick()

        // The row is looked up again rather than reusing row, since the list can redraw and
        // recycle its row views after the change.
        idleUntil("the paused alert") { list.rowOf<PriceAlert>("the alert") { it.title == title }.findViewById<View>(R.id.paused).isShown }
        // The server must agree: the record with this title now has active false.
        assertTrue(serverAlerts(token).first { it.get("title").asString == title }.get("active").asBoolean.not())

        list.rowOf<PriceAlert>("the alert") { it.title == title }.findViewById<View>(R.id.delete).performClick()
        // The delete confirmation is a child fragment of the page, so its fragment manager is
        // searched.
        val page = my.currentPage as MyPriceAlertsPage
        // The dialog appears asynchronously; button1 is the dialog's positive button, which
        // confirms the delete.
        idleUntil("the confirmation") { page.childFragmentManager.findFragmentByTag(CONFIRM_DELETE_LIST_ITEM_DIALOG) != null }
        (page.childFragmentManager.findFragmentByTag(CONFIRM_DELETE_LIST_ITEM_DIALOG) as DialogFragment).requireDialog()
                .findViewById<Button>(android.R.id.button1).performClick()
        // Requiring a non-empty list stops an empty list during a reload from passing the none
        // check before the alerts are back.
        idleUntil("the list without the alert") { list.adapter.count > 0 && (0 until list.adapter.count).none { (list.adapter.getItem(it) as PriceAlert).title == title } }
        // The server no longer holds any alert with this title.
        assertTrue(serverAlerts(token).none { it.get("title").asString == title })
    }

    /**
     * Types into an airport field, as the keyboard does at the cursor, and taps the airport among the suggestions. A
     * Robolectric window never counts as visible, so the drop-down is opened here, and the tap goes where its list sends it.
     */
    private fun View.pickAirport(fieldId: Int, typed: String, code: String) {
        val field = findViewById<MultiAirportAutoCompleteView>(fieldId)
        field.requestFocus()
        // Inserting at the cursor instead of setting the text keeps airports picked earlier, so
        // the second pick at 100 adds SKG after ATH.
        field.text.insert(field.selectionStart, typed)
        // Suggestions arrive asynchronously; waits until the adapter holds the wanted airport
        // code.
        idleUntil("suggestions for $typed") { (0 until field.adapter.count).any { (field.adapter.getItem(it) as Airport).Code == code } }
        field.showDropDown()
        // The adapter position of that airport, used both as position and as id below.
        val position = (0 until field.adapter.count).first { (field.adapter.getItem(it) as Airport).Code == code }
        // Calls AutoCompleteTextView's performCompletion through reflection with the row view
        // built by the adapter, as a tap on that suggestion would.
        ReflectionHelpers.callInstanceMethod<Unit>(AutoCompleteTextView::class.java, field, "performCompletion",
                ClassParameter.from(View::class.java, field.adapter.getView(position, null, field.parent as ViewGroup)),
                ClassParameter.from(Int::class.javaPrimitiveType, position), ClassParameter.from(Long::class.javaPrimitiveType, position.toLong()))
    }

    /** "add price alert" opens the form; filled in and submitted it creates the alert, and edited it is updated. */
    @Test
    fun aPriceAlertIsCreatedThenEdited() {
        val my = openMy(R.id.myPriceAlertsItem)
        my.signIn()
        // The add menu item opens the empty alert form.
        shadowOf(my).clickMenuItem(R.id.add_price_alert)
        idleUntil("the price alert form") { my.currentPage is PriceAlertDetails && my.findViewById<View>(R.id.submitButton) != null }
        // The same form view is kept for the edit at 114, since after submitting the page stays on
        // the form.
        val form = my.currentPage!!.requireView()
        val title = "Flexible Athens " + UUID.randomUUID().toString().take(6)
        form.findViewById<EditText>(R.id.title).setText(title)
        // Two origins are picked in order, and the server keeps that order: ATH then SKG, asserted
        // at 109.
        form.pickAirport(R.id.origins, "Ath", "ATH")
        form.pickAirport(R.id.origins, "Thes", "SKG")
        form.pickAirport(R.id.destinations, "Lon", "LON")
        // The flexible entry of the spinner is stored as dates_type "Flexible", asserted at 111.
        form.findViewById<Spinner>(R.id.dateTypes).setSelection(DATE_TYPE_FLEXIBLE_INDEX)
        form.findViewById<EditText>(R.id.maxPrice).setText("250")
        form.findViewById<Button>(R.id.submitButton).performClick()

        // Submitting starts a request; once none is pending the create has been answered.
        idleUntil("the alert created") { !my.currentPage!!.isRequestPending() }
        // The token of the session signed in at 93, used to read that account's alerts.
        val token = sessionToken()
        val created = serverAlerts(token).first { it.get("title").asString == title }
        assertEquals(listOf("ATH", "SKG"), created.getAsJsonArray("origin_airport_codes").map { it.asString })
        assertEquals(listOf("LON"), created.getAsJsonArray("destination_airport_codes").map { it.asString })
        assertEquals("Flexible", created.get("dates_type").asString)
        // No interval was picked, so 7 is the value the form sent by default.
        assertEquals(7, created.get("email_interval").asInt)

        form.findViewById<EditText>(R.id.title).setText("$title edited")
        // The daily option sets email_interval to 1, asserted at 119.
        form.findViewById<RadioButton>(R.id.priceAlertDaily).performClick()
        form.findViewById<Button>(R.id.submitButton).performClick()
        // The edit reaches the server asynchronously, so the server is polled for the new title.
        idleUntil("the alert updated") { serverAlerts(token).any { it.get("title").asString == "$title edited" } }
        // Looking the record up by the created id shows the edit updated that alert and did not
        // add a new one.
        val edited = serverAlerts(token).first { it.get("id").asString == created.get("id").asString }
        assertEquals(1, edited.get("email_interval").asInt)
        // Removes the alert so runs do not pile up records.
        callMy("DELETE", "flights_price_alerts/${created.get("id").asString}", token)
    }
}
