/*
 * Creates a travel buddy by POSTing the given TravelBuddy as the body to the travel_buddies path.
 * The answer is read back as a TravelBuddy with the shared gson instance, and the cache duration
 * is ALWAYS_EXPIRED.
 */
package gr.elnovan.android.my

import android.content.Context
import com.google.gson.reflect.TypeToken
import gr.elnovan.android.json.gson
import gr.elnovan.android.netrequests.ALWAYS_EXPIRED
import gr.elnovan.android.netrequests.NetRequest

internal class CreateTravelBuddyRequest(
    context: Context?,
    private val travelBuddy: TravelBuddy
) : MyRequest<TravelBuddy>(context), NetRequest.WithBody<TravelBuddy> {

    override val url: String
        get() = "$baseUrl/travel_buddies"

    override val body: TravelBuddy
        get() = travelBuddy

    /**
     * gson is given the type through a TypeToken. A null from gson, as for an empty body, throws
     * at the non-null cast instead of being returned.
     */
    override fun convertToResult(responseBody: String): TravelBuddy =
        gson.fromJson<TravelBuddy?>(responseBody, object : TypeToken<TravelBuddy>() {}.type) as TravelBuddy

    override val cacheDurationInner: Long
        get() = ALWAYS_EXPIRED

    override val method: String
        get() = "POST"

}
