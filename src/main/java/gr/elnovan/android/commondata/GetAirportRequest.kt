package gr.elnovan.android.commondata

import android.content.Context
import com.google.gson.reflect.TypeToken
import gr.elnovan.android.extensions.text.deviceLanguage
import gr.elnovan.android.json.gson
import kotlin.TypeCastException

/**
 * Fetches one airport by IATA code, including inactive ones, in the device language.
 */
class GetAirportRequest(context: Context?, val iata: String) : CommonDataRequest<Airport>(context) {
    override fun getUrl(): String {
        return "$baseURL/airports/db/$iata?${mQuery.create()}"
    }

    init {
        mQuery.addParameter("AllLanguages", false).addParameter("ActiveOnly", false)

        setLanguage(deviceLanguage)
    }

    /**
     * The response is a list; only the first entry is used, and a null body throws. An empty list
     * throws from get(0).
     */
    override fun convertToResult(responseBody: String)
        = gson.fromJson<List<Airport>>(responseBody, object: TypeToken<List<Airport>>() {}.type)
        ?.get(0)
        ?: throw TypeCastException("null cannot be cast to non-null type gr.elnovan.android.commondata.Airport")

    override fun getMethod() = "GET"
    /**
     * A negative duration, here -1, is passed as the cache time for this request.
     */
    override fun getCacheDurationInner(): Long = -1
}
