package gr.elnovan.android.my

import android.content.Context

import gr.elnovan.android.netrequests.NetRequest

/**
 * This is a request to remove the registration token of a user from the 'Notification Subscriptions' service
 *
 * @param context   Some context
 * @param registrationToken The registration token of the user that wishes to be removed from the service
 * @param authToken The authorization token to use instead of the default one, if not null
 */
class NotificationsUnsubscribeRequest (context: Context?, registrationToken: String?, private val authToken: String?) : AbstractNotificationsRequest<Any?>(context),
                                                                                                                        NetRequest.WithBody<NotificationsUnsubscribeRequest.Body> {
    override val url: String get() { return "$baseUrl/unregister" }
    /**
     * A non-null authToken overrides the default token, so this request can still unregister with
     * a token other than the default one.
     */
    override val mAuthorizationToken: String?
        get() = authToken ?: super.mAuthorizationToken

    override fun convertToResult(responseBody: String): Any?
    { return null }


    /**
     * The registration token may be null and is passed through to the body unchanged.
     */
    override val body: Body by lazy { Body(registrationToken) }


    class Body (val token: String?)
}
