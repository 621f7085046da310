/*
 * Builds a PUT whose body is the given travel buddy, sent to that buddy's id under travel_buddies.
 * It parses the reply back into a TravelBuddy with Gson, and its cache duration is ALWAYS_EXPIRED.
 */
package gr.elnovan.android.my

import android.content.Context
import com.google.gson.reflect.TypeToken
import gr.elnovan.android.json.gson
import gr.elnovan.android.netrequests.ALWAYS_EXPIRED
import gr.elnovan.android.netrequests.NetRequest

internal class UpdateTravelBuddyRequest(
    context: Context?,
    private val travelBuddy: TravelBuddy
) : MyRequest<TravelBuddy>(context), NetRequest.WithBody<TravelBuddy> {

    override val url: String
        get() = "$baseUrl/travel_buddies/${travelBuddy.id}"

    override val body: TravelBuddy
        get() = travelBuddy

    /**
     * A null parse result, as Gson returns for an empty body, makes this cast throw.
     */
    override fun convertToResult(responseBody: String): TravelBuddy =
        gson.fromJson<TravelBuddy?>(responseBody, object : TypeToken<TravelBuddy>() {}.type) as TravelBuddy

    override val cacheDurationInner: Long
        get() = ALWAYS_EXPIRED

    override val method: String
        get() = "PUT"

}
