// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain Service whose callbacks do nothing; no messages arrive.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(message: RemoteMessage?) {}

    open fun onNewToken(refreshedToken: String?) {}
}
