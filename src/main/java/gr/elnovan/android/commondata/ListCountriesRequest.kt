/*
 * Builds a GET request for the common-data base URL plus /countries/db, keeps its result cached
 * for one hour, and parses the JSON body with Gson into Country objects.
 */
package gr.elnovan.android.commondata

import android.content.Context

import com.google.gson.reflect.TypeToken

import gr.elnovan.android.datetime.hour
import gr.elnovan.android.json.gson

class ListCountriesRequest(context: Context?) : CommonDataRequest<List<Country>>(context) {

    override val url: String
        get() = baseURL + "/countries/db"

    override val cacheDurationInner: Long
        get() = 1.hour.inMillis

    override fun convertToResult(responseBody: String): List<Country> {
        // The anonymous TypeToken subclass keeps the List<Country> element type at runtime, which
        // Gson needs to build Country elements.
        val modelsType = object : TypeToken<List<Country>>() {}.type
        return gson.fromJson<Any>(responseBody, modelsType) as List<Country>
    }

    override val method: String
        get() = "GET"
}
