/*
 * Loads a person's profile by userId with a GET request and parses the JSON into User with Gson.
 */
package gr.elnovan.android.my

import android.content.Context
import com.google.gson.reflect.TypeToken
import gr.elnovan.android.json.gson
import gr.elnovan.android.netrequests.ALWAYS_EXPIRED

class GetUserRequest(context: Context?, private var userId: String?) : MyRequest<User>(context) {
    override fun convertToResult(responseBody: String): User {
        val type = object : TypeToken<User>() {}.type
        return gson.fromJson(responseBody, type)
    }

    override val url get() = "$baseUrl/people/$userId"
    /**
     * The cache duration is the ALWAYS_EXPIRED constant, not a fixed time span as in the other
     * requests.
     */
    override val cacheDurationInner: Long get() = ALWAYS_EXPIRED
    override val method get() = "GET"
}
