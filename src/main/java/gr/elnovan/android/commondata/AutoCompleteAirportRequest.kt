/*
 * Requests airports matching a keyword from the common-data service. The constructor fills the
 * shared query with the keyword, active-only, full search mode, a 1000-result cap and the device
 * language, and url then appends that query to the airports endpoint. The JSON reply is parsed by
 * Gson into airports, cached for an hour, with a five-second timeout.
 */
package gr.elnovan.android.commondata

import android.content.Context
import com.google.gson.reflect.TypeToken
import gr.elnovan.android.datetime.hour
import gr.elnovan.android.datetime.seconds
import gr.elnovan.android.extensions.text.getDeviceLanguage
import gr.elnovan.android.json.gson

private const val PARAM_KEYWORD: String = "Keyword"
private const val PARAM_MODE: String = "Mode"
private const val PARAM_NUMBER_OF_RESULTS: String = "NumberOfResults"
private const val DEFAULT_NUMBER_OF_RESULTS: Int = 1000


class AutoCompleteAirportRequest(ctxt: Context?, val keyword: CharSequence): CommonDataRequest<List<Airport>>(ctxt) {

    init {
        mQuery.addParameter(PARAM_KEYWORD, keyword)
                .addParameter(PARAM_ACTIVE_ONLY, true)
                .addParameter(PARAM_MODE, SearchMode.Full.value)
                .addParameter(PARAM_NUMBER_OF_RESULTS, DEFAULT_NUMBER_OF_RESULTS)
        setLanguage(getDeviceLanguage())
    }

    override val url: String
        get() = "$baseURL/airports?${mQuery.create()}"

    override val cacheDurationInner: Long
        get() = 1.hour.inMillis

    override val timeout: Long
        get() = 5.seconds.inMillis

    override fun convertToResult(responseBody: String): List<Airport> {
        // TypeToken captures List<Airport> at runtime, since erasure would otherwise leave Gson
        // unable to know the element type.
        val type = object : TypeToken<List<Airport>>() {}.type
        @Suppress("UNCHECKED_CAST")
        return gson.fromJson<Any?>(responseBody, type) as List<Airport>
    }

    override val method: String
        get() = "GET"


    /**
     * The int value, not the name, is what gets sent as the Mode parameter.
     */
    enum class SearchMode(val value: Int) {
        CodeOnly(0), CodeAndCity(1), Full(2)
    }

}
