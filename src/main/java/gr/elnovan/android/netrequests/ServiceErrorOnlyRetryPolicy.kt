/*
 * Retry policy that retries only on server errors (HTTP 500 or above anywhere in the cause chain)
 * and stops at once on any other error. By default it allows 50 tries, with the delay starting at
 * two seconds and doubling on each retry.
 */
package gr.elnovan.android.netrequests

import gr.elnovan.android.datetime.minute
import gr.elnovan.android.datetime.seconds

class ServiceErrorOnlyRetryPolicy(
        tryCount: Int = TRY_COUNT,
        delayBeforeRetry: Long = DELAY_BEFORE_RETRY,
        backOffMultiplier: Float = BACK_OFF_MULTIPLIER,
) : NetRequestRetryPolicy(tryCount, delayBeforeRetry, backOffMultiplier) {

    /**
     * Reads are capped at one minute, so 2s doubles to 4, 8, 16 and 32s, and then 64s reads as
     * 60s. The base retry multiplies this capped read.
     */
    override var delayBeforeRetry: Long = super.delayBeforeRetry
        get() = field.coerceAtMost(MAX_DELAY)
        set(value) {
            field = value
        }

    override fun retry(error: Exception?) {
        if (error.isServerError()) {
            super.retry(error)
        } else {
            stopRetrying()
        }
    }

    private fun stopRetrying() {
        tryCount = 0
    }

    companion object {
        private const val BACK_OFF_MULTIPLIER = 2F
        private const val TRY_COUNT = 50
        private val DELAY_BEFORE_RETRY: Long = 2.seconds.inMillis
        private val MAX_DELAY: Long = 1.minute.inMillis
    }
}
