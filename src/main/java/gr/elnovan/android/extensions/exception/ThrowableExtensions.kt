/*
 * Classifies a possibly null throwable as a network failure. Timeout types count too, because
 * isNetworkError also calls isNetworkTimeoutError, and a null receiver matches no type, so it
 * yields false.
 */
package gr.elnovan.android.extensions.exception

import gr.elnovan.android.netrequests.OfflineException
import java.net.HttpRetryException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import org.apache.http.conn.ConnectTimeoutException

fun Throwable?.isNetworkError(): Boolean {
    return this is OfflineException || this is SocketException
        || this is HttpRetryException || this is SSLException
        || this is UnknownHostException || this.isNetworkTimeoutError()
}

fun Throwable?.isNetworkTimeoutError(): Boolean {
    return this is SocketTimeoutException
        || this is ConnectTimeoutException
}
