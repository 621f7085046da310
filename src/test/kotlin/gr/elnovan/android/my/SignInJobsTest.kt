/*
 * Follows sign-in, an unverified account and a session refused by the server, checking the
 * activity state and what AppAccountSettings stores. Sign-in goes through MySupport's signIn or
 * signInOnPage. The stored token is then tried against the server with callMy: 200 while the
 * session lives, 401 once it has ended.
 */
package gr.elnovan.android.my

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import gr.elnovan.android.TestSupport.app
import gr.elnovan.android.TestSupport.idleUntil
import gr.elnovan.android.TestSupport.screenTexts
import gr.elnovan.android.my.MySupport.ANNA
import gr.elnovan.android.my.MySupport.callMy
import gr.elnovan.android.idleAdvancingClockUntil
import gr.elnovan.android.my.MySupport.openMy
import gr.elnovan.android.my.MySupport.signIn
import gr.elnovan.android.my.MySupport.signInOnPage
import gr.elnovan.android.settings.AppAccountSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInJobsTest {

    /** My reservations from the drawer asks to sign in; the bounce page's token signs in, greets and opens the reservations. */
    @Test
    fun signingInOnTheSignInPageOpensTheReservations() {
        val my = openMy(R.id.myReservationsItem)
        assertFalse(my.isUserSignedIn())
        my.signIn()

        assertTrue(my.currentPage is FlightReservationResultsPage)
        assertTrue(my.isUserSignedIn())
        val settings = AppAccountSettings(app)
        // ANNA's account is user 1001 on the server.
        assertEquals("1001", settings.userId)
        assertEquals(ANNA, settings.user?.email)
        // The stored token opens the user's own record on the server.
        assertEquals(200, callMy("GET", "people/1001", settings.userAuthorizationToken).first)
        idleUntil("the welcome") { my.screenTexts.any { it.contains("Anna") } }
    }

    /** An unverified account stays on the verify notice; its Cancel signs out and ends the session on the server. */
    @Test
    fun anUnverifiedAccountIsAskedToVerifyAndCancelSignsOut() {
        val my = openMy(R.id.myTravelBuddiesItem)
        // This account is user 1002 and is not verified.
        my.signInOnPage("mark@example.com", "secret42")
        idleUntil("the verify notice") { my.findViewById<View>(R.id.needToVerifyAccount)?.isShown == true }
        val settings = AppAccountSettings(app)
        // A token is stored and accepted by the server even though the app does not count the user
        // as signed in.
        val token = settings.userAuthorizationToken
        assertEquals(200, callMy("GET", "people/1002", token).first)
        assertFalse(my.isUserSignedIn())

        my.findViewById<Button>(R.id.cancelButton).performClick()
        // Cancel ends the session on the server asynchronously, so the token is polled until it is
        // refused with 401.
        idleUntil("the session ended") { callMy("GET", "people/1002", token).first == 401 }
        // Signing out also clears the stored user id, token and user.
        assertNull(settings.userId)
        assertNull(settings.userAuthorizationToken)
        assertNull(settings.user)
        assertTrue(my.currentPage is SignInPage)
    }

    /** A session ended on the server makes the next request fail with 401: "change account" signs out and shows the sign-in page. */
    @Test
    fun aRequestRefusedWith401OffersToChangeAccountWhichSignsOut() {
        val my = openMy(R.id.myPriceAlertsItem)
        my.signIn()
        val token = AppAccountSettings(app).userAuthorizationToken
        // Ends the session on the server behind the app's back, so the token the app still holds
        // is refused from now on.
        assertEquals(200, callMy("DELETE", "sessions", token).first)

        val page = my.currentPage as MyPriceAlertsPage
        // Refreshing sends a request with the dead token.
        shadowOf(my).clickMenuItem(R.id.refresh)
        // The request is tried three times, 2.5 s apart, before the failure is handed on.
        idleAdvancingClockUntil("the change-account dialog") { page.childFragmentManager.findFragmentByTag("changeAccountDialog") != null }
        val dialog = (page.childFragmentManager.findFragmentByTag("changeAccountDialog") as DialogFragment).requireDialog()
        // The dialog names the signed-in account's e-mail.
        assertTrue(dialog.findViewById<TextView>(android.R.id.message).text.contains(ANNA))
        // The positive button is "change account".
        dialog.findViewById<Button>(android.R.id.button1).performClick()

        idleUntil("the sign-in page") { my.currentPage is SignInPage }
        assertFalse(my.isUserSignedIn())
        assertNull(AppAccountSettings(app).userAuthorizationToken)
    }
}
