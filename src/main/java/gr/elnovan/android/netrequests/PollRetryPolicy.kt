/*
 * Fixed-delay polling policy, 24 tries five seconds apart by default; stopPolling zeroes the
 * remaining count.
 */
package gr.elnovan.android.netrequests

class PollRetryPolicy(
    pollCount: Int = DEFAULT_POLL_COUNT,
    pollDelay: Long = DEFAULT_POLL_DELAY
) : NetRequestRetryPolicy(pollCount, pollDelay, 1F) {
    fun stopPolling() {
        tryCount = 0
    }
}
