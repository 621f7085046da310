package gr.elnovan.android.config

import android.content.Context

import com.google.gson.reflect.TypeToken

import gr.elnovan.android.json.gson

/*
    *** GetConfigurationRequest

    /flat_configs/{brand_name}/{country}/{language}/config.json
    Get a flat configuration in JSON format for the requested country,
    language and brand
 */

class GetConfigurationRequest(context: Context?, private val brand: String?, private val country: String?, private val language: String?)
    : ConfigurationRequest<Configuration>(context) {

    /**
     * Null brand, country or language are interpolated as the text "null", giving a path like
     * /flat_configs/null/GR/el/config.json.
     */
    override val url: String
        get() = "$baseUrl3m/flat_configs/$brand/$country/$language/config.json"

    override fun convertToResult(responseBody: String): Configuration {
        // Uses a TypeToken for consistency with the list requests; a plain class type would do for
        // a non-generic model.
        val modelsType = object : TypeToken<Configuration>() {}.type
        return gson.fromJson<Any>(responseBody, modelsType) as Configuration
    }
}
