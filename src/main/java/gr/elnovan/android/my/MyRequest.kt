/*
 * Base for requests to the "my" backend. It takes the base URL from string resources, reads the
 * user's authorization token from account settings and gives subclasses a QueryBuilder.
 * throwIfError turns 401 and 403 responses into dedicated exceptions before the generic checks in
 * NetRequest run.
 */
package gr.elnovan.android.my

import android.content.Context

import gr.elnovan.android.netrequests.NetRequest
import gr.elnovan.android.netrequests.QueryBuilder
import gr.elnovan.android.settings.AppAccountSettings

import java.net.HttpURLConnection

abstract class MyRequest<RESULT : Any?>(context: Context?) : NetRequest<RESULT>(context) {

    open val baseUrl: String? = context?.getString(gr.elnovan.android.common.R.string.my_baseurl)

    override val mAuthorizationToken: String?
        get() = AppAccountSettings(context).userAuthorizationToken

    protected val query: QueryBuilder = QueryBuilder()

    /**
     * Throws:
     * * [UnauthorizedException] (getting a 401 error code)
     * * [ForbiddenException] (getting a 403 error code)
     */
    @Throws(Exception::class)
    override fun throwIfError(originalException: Exception?, conn: HttpURLConnection?, responseBody: String?, result: RESULT?) {
        conn?.let {
            val responseCode = it.responseCode
            // 401 and 403 are thrown before super runs. Other codes, or a null connection, fall
            // through to the generic handling.
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {  // 401
                throw UnauthorizedException()
            } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {  // 403
                throw ForbiddenException()
            }
        }
        super.throwIfError(originalException, conn, responseBody, result)
    }

    class UnauthorizedException : Exception()
    class ForbiddenException : Exception()
}
