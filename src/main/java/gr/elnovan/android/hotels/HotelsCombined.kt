/*
 * Builds HotelsCombined URLs: a plain search-page URL and a cross-sell deeplink prefilled from a
 * flight booking. Both start from the same shared query parameters and differ only in their label.
 * For the cross-sell link, a cached network request first resolves the destination city name, then
 * the passengers are split into rooms through a lookup table and room parameters are added.
 * Results arrive through callbacks, so callers must not expect a URL synchronously.
 */
package gr.elnovan.android.hotels

import android.content.Context

import com.google.gson.reflect.TypeToken

import gr.elnovan.android.common.CommonPassenger
import gr.elnovan.android.common.PDActivity
import gr.elnovan.android.commondata.Airport
import gr.elnovan.android.commondata.CommonDataRequest
import gr.elnovan.android.config.Configuration
import gr.elnovan.android.datetime.Iso8601Date
import gr.elnovan.android.datetime.week
import gr.elnovan.android.extensions.text.getDeviceLanguage
import gr.elnovan.android.ga.trackError
import gr.elnovan.android.json.gson
import gr.elnovan.android.money.globalCurrency
import gr.elnovan.android.netrequests.Failure
import gr.elnovan.android.netrequests.QueryBuilder
import gr.elnovan.android.netrequests.Success

private const val PARAM_ACCOUNT_ID = "a_aid"
private const val PARAM_CURRENCY_CODE = "currencyCode"
private const val PARAM_LANGUAGE_CODE = "languageCode"
private const val PARAM_MOBILE = "mobile"
private const val PARAM_BRAND_ID = "brandid"
private const val PARAM_LABEL = "label"
private const val PARAM_ROOMS = "Rooms"
private const val PARAM_PREFIX_ADULTS = "adults_"
private const val PARAM_PREFIX_CHILDAGES = "childAges_"
private const val PARAM_CHECKIN = "checkin"
private const val PARAM_CHECKOUT = "checkout"
private const val PARAM_DESTINATION = "destination"

/**
 * Passenger lists larger than this produce no rooms, so the deeplink is built without any room
 * parameters.
 */
private const val MAX_PASSENGERS = 4

private const val LABEL_SUFFIX = "andapp"
private const val FLIGHTS_XSELL_LABEL_SUFFIX = "1CP"

object HotelsCombined : HotelsProvider {

    const val gaPageUrl = "/hotels/hotels_combined"

    /**
     * Passes null when the configuration or its search-page URL is missing; otherwise passes the
     * page URL with the common parameters and the default label.
     */
    override fun getInitialUrl(pdActivity: PDActivity?, configuration: Configuration?, callback: (url: String?) -> Unit) {
        if (configuration?.hotelsCombinedSearchPageUrl == null) {
            callback(null)
        } else {
            val extraParams = addCommonParameters(QueryBuilder(), configuration, ::getDefaultLabel).create()
            callback("${configuration.hotelsCombinedSearchPageUrl}?$extraParams")
        }
    }

    override fun getFlightsXSellUrl(pdActivity: PDActivity?, configuration: Configuration?, destination: Airport?,
                                    checkinDate: Iso8601Date?, checkoutDate: Iso8601Date?, passengers: List<CommonPassenger>?, origin: String?,
                                    departureDate: Iso8601Date?, reservationDate: Iso8601Date?, callback: (url: String?) -> Unit) {
        // The outer callback fires only after the destination request finishes, because the URL
        // needs the resolved city name.
        getDestination(pdActivity, destination) {
            callback(getFlightsXSellUrl(configuration, it, checkinDate, checkoutDate, passengers))
        }
    }

    internal fun getFlightsXSellUrl(configuration: Configuration?, destinationName: String?, checkinDate: Iso8601Date?,
                                    checkoutDate: Iso8601Date?, passengers: List<CommonPassenger>?): String? {

        fun allocateToRooms(passengers: List<CommonPassenger>?): List<Room> {
            if (passengers == null || passengers.size > MAX_PASSENGERS) {
                // Cannot combine more than 4 passengers
                return emptyList()
            }
            // Concatenates adult, child and infant counts; for example 2 adults, 1 child and 0
            // infants give "210". Each count is one digit because the size is at most four.
            val passengerSignature = "" + getAdultsCount(passengers) + getChildrenCount(passengers) + getInfantsCount(passengers)
            // A combination missing from the table, such as one with no adults, yields no rooms.
            val roomsCount = mPassengerTypesToRoomCount[passengerSignature] ?: return emptyList()
            // For "300" the table gives 2 rooms: 3 / 2 = 1 adult per room with 1 left over, so
            // room 0 gets 2 adults and room 1 gets 1.
            val adultsPerRoom = getAdultsCount(passengers) / roomsCount
            val remainingAdults = getAdultsCount(passengers) % roomsCount
            return (0 until roomsCount).map {
                // The first remainingAdults rooms each take one extra adult.
                Room(if (it + 1 <= remainingAdults) {
                    adultsPerRoom + 1
                } else {
                    adultsPerRoom
                }, getChildrenForRoom(passengers, it))
            }
        }

        // With no configuration there is no deeplink base, so no URL is produced.
        configuration ?: return null
        val urlBase = configuration.hotelsCombinedDeeplinkUrl
        val queryBuilder = QueryBuilder()
        addCommonParameters(queryBuilder, configuration, ::getFlightsXSellLabel)
                .addParameter(PARAM_CHECKIN, checkinDate?.toString())
                .addParameter(PARAM_CHECKOUT, checkoutDate?.toString())
                .addParameter(PARAM_DESTINATION, "place:$destinationName")
        val rooms = allocateToRooms(passengers)

        // The room count is sent only when allocation succeeded.
        if (rooms.isNotEmpty()) {
            queryBuilder.addParameter(PARAM_ROOMS, rooms.size.toString())
        }
        // Room parameters are numbered from 1, for example adults_1 and childAges_1 with
        // comma-joined ages such as "5,1".
        rooms.forEachIndexed { index, room ->
            if (room.Adults > 0) queryBuilder.addParameter(PARAM_PREFIX_ADULTS + "${index + 1}", room.Adults)
            if (!room.Children.isNullOrEmpty()) queryBuilder.addParameter(PARAM_PREFIX_CHILDAGES + "${index + 1}", room.Children?.joinToString(","))
        }

        return "$urlBase?${queryBuilder.create()}"
    }

    private fun getDestination(context: Context?, inquiredDestination: Airport?, callback: (cityName: String?) -> Unit) {
        GetDestinationRequest(context, inquiredDestination).execute {
            // The failure is reported to analytics before falling back to local data.
            if (it is Failure) "Get HotelsCombined Destination".trackError(it.error)
            // On failure the airport's own city name is used with whitespace replaced by
            // underscores, so "New York" becomes "New_York". On success the server's CityName is
            // used as sent.
            val cityName = when (it) {
                is Failure -> inquiredDestination?.cityName?.replace("""\s""".toRegex(), "_")
                is Success -> it.data.CityName
            }
            callback(cityName)
        }
    }

    /**
     * A prefix of "abc" gives "abc-andapp". Without a prefix the label is just "andapp".
     */
    private fun getDefaultLabel(configuration: Configuration?): String = "${configuration?.hotelsCombinedLabelPrefix?.let { "$it-" }.orEmpty()}$LABEL_SUFFIX"

    /**
     * Extends the default label, so "abc-andapp" becomes "abc-andapp1CP".
     */
    private fun getFlightsXSellLabel(configuration: Configuration): String = "${getDefaultLabel(configuration)}$FLIGHTS_XSELL_LABEL_SUFFIX"

    /**
     * Returns the same builder so callers can keep chaining parameters. The caller chooses which
     * label function supplies the label.
     */
    private fun addCommonParameters(builder: QueryBuilder, configuration: Configuration, label: (configuration: Configuration) -> String): QueryBuilder = builder
            .addParameter(PARAM_ACCOUNT_ID, configuration.hotelsCombinedAccountID)
            .addParameter(PARAM_BRAND_ID, configuration.hotelsCombinedAffiliateID)
            .addParameter(PARAM_CURRENCY_CODE, globalCurrency.currencyCode)
            .addParameter(PARAM_LANGUAGE_CODE, getDeviceLanguage())
            .addParameter(PARAM_MOBILE, "1") // always 1
            .addParameter(PARAM_LABEL, label(configuration))

    private fun getAdultsCount(passengers: List<CommonPassenger>?): Int {
        return passengers?.count { it.isAdult } ?: 0
    }

    private fun getChildrenCount(passengers: List<CommonPassenger>?): Int {
        return passengers?.count { it.isChild } ?: 0
    }

    private fun getInfantsCount(passengers: List<CommonPassenger>?): Int {
        return passengers?.count { it.isInfant } ?: 0
    }

    /**
     * All child and infant ages go into the first room, and every other room gets null. Passengers
     * without an age are dropped from the list.
     */
    private fun getChildrenForRoom(passengers: List<CommonPassenger>, roomPosition: Int): List<Int>? {
        return if (roomPosition == 0) {
            passengers.filter { it.isChild || it.isInfant }.mapNotNull { it.age }
        } else {
            null
        }
    }

    // Key: counts of adults, children and infants; value: number of rooms
    private val mPassengerTypesToRoomCount = mapOf(
            "100" to 1,
            "101" to 1,
            "110" to 1,
            "111" to 1,
            "120" to 1,
            "121" to 1,
            "130" to 1,
            "200" to 1,
            "201" to 1,
            "202" to 1,
            "210" to 1,
            "211" to 1,
            "220" to 1,
            "300" to 2,
            "301" to 2,
            "310" to 1,
            "400" to 2
    )

    /**
     * Holds the adult count and the child ages for one room, read when numbered room parameters
     * are added.
     */
    private data class Room(val Adults: Int = 0, val Children: List<Int>? = null)

    /**
     * Filled by Gson from the response body, matching JSON keys to these field names.
     */
    data class Destination(val Code: String? = null, val CityName: String? = null)

    class GetDestinationRequest(context: Context?, private val inquiredDestination: Airport?)
        : CommonDataRequest<Destination>(context) {

        // The lookup is keyed by the airport code, so one airport always maps to the same URL and
        // cache entry.
        override val url: String get() = "$baseURL/airports_cities/${inquiredDestination?.Code}"

        // Responses are cached for one week.
        override val cacheDurationInner: Long get() = 1.week.inMillis

        override fun convertToResult(responseBody: String): Destination {
            // The TypeToken supplies the full type that Gson needs to parse the body into a
            // Destination.
            val resultType = object : TypeToken<Destination>() {}.type
            return gson.fromJson(responseBody, resultType)
        }

        override val method: String
            get() = "GET"
    }
}
