/*
 * Registers the notification channel that flight notifications are posted to. It creates one
 * channel with default importance, named from a string resource. Channels need API 26, so callers
 * check the SDK version before calling it.
 */
package gr.elnovan.android.notifications

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import gr.elnovan.android.R

const val CHANNEL_FLIGHTS = "NOTIFICATION_CHANNEL_FLIGHTS"

@TargetApi(Build.VERSION_CODES.O)
fun Context.createNotificationChannels() {

    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val name = getString(R.string.flights)
    val importance = NotificationManager.IMPORTANCE_DEFAULT
    val channel = NotificationChannel(CHANNEL_FLIGHTS, name, importance)

    notificationManager.createNotificationChannel(channel)
}
