/*
 * Fetches one user's consent records with a GET to baseUrl/records filtered by user_id, then
 * parses the JSON body with Gson into GetConsentResult, never reusing a cached response.
 */
package gr.elnovan.android.my

import android.content.Context

import com.google.gson.reflect.TypeToken

import gr.elnovan.android.json.gson
import gr.elnovan.android.netrequests.ALWAYS_EXPIRED
import gr.elnovan.android.netrequests.NoRetryOnNotFoundPolicy

import java.lang.reflect.Type

internal class GetConsentRequest(context: Context?, private val userId: String) : ConsentRequest<GetConsentResult>(context){
    override val netRequestRetryPolicy: NoRetryOnNotFoundPolicy = NoRetryOnNotFoundPolicy()

    override val url: String
        get() = "$baseUrl/records?user_id=$userId"

    override fun convertToResult(responseBody: String): GetConsentResult {
        // TypeToken keeps the full generic type, including the record list's element type, for
        // Gson.
        val type: Type = object : TypeToken<GetConsentResult>() {}.type
        return gson.fromJson<Any>(responseBody,type) as GetConsentResult
    }

    override val method: String
        get() = "GET"

    override val cacheDurationInner: Long
        get() = ALWAYS_EXPIRED
}
