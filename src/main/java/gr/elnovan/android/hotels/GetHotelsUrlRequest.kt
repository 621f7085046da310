/*
 * Builds a POST request that asks the hotels service for a booking URL and parses the JSON reply
 * into Response. The constructor arguments are turned into a Body only on the first read of body,
 * through lazy, using the activity's localization settings, the passengers' ages and the
 * destination's fields. The endpoint comes from the hotels_baseurl string resource, and the
 * request overrides its cache duration to one day.
 */
package gr.elnovan.android.hotels

import com.google.gson.reflect.TypeToken

import gr.elnovan.android.common.CommonPassenger
import gr.elnovan.android.common.LocalizationSettings
import gr.elnovan.android.common.PDActivity
import gr.elnovan.android.common.R
import gr.elnovan.android.commondata.Airport
import gr.elnovan.android.datetime.Iso8601Date
import gr.elnovan.android.datetime.day
import gr.elnovan.android.json.gson
import gr.elnovan.android.netrequests.NetRequest

class GetHotelsUrlRequest(
        pdActivity: PDActivity?,
        destination: Airport? = null,
        checkinDate: Iso8601Date? = null,
        checkoutDate: Iso8601Date? = null,
        passengers: List<CommonPassenger>? = null,
        origin: String? = null,
        departureDate: Iso8601Date? = null,
        reservationDate: Iso8601Date? = null,
        referrer: String? = null
) : NetRequest<GetHotelsUrlRequest.Response>(pdActivity), NetRequest.WithBody<GetHotelsUrlRequest.Body> {

    override val body: Body by lazy {
        // With a null pdActivity the safe call leaves LocalizationSettings null rather than
        // failing.
        val localizationSettings = pdActivity?.createLocalizationSettings()
        // Passengers without an age are dropped, so three passengers with one unknown age give a
        // two-element list; a null passenger list gives null ages.
        val residentsAges = passengers?.mapNotNull { it.age }
        // Place gets the destination's readable name, while DestinationAirport takes its Code;
        // both are null when no destination is given.
        val place = destination?.cityOrNameOrIata
        val destinationAirport = destination?.Code
        Body(
                LocalizationSettings = localizationSettings,
                ResidentsAges = residentsAges,
                CheckInDate = checkinDate,
                CheckOutDate = checkoutDate,
                Place = place,
                Referrer = referrer,
                DepartureDate = departureDate,
                DepartureAirport = origin,
                DestinationAirport = destinationAirport,
                FlightReservationDate = reservationDate
        )
    }

    override val method: String = "POST"

    override val url: String = "${pdActivity?.getString(R.string.hotels_baseurl)}/production/getUrl"

    override val cacheDurationInner: Long = 1.day.inMillis

    /**
     * Gson reads the reply through a TypeToken for Response and the result is cast back; a missing
     * "url" key leaves url null.
     */
    override fun convertToResult(responseBody: String): Response = gson.fromJson<Any?>(responseBody, object : TypeToken<Response>() {}.type) as Response

    data class Response(val url: String?)

    // Property names are the JSON keys of the request body
    data class Body(
            val LocalizationSettings: LocalizationSettings? = null,
            val ClientType: String = "android",
            val ResidentsAges: List<Int>? = null,
            val CheckInDate: Iso8601Date? = null,
            val CheckOutDate: Iso8601Date? = null,
            val Place: String? = null,
            val Referrer: String? = null,
            val DepartureDate: Iso8601Date? = null,
            val DepartureAirport: String? = null,
            val DestinationAirport: String? = null,
            val FlightReservationDate: Iso8601Date? = null
    )

}
