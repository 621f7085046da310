// Stand-in for Google Analytics (play-services-analytics): hands out trackers; dispatches nothing.
package com.google.android.gms.analytics

import android.content.Context

/**
 * getInstance ignores the context and always hands back the one process-wide instance.
 */
class GoogleAnalytics private constructor() {

    /**
     * Ignored here; hits are never dispatched.
     */
    fun setLocalDispatchPeriod(dispatchPeriodInSeconds: Int) {}

    fun newTracker(trackingId: String): Tracker = Tracker(trackingId)

    companion object {
        private val instance by lazy { GoogleAnalytics() }

        @JvmStatic
        fun getInstance(context: Context): GoogleAnalytics = instance
    }
}
