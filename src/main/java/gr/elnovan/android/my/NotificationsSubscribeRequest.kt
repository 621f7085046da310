package gr.elnovan.android.my

import android.content.Context

import gr.elnovan.android.extensions.text.getDeviceLanguage
import gr.elnovan.android.netrequests.NetRequest

/**
 * This is a request to set the registration token of a user to the 'Notification Subscriptions' service
 *
 * @param context   Some context
 * @param registrationToken The registration token of the user that subscribes to the service
 * @param notificationTypesDisabled The list of notification types that the user has disabled
 */
class NotificationsSubscribeRequest (context: Context?, registrationToken: String, notificationTypesDisabled: List<String>?) : AbstractNotificationsRequest<Any?>(context),
                                                                                                                                 NetRequest.WithBody<NotificationsSubscribeRequest.Body> {
    override val url: String get() { return "$baseUrl/register" }

    override fun convertToResult(responseBody: String): Any?
    { return null }


    /**
     * Built lazily on first access, so the device language and the token are captured then and the
     * same body is reused afterwards.
     */
    override val body: Body by lazy { Body(registrationToken, notificationTypesDisabled) }


    /**
     * A null blockedTypes is kept as null, not turned into an empty list; platform and language
     * are fixed per instance.
     */
    data class Body (val token: String, val blockedTypes: List<String>? = null) {
        /**
         * Never assigned here, so it stays null unless set from within Body.
         */
        var application: String? = null
            private set
        val platform: String = "Android"
        val language: String = getDeviceLanguage()
    }
}
