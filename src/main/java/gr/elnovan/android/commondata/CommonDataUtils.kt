/*
 * Looks up airports by IATA code, answering from an in-memory cache keyed by device language and
 * code, or else fetching with GetAirportRequest and caching each success. The single-code lookup
 * answers once per call, while the list lookups run it for each code and hand every callback the
 * same growing map.
 */
package gr.elnovan.android.commondata

import android.content.Context
import androidx.collection.ArrayMap
import androidx.collection.LruCache
import gr.elnovan.android.common.FlightsSearch
import gr.elnovan.android.common.FlightsTrip
import gr.elnovan.android.extensions.exception.isNetworkError
import gr.elnovan.android.extensions.text.getDeviceLanguage
import gr.elnovan.android.ga.trackError
import gr.elnovan.android.netrequests.Failure
import gr.elnovan.android.netrequests.NetRequestResult
import gr.elnovan.android.netrequests.Success

object CommonDataUtils {

    /**
     * Holds at most 100 airports and evicts the least recently used one; entries cached under
     * another device language stay but no longer match the current key.
     */
    private val airportCache = LruCache<CharSequence, Airport>(100)

    // Airports are cached per device language
    private fun getAirportCacheKey(iata: CharSequence): CharSequence {
        return "${getDeviceLanguage()}${iata}"
    }

    private fun getAirportByIata(iata: CharSequence): Airport? {
        return airportCache[getAirportCacheKey(iata)]
    }

    fun setAirportByIata(iata: CharSequence, airport: Airport) {
        airportCache.put(getAirportCacheKey(iata), airport)
    }

    fun clearAirportCache() {
        airportCache.evictAll()
    }

    fun getAirportByIata(context: Context?, iata: String?, callback: (NetRequestResult<Airport>) -> Unit) {
        // A null or empty code returns without ever calling the callback.
        if (iata.isNullOrEmpty()) {
            return
        }
        val cachedAirport = getAirportByIata(iata)
        if (cachedAirport != null) {
            callback(Success(cachedAirport))
        }
        else {
            GetAirportRequest(context, iata)
                .execute { result ->
                    if (result is Failure) {
                        val error = result.error
                        // Network failures are not tracked; any other failure is reported with the
                        // code and message, and the Failure still reaches the callback.
                        if (!error.isNetworkError()) {
                            "Cannot get IATA".trackError("$iata: ${error.message}")
                        }
                    }
                    else if (result is Success) {
                        // The context is set before caching, so cached airports keep the application
                        // context of the first caller.
                        result.data.context = context?.applicationContext
                        setAirportByIata(iata, result.data)
                    }
                    callback(result)
                }
        }
    }

    fun getAirportsByIata(context: Context?, trip: FlightsTrip<*>, callback: (Map<String, Airport>, complete: Boolean) -> Unit) {
        return getAirportsByIata(context, listOf(trip.departureAirport, trip.arrivalAirport), callback)
    }

    fun getAirportsByIata(context: Context?, search: FlightsSearch, callback: (Map<String, Airport>, complete: Boolean) -> Unit) {
        return getAirportsByIata(context, listOf(search.outDepartureAirport, search.outArrivalAirport), callback)
    }

    fun getAirportsByIata(context: Context?, iataList: List<String?>?, callback: (Map<String, Airport>, complete: Boolean) -> Unit) {
        if (iataList == null) {
            return
        }
        val retList: MutableMap<String, Airport> = ArrayMap()
        for (iata in iataList) {
            iata?.let {
                getAirportByIata(context, iata) { result ->
                    if (result is Success){
                        retList[it] = result.data
                    }
                    // This runs after each lookup, whether it succeeds or fails. For "ATH" and
                    // "LHR", the first call sees one airport with complete false and the second
                    // sees two with complete true. A null, empty or repeated code keeps the map
                    // smaller than the list, so complete stays false.
                    callback(retList, retList.size == iataList.size)
                }
            }
        }
    }

}
