/*
 * Builds a flight search as a POST body from the route, dates, passenger counts and filters, and
 * parses the server's reply into a Search. The isPm3Days flag selects a "Calendar" search and
 * shortens the cache lifetime. The body is built once, on first access.
 */
package gr.elnovan.android.flights

import com.google.gson.reflect.TypeToken
import gr.elnovan.android.common.PDActivity
import gr.elnovan.android.datetime.DateTime
import gr.elnovan.android.datetime.minutes
import gr.elnovan.android.datetime.seconds
import gr.elnovan.android.datetime.toIso8601Date
import gr.elnovan.android.json.gson
import gr.elnovan.android.netrequests.NetRequest

class CreateSearchRequest(pdActivity: PDActivity?, from: String?, to: String?, oneWay: Boolean, departureDate: DateTime?,
                          returnDate: DateTime?, private val isPm3Days: Boolean, onlyDirect: Boolean,
                          adults: Int, children: Int, infants: Int,
                          airlineId: String?, seatClassId: String?)
    : FlightsRequest<Search>(pdActivity), NetRequest.WithBody<Search> {

    override val body: Search by lazy {
        Search(From = from,
                To = to,
                OneWay = oneWay,
                DepartureDate = departureDate.toIso8601Date(),
                ReturnDate = if (!oneWay) returnDate.toIso8601Date() else null,
                Adults = adults,
                Children = children,
                Infants = infants,
                Direct = onlyDirect,
                Airline = airlineId,
                SeatClass = seatClassId,
                SearchType = if (isPm3Days) "Calendar" else "Normal",
                SourceIp = pdActivity?.localAddress?.hostAddress,

                ClientType = "Android",
                LocalizationSettings = pdActivity?.createLocalizationSettings())
    }

    override val method: String
        get() = "POST"

    override val url: String
        get() = "$baseURL/searches"

    /**
     * Calendar searches are cached for 10,000 ms, normal ones for 600,000 ms.
     */
    override val cacheDurationInner: Long
        get() = if (isPm3Days) 10.seconds.inMillis else 10.minutes.inMillis

    /**
     * A null parse result, such as an empty reply, is turned into a NullPointerException.
     */
    override fun convertToResult(responseBody: String): Search =
            gson.fromJson<Search>(responseBody, object : TypeToken<Search>() {}.type)
                    ?: throw NullPointerException("null cannot be cast to non-null type gr.elnovan.android.flights.Search")
}
