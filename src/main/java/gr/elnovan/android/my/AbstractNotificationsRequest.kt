/*
 * Base for POST requests to the "/preferences/devices" path below the parent's base URL, with
 * results always expired in the cache and a ServiceErrorOnlyRetryPolicy. The user id is read from
 * account settings once, at construction, and each scheduled run passes it along.
 */
package gr.elnovan.android.my

import android.content.Context

import gr.elnovan.android.netrequests.ALWAYS_EXPIRED
import gr.elnovan.android.netrequests.NetRequestResult
import gr.elnovan.android.netrequests.ServiceErrorOnlyRetryPolicy
import gr.elnovan.android.settings.AppAccountSettings

abstract class AbstractNotificationsRequest<RESULT>(context: Context?) : MyRequest<RESULT>(context) {

	private var mUserId: String? = null

	init {
		if (context != null)
			mUserId = AppAccountSettings(context).userId
	}

	override val netRequestRetryPolicy = ServiceErrorOnlyRetryPolicy()

	override val baseUrl: String?
		get() = super.baseUrl + "/preferences/devices"

	fun scheduleForExecution(callback: (NetRequestResult<out RESULT>) -> Unit) {
		// Does nothing when no user id was read, such as for a null context, so the callback is
		// never called; otherwise it schedules with true and SCHEDULE_DELAY.
		if (mUserId != null)
			scheduleForExecution(mUserId!!, true, SCHEDULE_DELAY, callback)
	}

	override val cacheDurationInner: Long
		get() = ALWAYS_EXPIRED

	override val method: String
		get() = "POST"
}
