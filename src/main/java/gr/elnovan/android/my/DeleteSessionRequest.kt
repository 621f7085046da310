/*
 * Ends a session with a DELETE to the sessions path, sending the token it was given as the
 * authorization. The answer is returned as raw text.
 */
package gr.elnovan.android.my

import android.content.Context
import gr.elnovan.android.netrequests.ALWAYS_EXPIRED

/**
 * Ends the session of the given authorization token on the server; the token is passed in, as it
 * is no longer stored once the user has signed out.
 */
internal class DeleteSessionRequest(
    context: Context?,
    private val authToken: String?
) : MyRequest<Any>(context) {

    override val url: String
        get() = "$baseUrl/sessions"

    /**
     * Because this overrides mAuthorizationToken, the request carries the constructor's token in
     * place of the value the base MyRequest would give.
     */
    override val mAuthorizationToken: String?
        get() = authToken

    /**
     * The answer holds nothing that is read.
     */
    override fun convertToResult(responseBody: String): Any = responseBody

    override val cacheDurationInner: Long
        get() = ALWAYS_EXPIRED

    override val method: String
        get() = "DELETE"

}
