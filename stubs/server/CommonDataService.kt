// Stand-in for the common-data service (base URL commondata_baseurl): airport autocomplete and
// look-up, the country list, add-on terms and conditions, airport cities and bank icons, built from
// stubs/server/data/commondata.
package gr.elnovan.android.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.Normalizer
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

object CommonDataService {

    private val LOCAL_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

    /** The language the data files hold their names in. */
    private const val DATA_LANGUAGE = "en"

    fun handle(request: Request): Any {
        if (request.method != "GET") throw HttpFailure(405, "Only GET is served")
        val path = request.segments
        return when {
            path == listOf("airports") -> autocomplete(request.query)
            path.size == 3 && path[0] == "airports" && path[1] == "db" -> airportsByCode(path[2], request.query)
            path == listOf("countries", "db") -> BackendServer.data("commondata/countries.json").asJsonArray
                    .sortedBy { it.asJsonObject.get("Name")?.asString }.toJsonArray()
            path.size == 3 && path[1] == "terms_and_conditions" -> terms(path[0], path[2])
            path.size == 2 && path[0] == "airports_cities" -> airportCity(path[1])
            path.size == 3 && path[0] == "banks" && path[2] == "icon.png" -> BackendServer.icon(path[1])
            else -> throw HttpFailure(404, "Unknown path")
        }
    }

    fun airports(): List<JsonObject> = BackendServer.data("commondata/airports.json").asJsonArray.map { it.asJsonObject }

    fun airport(code: String): JsonObject? = airports().firstOrNull { it.get("Code").asString == code }

    /** The airports a code stands for: the children of a city code, else the airport itself. */
    fun airportsFor(code: String): List<JsonObject> {
        val children = airports().filter { it.get("Parent")?.asString == code && it.get("Active").asBoolean }
        return children.ifEmpty { listOfNotNull(airport(code)) }
    }

    /** An airport as the service answers it: with its language and its current local time. */
    private fun answer(airport: JsonObject): JsonObject = airport.deepCopy().apply {
        addProperty("Language", DATA_LANGUAGE)
        addProperty("CurrentDateTime", ZonedDateTime.now(ZoneId.of(get("TimeZone").asString)).format(LOCAL_DATE_TIME))
    }

    private fun fold(s: String?) = Normalizer.normalize(s ?: "", Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase()

    /**
     * Mode 0 matches codes, 1 codes and cities, 2 also airport and country names (by word start);
     * exact codes first, then code, city, name and country matches.
     */
    private fun autocomplete(query: Map<String, String>): JsonArray {
        val keyword = fold(query["Keyword"]).trim()
        if (keyword.isEmpty()) throw HttpFailure(400, "Keyword is required")
        val activeOnly = query["ActiveOnly"]?.toBoolean() ?: true
        val mode = query["Mode"]?.toIntOrNull() ?: 2
        val limit = query["NumberOfResults"]?.toIntOrNull() ?: 10

        fun words(s: String?) = fold(s).split(Regex("[^\\p{L}\\p{N}]+"))
        fun rank(a: JsonObject): Int? {
            val code = fold(a.get("Code").asString)
            val city = a.getAsJsonObject("City")?.get("Name")?.asString
            val country = a.getAsJsonObject("Country")?.get("Name")?.asString
            return when {
                code == keyword -> 0
                code.startsWith(keyword) -> 1
                mode >= 1 && fold(city).startsWith(keyword) -> 2
                mode >= 2 && words(a.get("Name")?.asString).any { it.startsWith(keyword) } -> 3
                mode >= 2 && fold(country).startsWith(keyword) -> 4
                else -> null
            }
        }
        return airports().asSequence()
                .filter { !activeOnly || it.get("Active").asBoolean }
                .mapNotNull { a -> rank(a)?.let { a to it } }
                .sortedBy { it.second }
                .take(limit)
                .map { answer(it.first) }
                .toList().toJsonArray()
    }

    private fun airportsByCode(code: String, query: Map<String, String>): JsonArray {
        val activeOnly = query["ActiveOnly"]?.toBoolean() ?: false
        val found = airports().filter { it.get("Code").asString.equals(code, ignoreCase = true) }
                .filter { !activeOnly || it.get("Active").asBoolean }
        if (found.isEmpty()) throw HttpFailure(404, "Unknown airport $code")
        return found.map { answer(it) }.toJsonArray()
    }

    private fun airportCity(code: String): JsonObject {
        val city = airport(code)?.getAsJsonObject("City") ?: throw HttpFailure(404, "Unknown airport $code")
        return JsonObject().apply {
            add("Code", city.get("Id"))
            add("CityName", city.get("Name"))
        }
    }

    private fun terms(kind: String, id: String): JsonObject {
        val terms = BackendServer.data("commondata/terms.json").asJsonObject.getAsJsonObject(kind)?.getAsJsonObject(id)
                ?: throw HttpFailure(404, "Unknown terms $kind/$id")
        val html = StringBuilder("<h3>").append(terms.get("Title").asString).append("</h3><ol>")
        terms.getAsJsonArray("Clauses").forEach { html.append("<li>").append(it.asString).append("</li>") }
        html.append("</ol>")
        return JsonObject().apply {
            addProperty("Id", id)
            addProperty("Data", html.toString())
        }
    }
}

fun List<com.google.gson.JsonElement>.toJsonArray() = JsonArray().also { array -> forEach { array.add(it) } }
