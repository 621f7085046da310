/*
 * Loads languages.json from the configuration base URL and decodes the response body into
 * SupportedLanguage entries with the shared Gson.
 */
package gr.elnovan.android.config

import android.content.Context

import com.google.gson.reflect.TypeToken

import gr.elnovan.android.json.gson

class ListSupportedLanguagesRequest(context: Context?) : ConfigurationRequest<List<SupportedLanguage>>(context) {

    override val url: String
        get() = "$baseUrl3m/languages.json"

    override fun convertToResult(responseBody: String): List<SupportedLanguage> {
        // Capturing the type here lets Gson build typed elements, not maps.
        val type = object: TypeToken<List<SupportedLanguage>>(){}.type
        return gson.fromJson<Any?>(responseBody, type) as List<SupportedLanguage>
    }


}
