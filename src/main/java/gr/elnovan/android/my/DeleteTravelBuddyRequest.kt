/*
 * Deletes one travel buddy with a DELETE to its id under travel_buddies. The id goes into the path
 * as given, the answer is returned as raw text, and the cache duration is ALWAYS_EXPIRED.
 */
package gr.elnovan.android.my

import android.content.Context
import gr.elnovan.android.netrequests.ALWAYS_EXPIRED

internal class DeleteTravelBuddyRequest(
    context: Context?,
    private val travelBuddyId: String?
) : MyRequest<Any>(context) {

    override val url: String
        get() = "$baseUrl/travel_buddies/$travelBuddyId"

    /**
     * The answer holds nothing that is read.
     */
    override fun convertToResult(responseBody: String): Any = responseBody

    override val cacheDurationInner: Long
        get() = ALWAYS_EXPIRED

    override val method: String
        get() = "DELETE"

}
