/*
 * Checks push notifications: a message for a reservation becomes a notification that opens it, and
 * the device registration follows sign-in and sign-out. MyService.devices holds the registrations
 * by push token, so the registration checks read it after signing in and after MyUtils.signOut.
 */
package gr.elnovan.android.notifications

import android.app.NotificationManager
import android.content.Context
import android.widget.TextView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import gr.elnovan.android.TestSupport.app
import gr.elnovan.android.TestSupport.idleUntil
import gr.elnovan.android.TestSupport.launch
import gr.elnovan.android.my.FlightReservationDetailsPage
import gr.elnovan.android.my.MySupport.ANNA
import gr.elnovan.android.my.MySupport.book
import gr.elnovan.android.my.MySupport.openMy
import gr.elnovan.android.my.MySupport.signIn
import gr.elnovan.android.my.MyReservationsActivity
import gr.elnovan.android.my.MyUtils
import gr.elnovan.android.stubs.server.MyService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsJobsTest {

    /** A push message for a reservation posts its notification on the flights channel; its tap opens that reservation. */
    @Test
    fun aPushMessagePostsItsNotificationWhoseTapOpensTheReservation() {
        val booking = book(ANNA, "Danae")
        val id = booking.get("ItineraryId").asString
        // The service is built and created by Robolectric and then handed a message directly, as
        // Firebase messaging would.
        val service = Robolectric.buildService(NotificationsListenerService::class.java).create().get()
        // The data carries the reservation id; the notification's click action is the
        // VIEW_MY_RESERVATIONS action.
        service.onMessageReceived(RemoteMessage(
                data = mapOf("flight_reservation_id" to id),
                notification = RemoteMessage.Notification("Tickets issued", "Your tickets are ready", "info", "#1565C0",
                        "gr.elnovan.action.VIEW_MY_RESERVATIONS")))

        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The notification is posted under the itinerary id as its number; toInt throws if that id
        // is not numeric.
        val notification = shadowOf(manager).getNotification(id.toInt())!!
        assertEquals(CHANNEL_FLIGHTS, notification.channelId)
        // The flights channel is named from the string resource flights.
        assertEquals(app.getString(gr.elnovan.android.R.string.flights), manager.getNotificationChannel(CHANNEL_FLIGHTS).name)
        assertEquals("Tickets issued", shadowOf(notification).contentTitle)

        // savedIntent is the intent wrapped in the notification's PendingIntent.
        val tapped = shadowOf(notification.contentIntent).savedIntent
        val target = app.packageManager.resolveActivity(tapped, 0)!!.activityInfo
        assertEquals(MyReservationsActivity::class.java.name, target.name)
        val my = launch(MyReservationsActivity::class.java, tapped.setClassName(target.packageName, target.name))
        my.signIn()
        // The tapped intent leads straight to the reservation's details once signed in.
        assertTrue(my.currentPage is FlightReservationDetailsPage)
        idleUntil("the reservation") { my.findViewById<TextView>(gr.elnovan.android.my.R.id.reservationCode)?.text == booking.get("RecordLocator").asString }
    }

    /** Signing in registers the device with the push token; signing out unregisters it. */
    @Test
    fun theDeviceIsRegisteredAfterSignInAndUnregisteredAtSignOut() {
        // The device's push token is the key of its registration.
        val token = FirebaseInstanceId.getInstance().token!!
        val my = openMy(gr.elnovan.android.my.R.id.myReservationsItem)
        my.signIn()
        // Registration is asynchronous; it is done once the record carries ANNA's person id 1001.
        idleUntil("the registration") { MyService.devices[token]?.get("person_id")?.asString == "1001" }
        val device = MyService.devices[token]!!
        assertEquals("Android", device.get("platform").asString)
        // A new registration blocks no notification types.
        assertEquals(0, device.getAsJsonArray("blockedTypes").size())

        MyUtils.signOut(my)
        // Signing out removes the registration for this token.
        idleUntil("the unregistration") { MyService.devices[token] == null }
        assertTrue(!my.isUserSignedIn())
    }
}
