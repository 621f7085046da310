// Stand-in for the configuration service (base URL config_baseurl): the supported brands, countries,
// languages and currencies, and the flat configuration of a brand, country and language, built from
// stubs/server/data/config.
package gr.elnovan.android.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

object ConfigService {

    fun handle(request: Request): Any {
        if (request.method != "GET") throw HttpFailure(405, "Only GET is served")
        val path = request.segments
        if (path.firstOrNull() != "3m") throw HttpFailure(404, "Unknown path")
        return when {
            path.size == 2 && path[1] == "brands.json" -> list("brands.json")
            path.size == 2 && path[1] == "countries.json" -> list("countries.json")
            path.size == 2 && path[1] == "languages.json" -> list("languages.json")
            path.size == 2 && path[1] == "currencies.json" -> list("currencies.json")
            path.size == 6 && path[1] == "flat_configs" && path[5] == "config.json" ->
                flatConfig(request, path[2], path[3], path[4])
            else -> throw HttpFailure(404, "Unknown path")
        }
    }

    private fun list(name: String): JsonArray = BackendServer.data("config/$name").asJsonArray

    private fun find(name: String, key: String, value: String): JsonObject? =
            list(name).map { it.asJsonObject }.firstOrNull { it.get(key)?.asString == value }

    /**
     * The agency's base settings, overridden by those of the country, with the identity fields set
     * from the supported lists; 404 for a brand, country or language that is not supported.
     */
    private fun flatConfig(request: Request, brand: String, country: String, language: String): JsonObject {
        val supportedBrand = find("brands.json", "Brand", brand) ?: throw HttpFailure(404, "Unknown brand $brand")
        val supportedCountry = find("countries.json", "Country", country) ?: throw HttpFailure(404, "Unknown country $country")
        find("languages.json", "Language", language) ?: throw HttpFailure(404, "Unknown language $language")

        val agency = BackendServer.data("config/agency.json").asJsonObject
        val config = agency.getAsJsonObject("Base").deepCopy()
        agency.getAsJsonObject("Countries")?.getAsJsonObject(country)?.entrySet()?.forEach { (key, value) ->
            config.add(key, value.deepCopy())
        }
        config.addProperty("Brand", brand)
        config.addProperty("Country", country)
        config.addProperty("Language", language)
        config.add("DefaultCountry", supportedBrand.get("DefaultCountry"))
        config.add("DefaultLanguage", supportedCountry.get("DefaultLanguage"))
        config.add("DefaultCurrency", supportedCountry.get("DefaultCurrency"))
        val values = mapOf("{server}" to request.serverUrl, "{brand}" to brand, "{country}" to country, "{language}" to language)
        return fill(config, values) as JsonObject
    }

    private fun fill(element: JsonElement, values: Map<String, String>): JsonElement = when {
        element.isJsonObject -> JsonObject().also { o -> element.asJsonObject.entrySet().forEach { (k, v) -> o.add(k, fill(v, values)) } }
        element.isJsonArray -> JsonArray().also { a -> element.asJsonArray.forEach { a.add(fill(it, values)) } }
        element.isJsonPrimitive && element.asJsonPrimitive.isString ->
            JsonPrimitive(values.entries.fold(element.asString) { s, (k, v) -> s.replace(k, v) })
        else -> element
    }
}
