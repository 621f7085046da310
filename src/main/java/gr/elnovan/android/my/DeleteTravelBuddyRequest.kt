package gr.elnovan.android.my

import android.content.Context

/**
 * Deletes one travel buddy by id; a null id is written into the path as "null".
 */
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
        get() = -1

    override val method: String
        get() = "DELETE"

}
