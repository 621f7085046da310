/*
 * Runs the account pages against the account service. A session token is taken first, a page is
 * opened from the drawer and signed in through MySupport, and the form is driven like a user. The
 * result is then read back from the service with callMy. person and buddies fetch the account
 * record and the travel buddies, parsing the body from the second value of the pair callMy
 * returns. Waits poll until a request ends or the server shows the change. The password test puts
 * the old password back afterwards, so the sign-in helpers keep working.
 */
package gr.elnovan.android.my

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import gr.elnovan.android.TestSupport.app
import gr.elnovan.android.TestSupport.idleUntil
import gr.elnovan.android.forms.ContactInfoForm
import gr.elnovan.android.my.MySupport.ANNA
import gr.elnovan.android.my.MySupport.ANNA_PASSWORD
import gr.elnovan.android.my.MySupport.callMy
import gr.elnovan.android.idleAdvancingClockUntil
import gr.elnovan.android.my.MySupport.openMy
import gr.elnovan.android.my.MySupport.postSignInForm
import gr.elnovan.android.my.MySupport.rowOf
import gr.elnovan.android.my.MySupport.sessionToken
import gr.elnovan.android.my.MySupport.signIn
import gr.elnovan.android.widget.CheckedTextViewsCheckBox
import gr.elnovan.android.widget.ErrorPopup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The account pages from the drawer: travel buddies, contact information, password, privacy, and the upload of saved booking data. */
@RunWith(RobolectricTestRunner::class)
class AccountPagesJobsTest {

    /**
     * Fetches account 1001 with the token and parses its JSON body as an object.
     */
    private fun person(token: String): JsonObject = JsonParser.parseString(callMy("GET", "people/1001", token).second).asJsonObject

    /**
     * Fetches the travel buddies the same way, parsed as an array of objects.
     */
    private fun buddies(token: String) = JsonParser.parseString(callMy("GET", "travel_buddies", token).second).asJsonArray.map { it.asJsonObject }

    /** A travel buddy added from the menu, edited from its row, and deleted after the confirmation. */
    @Test
    fun aTravelBuddyIsAddedEditedAndDeleted() {
        val token = sessionToken()
        val my = openMy(R.id.myTravelBuddiesItem)
        my.signIn()
        // A lambda, so the list view is looked up again each time the page changes.
        val list = { my.findViewById<ListView>(R.id.itemsList) }
        // A buddy already saved on the server must be listed before any change.
        list().rowOf<TravelBuddy>("the saved buddies") { it.firstName == "Nikos" }

        shadowOf(my).clickMenuItem(R.id.add_travel_buddy)
        idleUntil("the new buddy form") { my.currentPage is TravelBuddyDetails }
        my.findViewById<RadioButton>(R.id.male).performClick()
        my.findViewById<EditText>(R.id.lastName).setText("GEORGIOU")
        my.findViewById<EditText>(R.id.firstName).setText("KOSTAS")
        my.findViewById<Button>(R.id.submitButton).performClick()
        // Waits for the page's request to end, then checks the server rather than the screen.
        idleUntil("the buddy created") { !my.currentPage!!.isRequestPending() }
        assertTrue(buddies(token).any { it.get("first_name")?.asString == "KOSTAS" })

        my.onBackPressed()
        // The refresh menu item reloads the list so the new buddy shows.
        shadowOf(my).clickMenuItem(R.id.refresh)
        list().rowOf<TravelBuddy>("the new buddy listed") { it.firstName == "KOSTAS" }.findViewById<View>(R.id.showDetails).performClick()
        // Checks both that the details page is current and that its name field holds this buddy.
        idleUntil("its details") { my.currentPage is TravelBuddyDetails && my.findViewById<EditText>(R.id.firstName).text.toString() == "KOSTAS" }
        my.findViewById<EditText>(R.id.firstName).setText("KONSTANTINOS")
        my.findViewById<Button>(R.id.submitButton).performClick()
        idleUntil("the buddy updated") { !my.currentPage!!.isRequestPending() }
        assertTrue(buddies(token).any { it.get("first_name")?.asString == "KONSTANTINOS" })

        my.onBackPressed()
        list().rowOf<TravelBuddy>("the edited buddy listed") { it.firstName == "KONSTANTINOS" }.findViewById<View>(R.id.delete).performClick()
        val page = my.currentPage as MyTravelBuddiesPage
        // The delete tap first shows a confirmation dialog under this tag; nothing is deleted
        // until it is confirmed.
        idleUntil("the confirmation") { page.childFragmentManager.findFragmentByTag(CONFIRM_DELETE_LIST_ITEM_DIALOG) != null }
        (page.childFragmentManager.findFragmentByTag(CONFIRM_DELETE_LIST_ITEM_DIALOG) as DialogFragment).requireDialog()
                .findViewById<Button>(android.R.id.button1).performClick()
        // Polls the server until no buddy with the last name set above is left.
        idleUntil("the buddy deleted") { buddies(token).none { it.get("last_name")?.asString == "GEORGIOU" } }
    }

    /** The contact information filled from the account, a middle name added and saved. */
    @Test
    fun editedContactInformationIsSaved() {
        val token = sessionToken()
        val my = openMy(R.id.myContactInfoItem)
        my.signIn()
        // Waits until the form holds the account's first name, which shows it was filled from the
        // server.
        idleUntil("the form filled from the account") { my.findViewById<EditText>(R.id.firstName)?.text.toString() == "Anna" }
        my.findViewById<EditText>(R.id.middleName).setText("Maria")
        my.findViewById<Button>(R.id.submitButton).performClick()
        // Polls the server until the middle name is stored, then checks that the first name came
        // through unchanged.
        idleUntil("the user saved") { person(token).get("middle_name")?.asString == "Maria" }
        assertEquals("Anna", person(token).get("first_name").asString)
    }

    /** Two different passwords are refused on the form; the same new one twice is set on the account. */
    @Test
    fun thePasswordIsChangedAndAMismatchIsRefused() {
        val token = sessionToken()
        val my = openMy(R.id.myChangePasswordItem)
        my.signIn()
        val confirm = my.findViewById<EditText>(R.id.confirmNewPassword)
        my.findViewById<EditText>(R.id.newPassword).setText("voyage2027")
        confirm.setText("voyage2072")
        my.findViewById<Button>(R.id.changePassword).performClick()
        // The mismatch is checked without waiting, because the error popup shows on the click
        // itself.
        assertEquals(my.getString(R.string.passwords_do_not_match), (shadowOf(app).latestPopupWindow as ErrorPopup).getText().toString())

        confirm.setText("voyage2027")
        my.findViewById<Button>(R.id.changePassword).performClick()
        try {
            // Polls until a sign-in with the new password succeeds; a sign-in with the old one
            // must then fail.
            idleUntil("the new password in force") { postSignInForm(ANNA, "voyage2027") != null }
            assertNull(postSignInForm(ANNA, ANNA_PASSWORD))
        } finally {
            // Puts the old password back with the token even if an assertion fails, so later
            // sign-ins with ANNA_PASSWORD still work.
            callMy("PUT", "people/1001/password", token, """{"password":"$ANNA_PASSWORD"}""")
        }
    }

    /** The consents read from the consent service; one switched off is stored once the delay has passed. */
    @Test
    fun consentsAreReadAndAChangeIsStored() {
        val token = sessionToken()
        // Reads the newsletter record's status from the consents service; null if there is no such
        // record.
        fun newsletter(): Boolean? =
            JsonParser.parseString(callMy("GET", "records?user_id=$ANNA", token, service = "consents").second).asJsonObject.getAsJsonArray("records")
                    .map { it.asJsonObject }.firstOrNull { it.get("type").asString == "newsletter" }?.get("status")?.asBoolean
        val my = openMy(R.id.myPrivacyItem)
        my.signIn()
        val box = my.findViewById<CheckedTextViewsCheckBox>(R.id.newsletters)
        idleUntil("the consents shown") { my.findViewById<View>(R.id.consents).isShown }
        // The box starts in the state the service holds.
        assertEquals(newsletter(), box.isChecked)

        val before = box.isChecked
        box.performClick()
        // The clock is advanced while polling, as the change is stored only after a delay.
        idleAdvancingClockUntil("the change stored") { newsletter() == !before }
        box.performClick()
        // Switching back restores the account's original consent.
        idleAdvancingClockUntil("the change back stored") { newsletter() == before }
    }

    /** The contact details saved by a booking are merged into the account on the next start of an account page. */
    @Test
    fun savedBookingContactDetailsAreUploadedAfterSigningIn() {
        val token = sessionToken()
        // Stores the contact details a booking form would keep, as though a booking had been made
        // on this device.
        ContactInfoForm.Prefill(app).run {
            setEmail(TextView(app).apply { text = ANNA })
            setMobile(TextView(app).apply { text = "+30 6977 123456" })
        }
        val my = openMy(R.id.myReservationsItem)
        my.signIn()
        // Starting a second account page, the contact information one, is what sets off the
        // upload.
        Robolectric.buildActivity(MyContactInfoActivity::class.java).setup()
        // Polls with the clock advancing until the saved mobile number appears among the account's
        // phones.
        idleAdvancingClockUntil("the phone uploaded") { person(token).getAsJsonArray("phones").any { it.asJsonObject.get("phone").asString == "+30 6977 123456" } }
        // The phone the account already had is still there, so the upload adds to the list rather
        // than replacing it.
        assertNotNull(person(token).getAsJsonArray("phones").firstOrNull { it.asJsonObject.get("phone").asString == "+30 690 000 0001" })
        // The user is still signed in after the upload.
        assertTrue(my.isUserSignedIn())
    }
}
