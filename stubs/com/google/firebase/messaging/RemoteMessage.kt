// Stand-in for Firebase Cloud Messaging's RemoteMessage: the data map and the notification payload.
package com.google.firebase.messaging

class RemoteMessage(
        val data: Map<String, String> = emptyMap(),
        val notification: Notification? = null
) {

    class Notification(
            val title: String? = null,
            val body: String? = null,
            val icon: String? = null,
            val color: String? = null,
            val clickAction: String? = null
    )
}
