package gr.elnovan.android.config

import android.content.Context

import com.google.gson.reflect.TypeToken

import gr.elnovan.android.json.gson

/*
    *** ListSupportedBrandsRequest

    Get a list of all the supported brands.
    Return type: Array
    Return value: [ { "brand": "string" } ]
*/

class ListSupportedBrandsRequest(context: Context?) : ConfigurationRequest<List<SupportedBrand>>(context) {

    /**
     * Caching and the GET method come from ConfigurationRequest, so only the path and parsing
     * differ here.
     */
    override val url: String
        get() = "$baseUrl3m/brands.json"

    override fun convertToResult(responseBody: String): List<SupportedBrand> {
        // The TypeToken keeps List<SupportedBrand> at runtime; a plain List class would give Gson
        // maps, and the cast would fail later.
        val modelsType = object : TypeToken<List<SupportedBrand>>() {}.type
        return gson.fromJson<Any>(responseBody, modelsType) as List<SupportedBrand>
    }
}
