/*
 * Fetches countries.json under the configuration base URL and parses the body with the shared Gson
 * into SupportedCountry objects.
 */
package gr.elnovan.android.config

import android.content.Context

import com.google.gson.reflect.TypeToken

import gr.elnovan.android.json.gson

class ListSupportedCountriesRequest(context: Context?) : ConfigurationRequest<List<SupportedCountry>>(context) {

    override val url: String
        get() = "$baseUrl3m/countries.json"

    override fun convertToResult(responseBody: String): List<SupportedCountry> {
        // The TypeToken keeps the list's element type despite generic erasure.
        val type = object: TypeToken<List<SupportedCountry>>(){}.type
        return gson.fromJson<Any?>(responseBody, type) as List<SupportedCountry>
    }
}
