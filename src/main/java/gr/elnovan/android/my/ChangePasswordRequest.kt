/*
 * Changes a user's password with a PUT to the person's password path under baseUrl. The body holds
 * only the new password, the cache duration is ALWAYS_EXPIRED, and the result is the raw response
 * text.
 */
package gr.elnovan.android.my

import android.content.Context
import gr.elnovan.android.netrequests.ALWAYS_EXPIRED
import gr.elnovan.android.netrequests.NetRequest

internal class ChangePasswordRequest(
    context: Context?,
    private val userId: String?,
    newPassword: CharSequence?
) : MyRequest<Any>(context), NetRequest.WithBody<ChangePasswordRequest.Body> {

    override val url: String
        get() = "$baseUrl/people/$userId/password"

    /**
     * The CharSequence is turned into a String once, when the request is built, so later edits to
     * the caller's text do not reach the body; a null password stays null.
     */
    override val body: Body = Body(newPassword?.toString())

    /**
     * The answer holds nothing that is read.
     */
    override fun convertToResult(responseBody: String): Any = responseBody

    override val cacheDurationInner: Long
        get() = ALWAYS_EXPIRED

    override val method: String
        get() = "PUT"

    class Body(val password: String?)
}
