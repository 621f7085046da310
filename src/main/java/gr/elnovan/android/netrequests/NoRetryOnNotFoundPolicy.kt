/*
 * Policy that stops at once on a not-found HTTP error and otherwise counts down as usual.
 */
package gr.elnovan.android.netrequests

class NoRetryOnNotFoundPolicy : NetRequestRetryPolicy() {
    override fun retry(error: Exception?) = when (error) {
        is NetRequest.HttpError -> if (error.isNotFound()) tryCount = 0 else super.retry(error)
        else -> super.retry(error)
    }
}
