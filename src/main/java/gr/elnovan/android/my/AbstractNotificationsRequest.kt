package gr.elnovan.android.my

import android.content.Context

import gr.elnovan.android.netrequests.NetRequestResult
import gr.elnovan.android.netrequests.ServiceErrorOnlyRetryPolicy
import gr.elnovan.android.settings.AppAccountSettings

/**
 * Base for notification-device requests; the user id is read once at construction, so a later
 * sign-in needs a new instance.
 */
abstract class AbstractNotificationsRequest<RESULT>(context: Context?) : MyRequest<RESULT>(context) {

	private var mUserId: String? = null

	init {
		if (context != null)
			mUserId = AppAccountSettings(context).getUserId()
	}

	private val netRequestRetryPolicy = ServiceErrorOnlyRetryPolicy()

	override fun getNetRequestRetryPolicy(): ServiceErrorOnlyRetryPolicy = netRequestRetryPolicy

	override fun getBaseUrl(): String? {
		return super.getBaseUrl() + "/preferences/devices"
	}

	/**
	 * Does nothing when there is no user id, so the callback is never invoked in that case.
	 */
	fun scheduleForExecution(callback: (NetRequestResult<out RESULT>) -> Unit) {
		if (mUserId != null)
			scheduleForExecution(mUserId!!, true, SCHEDULE_DELAY, callback)
	}

	override fun getCacheDurationInner(): Long {
		// Returns -1 for cache duration, keeping these POST results out of the cache.
		return -1
	}

	override fun getMethod(): String {
		return "POST"
	}
}
