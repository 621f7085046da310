/*
 * Builds a PUT to the user's id under people, with a copy of the user as its body. It parses the
 * reply with Gson into a User, and its cache duration is ALWAYS_EXPIRED.
 */
package gr.elnovan.android.my

import android.content.Context
import com.google.gson.reflect.TypeToken
import gr.elnovan.android.json.gson
import gr.elnovan.android.netrequests.ALWAYS_EXPIRED
import gr.elnovan.android.netrequests.NetRequest

internal class UpdateUserRequest(
    context: Context?,
    private val user: User
) : MyRequest<User>(context), NetRequest.WithBody<User> {

    override val url: String
        get() = "$baseUrl/people/${user.id}"

    override fun convertToResult(responseBody: String): User =
        gson.fromJson<User?>(responseBody, object : TypeToken<User>() {}.type) as User

    /**
     * The copy is made on the first read of body and reused after that, and the email, phone and
     * address lists keep the same references.
     */
    private val lazyBody = lazy {
        user.copy(
            emails = user.emails,
            phones = user.phones,
            addresses = user.addresses
        )
    }

    override val body: User
        get() = lazyBody.value

    override val cacheDurationInner: Long
        get() = ALWAYS_EXPIRED

    override val method: String
        get() = "PUT"

}
