/*
 * Requests one page of flight reservations with GET and parses the body into a
 * FlightReservationListFragment.ResultsPage. The constructor loads the filter Parameters and a
 * fixed light_version=false flag into query, and url serializes them later. The parameters must
 * therefore already be in query before url is read.
 */
package gr.elnovan.android.my

import android.content.Context
import com.google.gson.reflect.TypeToken
import gr.elnovan.android.datetime.minutes
import gr.elnovan.android.json.gson

class GetFlightReservationsRequest(context: Context?, parameters: Parameters?) :
    MyRequest<FlightReservationListFragment.ResultsPage>(context) {
    init {
        query.addParameters(parameters)
        // The flag is added after the caller's parameters on every request.
        query.addParameter("light_version", false)
    }
    override fun convertToResult(responseBody: String): FlightReservationListFragment.ResultsPage {
        val type = object : TypeToken<FlightReservationListFragment.ResultsPage>() {}.type
        return gson.fromJson(responseBody, type)
    }

    override val url get() = "$baseUrl/flight_reservations?${query.create()}"
    override val cacheDurationInner: Long get() = 5.minutes.inMillis
    override val method get() = "GET"

    /**
     * Filters for the list request: page is required, and every other filter defaults to null.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    data class Parameters(
        val page: Int,
        val page_size: Int? = null,
        val cancelled: Boolean? = null,
        val paid: Boolean? = null,
        val flown: Boolean? = null
    )
}
