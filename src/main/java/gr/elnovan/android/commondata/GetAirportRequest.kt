/*
 * Fetches one airport by IATA code from the common data service. It asks for inactive entries too,
 * in the device language only, and never reuses a cached answer.
 */
package gr.elnovan.android.commondata

import android.content.Context
import com.google.gson.reflect.TypeToken
import gr.elnovan.android.extensions.text.getDeviceLanguage
import gr.elnovan.android.json.gson
import gr.elnovan.android.netrequests.ALWAYS_EXPIRED

class GetAirportRequest(context: Context?, val iata: String) : CommonDataRequest<Airport>(context) {
    /**
     * The getter rebuilds the query string on each read, so later parameter changes are included.
     */
    override val url: String
        get() = "$baseURL/airports/db/$iata?${mQuery.create()}"

    init {
        mQuery.addParameter("AllLanguages", false).addParameter("ActiveOnly", false)

        setLanguage(getDeviceLanguage())
    }

    /**
     * The service replies with a list and only its first element is kept; an empty list or a null
     * parse makes this throw.
     */
    override fun convertToResult(responseBody: String)
        = gson.fromJson<List<Airport>>(responseBody, object: TypeToken<List<Airport>>() {}.type)
        ?.get(0) as Airport

    override val method: String
        get() = "GET"
    override val cacheDurationInner: Long
        get() = ALWAYS_EXPIRED
}
