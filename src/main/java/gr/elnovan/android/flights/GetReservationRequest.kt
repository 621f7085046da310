/*
 * Describes a GET for one reservation addressed by itineraryId, whose body Gson parses into a
 * Reservation; since the class is open, its overridden members stay open to subclasses.
 */
package gr.elnovan.android.flights

import android.content.Context
import com.google.gson.reflect.TypeToken
import gr.elnovan.android.datetime.day
import gr.elnovan.android.json.gson

/**
 * Open so it can be subclassed; convertToResult never returns null.
 */
internal open class GetReservationRequest(context: Context?, private val itineraryId: String?) : FlightsRequest<Reservation>(context) {
    public override val url: String
        get() = "${baseURL}/Reservations/$itineraryId"

    public override fun convertToResult(responseBody: String): Reservation {
        val typeToken = object : TypeToken<Reservation?>() {}
        // The cast is what keeps the never-null promise: a null from fromJson throws here instead
        // of reaching the caller.
        return gson.fromJson<Reservation?>(responseBody, typeToken.type) as Reservation
    }

    protected override val cacheDurationInner: Long
        get() = 1.day.inMillis

    public override val method: String
        get() = "GET"
}
