// Stand-in for the hotels URL service (base URL hotels_baseurl): answers the partner search URL for
// the place, dates and guests of the request (with the agency's affiliate id and a label naming the
// market and referrer), and serves that partner search page itself.
package gr.elnovan.android.stubs.server

import com.google.gson.JsonObject
import java.net.URLEncoder
import java.time.LocalDate
import java.time.format.DateTimeParseException

object HotelsService {

    private const val ADULT_AGE = 18

    fun handle(request: Request): Any {
        val path = request.segments
        return when {
            request.method == "POST" && path == listOf("production", "getUrl") -> url(request)
            request.method == "GET" && path == listOf("search") -> searchPage(request.query)
            else -> throw HttpFailure(404, "Unknown path")
        }
    }

    private fun date(body: JsonObject, name: String): LocalDate? = try {
        body.string(name)?.let { LocalDate.parse(it.take(10)) }
    } catch (e: DateTimeParseException) {
        throw HttpFailure(400, "$name is not a date")
    }

    private fun url(request: Request): JsonObject {
        val body = request.bodyJson().takeIf { it.isJsonObject }?.asJsonObject ?: throw HttpFailure(400, "A body object is expected")
        val settings = body.getAsJsonObject("LocalizationSettings")
        val language = settings?.string("Language") ?: "en"
        val country = settings?.string("Country") ?: "GR"
        val checkIn = date(body, "CheckInDate")
        val checkOut = date(body, "CheckOutDate")
        if (checkIn != null && checkOut != null && !checkOut.isAfter(checkIn)) throw HttpFailure(400, "CheckOutDate is not after CheckInDate")
        val ages = body.getAsJsonArray("ResidentsAges")?.map { it.asInt } ?: emptyList()
        val agency = BackendServer.data("config/agency.json").asJsonObject.getAsJsonObject("Base")
        val parameters = linkedMapOf(
                "language" to language,
                "currency" to settings?.string("Currency"),
                "place" to (body.string("Place") ?: body.string("DestinationAirport")),
                "checkin" to checkIn?.toString(),
                "checkout" to checkOut?.toString(),
                "adults" to ages.count { it >= ADULT_AGE }.takeIf { ages.isNotEmpty() }?.coerceAtLeast(1)?.toString(),
                "children" to ages.filter { it < ADULT_AGE }.takeIf { it.isNotEmpty() }?.joinToString(","),
                "affiliate" to agency.string("HotelsCombinedAffiliateID"),
                "label" to listOfNotNull("app", country, body.string("ClientType"), body.string("Referrer"),
                        body.string("DepartureAirport"), body.string("DepartureDate")?.take(10)).joinToString("-"))
        val query = parameters.filterValues { it != null }.entries.joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v, "UTF-8") }
        return JsonObject().apply { addProperty("url", "${request.serverUrl}/hotels/search?$query") }
    }

    /** The partner page: the search it was given, with the nights and guests worked out. */
    private fun searchPage(query: Map<String, String>): Reply {
        val place = query["place"] ?: "any destination"
        val nights = runCatching { java.time.temporal.ChronoUnit.DAYS.between(LocalDate.parse(query["checkin"]), LocalDate.parse(query["checkout"])) }.getOrNull()
        val adults = query["adults"]?.toIntOrNull() ?: 2
        val children = query["children"]?.split(',')?.filter { it.isNotEmpty() }?.size ?: 0
        val content = StringBuilder("<p>Hotels in ").append(BookingService.escape(place)).append("</p><ul>")
        query["checkin"]?.let { content.append("<li>Check-in ").append(BookingService.escape(it)).append("</li>") }
        query["checkout"]?.let { content.append("<li>Check-out ").append(BookingService.escape(it)).append("</li>") }
        nights?.let { content.append("<li>").append(it).append(if (it == 1L) " night" else " nights").append("</li>") }
        content.append("<li>").append(adults).append(if (adults == 1) " adult" else " adults")
        if (children > 0) content.append(", ").append(children).append(if (children == 1) " child" else " children")
        content.append("</li></ul>")
        return BookingService.html("Hotel search", content.toString())
    }
}
