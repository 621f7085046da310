/*
 * Holds shared account logic for form fragments: user, token and user id are read from and written
 * to lazily created account settings. Sign-in and verification checks and contact and travel-buddy
 * updates are passed to the host activity, but only when it is an AccountUsingActivity. Travel
 * buddies are loaded only for a signed-in user, with failures tracked before the caller's callback
 * runs.
 */
package gr.elnovan.android.my

import gr.elnovan.android.common.Person
import gr.elnovan.android.forms.FormFragment
import gr.elnovan.android.ga.trackError
import gr.elnovan.android.ga.trackSubmit
import gr.elnovan.android.netrequests.Failure
import gr.elnovan.android.netrequests.NetRequestResult
import gr.elnovan.android.netrequests.Success
import gr.elnovan.android.settings.AppAccountSettings

abstract class AccountUsingFragment : FormFragment() {
    /**
     * Built on first access from the fragment's context, so the first use should come after the
     * fragment has one.
     */
    protected val mAppSettings: AppAccountSettings by lazy { AppAccountSettings(context) }
    /**
     * Null when the host is some other activity, so the checks below then return false and the
     * update calls do nothing.
     */
    private val accountUsingActivity get() = activity as? AccountUsingActivity
    var user: User?
        get() = mAppSettings.user
        set(value) { mAppSettings.user = value }

    fun isUserSignedIn() = accountUsingActivity?.isUserSignedIn() ?: false

    protected fun setUserAuthorizationToken(token: String) {
        mAppSettings.userAuthorizationToken = token
    }

    protected val userId get() = mAppSettings.userId

    protected fun isUserVerified() = accountUsingActivity?.isUserVerified() ?: false

    fun updateMyContactInfo(updatedUser: User) {
        // Only Failure and Success results are tracked, both under the same label.
        accountUsingActivity?.updateMyContactInfo(updatedUser) { r ->
            if (r is Failure)
                "Update Contact Info Automatic".trackError(r.error)
            else if (r is Success)
                "Update Contact Info Automatic".trackSubmit()
        }
    }

    fun getCachedAndRefreshTravelBuddies(c: (NetRequestResult<List<TravelBuddy>>) -> Unit) {
        // When signed out, no request is made and c is never called.
        if (isUserSignedIn()) {
            val request = ListTravelBuddiesRequest(context)
            request.setHideKeyboard(false).getFromCacheAndLoadFromNetworkIfExpired(wrapCallback(c, request))
        }
    }

    /**
     * The caller still receives every result, including failures, after the failure is tracked.
     */
    private fun wrapCallback(c: (NetRequestResult<List<TravelBuddy>>) -> Unit,
                             req: ListTravelBuddiesRequest) = { r: NetRequestResult<List<TravelBuddy>> ->
        if (r is Failure) req.trackError(r.error)
        c(r)
    }

    fun updateTravelBuddiesFromPassengers(persons: List<Person>?) {
            accountUsingActivity?.updateTravelBuddiesFromPassengers(persons)
    }
}
