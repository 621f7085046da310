/*
 * Holds default retry and poll settings, and a check for server-side HTTP errors.
 */
@file:JvmName("NetRequestRetryPolicyKt")

package gr.elnovan.android.netrequests

import gr.elnovan.android.datetime.seconds

private const val DEFAULT_BACKOFF_MULT = 1F
private const val DEFAULT_DELAY_BEFORE_RETRY = 2500L
internal const val DEFAULT_POLL_COUNT = 24
internal val DEFAULT_POLL_DELAY = 5.seconds.inMillis
private const val DEFAULT_TRY_COUNT = 3

internal fun Throwable?.isServerError(): Boolean {
    // True when this exception or any nested cause is an HttpError with code 500 or more, so a
    // wrapper whose cause is a 503 counts; null gives false.
    return this is NetRequest.HttpError && this.responseCode >= 500 || this?.cause?.isServerError() ?: false
}
