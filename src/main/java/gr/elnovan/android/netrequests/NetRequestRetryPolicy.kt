package gr.elnovan.android.netrequests

open class NetRequestRetryPolicy(
    maxTries: Int = 3,
    delayBeforeRetry: Long = 2500L,
    /**
     * The mulltiplier to apply to the exponential backoff when retrying.
     * a linear retry policy should pass in a 1.0.
     * a double the delay each time should pass in a 2.0.
     */
    private val backOffMultiplier: Float = 1.0F
) {
    /**
     * Open so subclasses can cap or reshape the delay, as ServiceErrorOnlyRetryPolicy does.
     */
    internal open var delayBeforeRetry = delayBeforeRetry
    /**
     * Counts down once per retry; zero means no tries remain.
     */
    var tryCount = maxTries
        internal set

    /**
     * Decide whether or not to retry at ths point based on error.
     */
    open fun retry(error: Exception?) {
        // Each call uses up one try and scales the delay, e.g. 2500 at multiplier 2.0 gives 5000,
        // then 10000.
        tryCount--
        delayBeforeRetry = (delayBeforeRetry * backOffMultiplier).toLong()
    }
}
