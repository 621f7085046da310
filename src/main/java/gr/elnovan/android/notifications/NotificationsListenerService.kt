/*
 * Receives push messages and token refreshes from Firebase Cloud Messaging and turns notification
 * payloads into system notifications. Each message with a notification part is reported to
 * analytics and is then shown only if its click action has an entry in the request-code map, which
 * onCreate fills. The message data is copied into the launch intent as extras. The flight
 * reservation id in the data sets both the notification id and the pending intent request code, so
 * each reservation gets its own notification slot.
 */
package gr.elnovan.android.notifications

import android.app.PendingIntent
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import gr.elnovan.android.LifecycleBroadcastManager
import gr.elnovan.android.extensions.text.toDrawableResourceId
import gr.elnovan.android.ga.GATracker
import gr.elnovan.android.logger.Log
import gr.elnovan.android.my.flightReservationId
import gr.elnovan.android.my.MyUtils

/**
 * Used both as the intent action that the notification opens and as the key in the request-code
 * map.
 */
private const val VIEW_MY_RESERVATIONS = "gr.elnovan.action.VIEW_MY_RESERVATIONS"

internal val TAG = NotificationsListenerService::class.java.simpleName

class NotificationsListenerService : FirebaseMessagingService() {

    /**
     * Maps a click action to the base request code for its pending intents; actions missing from
     * it are never shown.
     */
    private val mRequestCodes = mutableMapOf<String, Int>()

    override fun onCreate() {
        super.onCreate()

        // This is the only action registered, so notifications with any other click action are
        // tracked but not displayed.
        mRequestCodes[VIEW_MY_RESERVATIONS] = 0

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        LifecycleBroadcastManager.unregisterAllReceivers(this)
    }

    override fun onNewToken(refreshedToken: String?) {
        Log.d(TAG, "Refreshed token")

        // The token value itself is not used; a non-null token only triggers an analytics event
        // and a subscription update.
        refreshedToken?.let {
            GATracker.trackNotification("token refresh", null)
            MyUtils.updateNotificationsSubscription(this, true)
        }
    }

    override fun onMessageReceived(message: RemoteMessage?) {
        super.onMessageReceived(message)

        // Data-only messages have no notification part and are ignored here.
        message?.notification?.let {
            val data = message.data
            trackNotification(it, data)
            handleNotificationInForeground(data, it)
        }
    }

    private fun trackNotification(notification: RemoteMessage.Notification, data: Map<String, String>?) {

        val clickAction = notification.clickAction
        val reservationId = data?.flightReservationId
        GATracker.trackNotification(clickAction, reservationId)
    }

    private fun handleNotificationInForeground(data: Map<String, String>, notification: RemoteMessage.Notification) {
        if (notification.clickAction != null) {
            showNotification(data, notification)
        }
    }

    private fun showNotification(data: Map<String, String>, notification: RemoteMessage.Notification) {

        notification.clickAction?.let {
            // Unknown click actions return silently without posting anything.
            val requestCode = mRequestCodes[it] ?: return

            val intent = Intent(it)
            data.entries.forEach { entry -> intent.putExtra(entry.key, entry.value) }

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // Adding the reservation-based id gives each reservation a distinct request code, so
            // its pending intent does not match and replace another reservation's intent with the
            // same action; with base code 0, reservation "1234" yields request code 1234.
            val pendingIntent =
                PendingIntent.getActivity(this, requestCode + getNotificationId(data), intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)

            val title = notification.title
            val body = notification.body
            val iconDrawableResId = notification.icon.toDrawableResourceId()
            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val colorArgb = getColorArgb(notification)

            val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_FLIGHTS)
                .setSmallIcon(iconDrawableResId)
                .setContentTitle(title)
                .setContentText(body)
                .setSound(defaultSoundUri)
                .setAutoCancel(true)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setColor(colorArgb)
                .setContentIntent(pendingIntent)

            // The same reservation id gives the same id, so a newer notification for that
            // reservation replaces the older one.
            val notificationId = getNotificationId(data)

            NotificationManagerCompat.from(this).notify(
                notificationId, notificationBuilder.build()
            )
        }
    }

    /**
     * A numeric reservation id is used as is. A non-numeric one falls back to its hash code, and a
     * missing one makes parseInt throw and gives 0.
     */
    private fun getNotificationId(data: Map<String, String>): Int {

        val reservationId = data.flightReservationId
        return try {
            Integer.parseInt(reservationId)
        } catch (ex: Exception) {
            reservationId?.hashCode() ?: 0
        }
    }

    /**
     * A missing or unparsable color leaves the result at 0.
     */
    private fun getColorArgb(notification: RemoteMessage.Notification): Int {
        var colorArgb = 0

        try {
            colorArgb = Color.parseColor(notification.color)
        } catch (ex: Exception) {
        }

        return colorArgb
    }
}
