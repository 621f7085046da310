/*
 * Keeps the device's push-notification subscription in step with sign-in state and notification
 * settings, and handles sign-out. Subscribe and unsubscribe requests both go through runRequest,
 * which waits for the request to connect, then runs it now or schedules it. Results pass through a
 * wrapper that tracks failures or logs the action to analytics. Sign-out clears stored credentials
 * and web cookies, then unsubscribes with the token it read beforehand. It deletes the server
 * session only after that.
 */
package gr.elnovan.android.my

import android.content.Context
import android.os.Build
import android.webkit.CookieManager
import android.webkit.CookieSyncManager

import com.google.firebase.iid.FirebaseInstanceId

import gr.elnovan.android.ga.GATracker
import gr.elnovan.android.ga.trackError
import gr.elnovan.android.ga.trackSubmit
import gr.elnovan.android.netrequests.Failure
import gr.elnovan.android.netrequests.NetRequestResult
import gr.elnovan.android.netrequests.Success
import gr.elnovan.android.settings.AppAccountSettings
import gr.elnovan.android.settings.NotificationSettings

object MyUtils {

    fun updateNotificationsSubscription(context: Context?, immediate: Boolean) {
        // A null context makes this a no-op.
        val appContext = context?.applicationContext ?: return

        // Signed-out users are skipped; signOut does its own unsubscribe with the saved token.
        if (!AppAccountSettings(appContext).isUserAuthorized) return

        if (NotificationSettings(appContext).areNotificationsEnabled()) {
            subscribeToNotifications(appContext, immediate)
        } else {
            unsubscribeFromNotifications(appContext, immediate, null)
        }
    }

    private fun subscribeToNotifications(context: Context, immediate: Boolean) {
        context.apply {
            // Without a Firebase token there is nothing to register, so no request is sent.
            val refreshedToken = FirebaseInstanceId.getInstance().token ?: return
            val excludedTypes = NotificationSettings(this).notificationTypesDisabled
            runRequest(NotificationsSubscribeRequest(this, refreshedToken, excludedTypes), immediate)
        }
    }

    private fun unsubscribeFromNotifications(
            context: Context?,
            immediate: Boolean,
            authToken: String?,
            callback: (NetRequestResult<out Any?>) -> Unit = {}) {
        val appContext = context?.applicationContext
        val refreshedToken = FirebaseInstanceId.getInstance().token
        // The auth token is passed in, so this still works after signOut has removed the stored
        // one.
        runRequest(NotificationsUnsubscribeRequest(appContext, refreshedToken, authToken), immediate, callback)
    }

    internal fun <R> runRequest(request: AbstractNotificationsRequest<R>,
                                immediate: Boolean,
                                callback: (NetRequestResult<out R>) -> Unit = {}) {
        // Nothing runs until onConnected fires; both paths use the same wrapped callback.
        request.onConnected {
            val wrappedCallback = wrapCallback(request, callback)
            if (immediate) {
                request.execute(wrappedCallback)
            } else {
                request.scheduleForExecution(wrappedCallback)
            }
        }
    }

    private fun <R> wrapCallback(req: AbstractNotificationsRequest<R>,
                                 callback: (NetRequestResult<out R>) -> Unit): (NetRequestResult<out R>) -> Unit = {
        val action = if (req is NotificationsSubscribeRequest) "subscribe" else "unsubscribe"
        if (it is Failure) {
            req.trackError(it.error)
        } else if (it is Success) {
            // Subscribes are logged with their blocked types, unsubscribes with none. The caller's
            // callback runs after either outcome.
            GATracker.trackNotification(action, if (req is NotificationsSubscribeRequest) req.body.blockedTypes.toString() else null)
        }
        callback(it)
    }

    fun clearWebViewCookies(context: Context?) {
        context ?: return
        try {
            // createInstance comes before any CookieManager use. Lollipop and later use
            // removeAllCookies; older versions use the deprecated call. Any exception is
            // swallowed, so clearing cookies cannot throw out of signOut.
            CookieSyncManager.createInstance(context)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().removeAllCookies(null)
            } else {
                @Suppress("DEPRECATION")
                CookieManager.getInstance().removeAllCookie()
            }
        } catch (ignored: Exception) { }
    }

    private fun deleteSession(context: Context?, authToken: String?) {
        val request = DeleteSessionRequest(context, authToken)
        // Results are only tracked; nothing is returned to the caller.
        request.execute { result ->
            if (result is Failure) {
                request.trackError(result.error)
            } else if (result is Success) {
                "Delete Session Request".trackSubmit()
            }
        }
    }

    fun signOut(context: Context?) {
        val appAccountSettings = AppAccountSettings(context)

        // The token is read before removal because the unsubscribe and session delete still need
        // it.
        val authToken = appAccountSettings.userAuthorizationToken

        appAccountSettings.apply {
            removeUserId()
            removeUser()
            removeUserAuthorizationToken()
        }

        clearWebViewCookies(context)

        "Sign Out Request".trackSubmit()

        // The session is deleted only when the unsubscribe callback fires, which happens on
        // success or failure.
        unsubscribeFromNotifications(context, true, authToken) {
            deleteSession(context, authToken)
        }
    }
}
