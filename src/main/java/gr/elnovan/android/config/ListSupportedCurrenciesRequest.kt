/*
 * Requests currencies.json under the configuration base URL and turns the JSON body into a
 * SupportedCurrency list using the shared Gson.
 */
package gr.elnovan.android.config

import android.content.Context

import com.google.gson.reflect.TypeToken

import gr.elnovan.android.json.gson

class ListSupportedCurrenciesRequest(context: Context?) : ConfigurationRequest<List<SupportedCurrency>>(context) {

    override val url: String
        get() = "$baseUrl3m/currencies.json"

    override fun convertToResult(responseBody: String): List<SupportedCurrency> {
        // The anonymous subclass holds the generic type that erasure would drop.
        val type = object: TypeToken<List<SupportedCurrency>>(){}.type
        return gson.fromJson<Any?>(responseBody, type) as List<SupportedCurrency>
    }

}
