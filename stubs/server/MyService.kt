// Stand-in for the account service (base URL my_baseurl) and the consent service (consent_baseurl):
// a plain sign-in page that opens a session and bounces to the configuration's sign-in bounce URL
// with the token; people, sessions and passwords; the flight reservations booked with one of the
// person's e-mails; price alerts with results worked out from the flight schedule; travel buddies;
// consent records; push-notification devices. Accounts start from stubs/server/data/my/people.json.
package gr.elnovan.android.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object MyService {

    private val ZONED = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ")
    private const val COOKIE = "my_session"
    private const val MIN_PASSWORD_LENGTH = 6
    private const val MAX_ALERT_DATES = 40
    private const val FLEXIBLE_WEEKS = 8L
    private const val DEFAULT_STAY_DAYS = 7L
    private const val RELAXED_DAYS = 2L
    private val GENDERS = setOf("Male", "Female")
    private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}")

    class Person(val id: String, var password: String, val user: JsonObject) {
        val buddies = ConcurrentHashMap<String, JsonObject>()
        val alerts = ConcurrentHashMap<String, JsonObject>()
        val emails: List<String> get() = user.getAsJsonArray("emails").map { it.asJsonObject.string("email")!! }
    }

    private val nextId = AtomicLong(5000)
    private val sessions = ConcurrentHashMap<String, String>()
    internal val devices = ConcurrentHashMap<String, JsonObject>()

    /** E-mail (lower case) to consent type to record. */
    private val consents = ConcurrentHashMap<String, MutableMap<String, JsonObject>>()

    private val people: MutableMap<String, Person> by lazy {
        val map = ConcurrentHashMap<String, Person>()
        BackendServer.data("my/people.json").asJsonObject.getAsJsonArray("People").map { it.asJsonObject }.forEach { p ->
            val user = p.deepCopy()
            listOf("password", "travel_buddies", "price_alerts", "consents").forEach { user.remove(it) }
            user.addProperty("type", "Customer")
            user.addProperty("has_password", true)
            user.add("roles", JsonArray())
            user.add("account_creation_info", JsonObject().apply { addProperty("id", p.string("id")); addProperty("reason", "SignUp"); addProperty("platform", "Web") })
            listOf("emails", "phones", "addresses").forEach { key -> user.getAsJsonArray(key).forEach { withId(it.asJsonObject) } }
            user.getAsJsonArray("emails").forEach { it.asJsonObject.addProperty("verified", p.get("verified").asBoolean) }
            val person = Person(p.string("id")!!, p.string("password")!!, user)
            p.getAsJsonArray("travel_buddies").forEach { b -> withId(b.asJsonObject.deepCopy()).let { person.buddies[it.string("id")!!] = it } }
            p.getAsJsonArray("price_alerts").forEach { a ->
                val alert = a.asJsonObject.deepCopy()
                alert.remove("DaysFromToday")?.asJsonObject?.entrySet()?.forEach { (k, v) -> alert.addProperty(k, LocalDate.now().plusDays(v.asLong).toString()) }
                withId(alert).let { person.alerts[it.string("id")!!] = it }
            }
            val email = person.emails.first().lowercase()
            p.getAsJsonObject("consents").entrySet().forEach { (type, status) ->
                consents.getOrPut(email) { ConcurrentHashMap() }[type] = consent(type, status.asBoolean, user.getAsJsonObject("localization_settings"))
            }
            map[person.id] = person
        }
        map
    }

    private fun withId(o: JsonObject): JsonObject = o.apply { if (string("id") == null) addProperty("id", nextId.incrementAndGet().toString()) }

    // region routing

    fun handle(request: Request): Any {
        val path = request.segments
        val method = request.method
        if (path.firstOrNull() == "sign_in") return when {
            path.size == 1 && method == "GET" -> signInPage(request, null)
            path.size == 1 && method == "POST" -> signIn(request)
            path == listOf("sign_in", "done") -> bounce(request)
            else -> throw HttpFailure(404, "Unknown path")
        }
        val person = person(request)
        return when {
            path.size == 2 && path[0] == "people" && method == "GET" -> self(person, path[1]).user
            path.size == 2 && path[0] == "people" && method == "PUT" -> updateUser(self(person, path[1]), request.bodyJson().asJsonObject)
            path.size == 3 && path[0] == "people" && path[2] == "password" && method == "PUT" -> changePassword(self(person, path[1]), request.bodyJson().asJsonObject)
            path == listOf("sessions") && method == "DELETE" -> JsonObject().also { sessions.remove(token(request)) }
            path == listOf("flight_reservations") && method == "GET" -> flightReservations(person, request.query)
            path.size == 2 && path[0] == "flight_reservations" && method == "GET" -> flightReservation(ownBooking(person, path[1]))
            path.size == 3 && path[0] == "flight_reservations" && path[2] == "fare_rules" && method == "GET" ->
                fareRules(ownBooking(person, path[1]))
            path == listOf("flights_price_alerts") && method == "GET" -> person.alerts.values.sortedBy { it.string("id")!!.toLong() }.map { alert(it) }.toJsonArray()
            path == listOf("flights_price_alerts") && method == "POST" -> saveAlert(person, null, request.bodyJson().asJsonObject)
            path.size == 2 && path[0] == "flights_price_alerts" && method == "PUT" -> saveAlert(person, ownAlert(person, path[1]).string("id"), request.bodyJson().asJsonObject)
            path.size == 2 && path[0] == "flights_price_alerts" && method == "DELETE" -> JsonObject().also { person.alerts.remove(ownAlert(person, path[1]).string("id")) }
            path.size == 3 && path[0] == "flights_price_alerts" && method == "GET" && path[2] in setOf("results", "relaxed_results") ->
                alertResults(ownAlert(person, path[1]), path[2] == "relaxed_results", request.query)
            path == listOf("travel_buddies") && method == "GET" -> person.buddies.values.sortedBy { it.string("id")!!.toLong() }.toJsonArray()
            path == listOf("travel_buddies") && method == "POST" -> saveBuddy(person, null, request.bodyJson().asJsonObject)
            path.size == 2 && path[0] == "travel_buddies" && method == "PUT" -> saveBuddy(person, ownBuddy(person, path[1]).string("id"), request.bodyJson().asJsonObject)
            path.size == 2 && path[0] == "travel_buddies" && method == "DELETE" -> JsonObject().also { person.buddies.remove(ownBuddy(person, path[1]).string("id")) }
            path == listOf("preferences", "devices", "register") && method == "POST" -> registerDevice(person, request.bodyJson().asJsonObject)
            path == listOf("preferences", "devices", "unregister") && method == "POST" -> unregisterDevice(person, request.bodyJson().asJsonObject)
            else -> throw HttpFailure(404, "Unknown path")
        }
    }

    /** The consent service: records per user (e-mail), for the signed-in person's own e-mails. */
    fun handleConsents(request: Request): Any {
        val person = person(request)
        if (request.segments != listOf("records")) throw HttpFailure(404, "Unknown path")
        fun own(email: String?) = email?.takeIf { e -> person.emails.any { it.equals(e, ignoreCase = true) } }?.lowercase()
                ?: throw HttpFailure(403, "Not your records")
        return when (request.method) {
            "GET" -> {
                val records = consents[own(request.query["user_id"])]?.values?.takeIf { it.isNotEmpty() } ?: throw HttpFailure(404, "No records")
                JsonObject().apply { add("records", records.map { r -> JsonObject().apply { add("type", r.get("type")); add("status", r.get("status")) } }.toJsonArray()) }
            }
            "POST" -> {
                val records = request.bodyJson().asJsonObject.getAsJsonArray("records")?.map { it.asJsonObject } ?: throw HttpFailure(400, "records are required")
                val types = setOf("newsletter", "post_sales", "cart_abandonment", "flightright")
                records.forEach { r ->
                    if (r.string("type") !in types) throw HttpFailure(400, "Unknown consent type ${r.string("type")}")
                    if (r.get("status")?.isJsonPrimitive != true) throw HttpFailure(400, "status is required")
                    own(r.string("user_id"))
                }
                records.forEach { r ->
                    consents.getOrPut(own(r.string("user_id"))) { ConcurrentHashMap() }[r.string("type")!!] =
                            consent(r.string("type")!!, r.get("status").asBoolean, r.getAsJsonObject("localization_settings"))
                }
                JsonObject().apply { add("records", records.toJsonArray()) }
            }
            else -> throw HttpFailure(405, "Method not allowed")
        }
    }

    private fun consent(type: String, status: Boolean, settings: JsonObject?) = JsonObject().apply {
        addProperty("type", type)
        addProperty("status", status)
        settings?.let { add("localization_settings", it) }
        addProperty("updated_at", java.time.ZonedDateTime.now().format(ZONED))
    }

    private fun token(request: Request): String? =
            request.exchange.requestHeaders.getFirst("Authorization")?.removePrefix("token ")?.trim()?.takeIf { it.isNotEmpty() }

    private fun person(request: Request): Person =
            token(request)?.let { sessions[it] }?.let { people[it] } ?: throw HttpFailure(401, "Not signed in")

    private fun self(person: Person, id: String): Person = if (person.id == id) person else throw HttpFailure(403, "Not your account")

    // endregion

    // region sign in

    private fun bounceUrl(request: Request) = BackendServer.data("config/agency.json").asJsonObject.getAsJsonObject("Base")
            .string("AndroidSignInBounceUrl")!!.replace("{server}", request.serverUrl)

    private fun signInPage(request: Request, error: String?): Reply {
        val form = BookingService.form(request)
        return BookingService.html("Sign in", (error?.let { "<p style='color:#b00020'>${BookingService.escape(it)}</p>" } ?: "") +
                "<form method='post' action='${request.serverUrl}/my/sign_in'>" +
                BookingService.hidden("brand", form["brand"] ?: "") + BookingService.hidden("language", form["language"] ?: "") +
                "<p><label>E-mail<br><input type='email' name='email' value='${BookingService.escape(form["email"] ?: "")}'></label></p>" +
                "<p><label>Password<br><input type='password' name='password'></label></p>" +
                "<p><button>Sign in</button></p></form>")
    }

    private fun signIn(request: Request): Reply {
        val form = BookingService.form(request)
        val email = form["email"]?.trim() ?: ""
        val person = people.values.firstOrNull { p -> p.emails.any { it.equals(email, ignoreCase = true) } }
        if (person == null || person.password != form["password"]) return signInPage(request, "The e-mail or password is not right.")
        val token = UUID.randomUUID().toString().replace("-", "")
        sessions[token] = person.id
        return Reply(303, "text/html; charset=utf-8", ByteArray(0),
                mapOf("Location" to bounceUrl(request), "Set-Cookie" to "$COOKIE=$token; Path=/my; HttpOnly"))
    }

    /** The bounce page: the session of the cookie as the JSON the app reads from the page body. */
    private fun bounce(request: Request): Reply {
        val token = request.exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
                .firstOrNull { it.startsWith("$COOKIE=") }?.substringAfter('=')
        val personId = token?.let { sessions[it] } ?: return Reply(303, "text/html; charset=utf-8", ByteArray(0),
                mapOf("Location" to "${request.serverUrl}/my/sign_in"))
        val json = BackendServer.gson.toJson(mapOf("access_token" to token, "person_id" to personId))
        return Reply(200, "text/html; charset=utf-8", "<html><body>$json</body></html>".toByteArray())
    }

    // endregion

    // region people

    private fun updateUser(person: Person, body: JsonObject): JsonObject {
        val user = person.user
        listOf("first_name", "last_name", "middle_name").forEach { key ->
            if (body.has(key)) body.string(key)?.trim()?.takeIf { it.isNotEmpty() }?.let { user.addProperty(key, it) } ?: user.remove(key)
        }
        body.string("gender_code")?.let { if (it !in GENDERS) throw HttpFailure(400, "Unknown gender_code $it"); user.addProperty("gender_code", it) }
        body.getAsJsonObject("localization_settings")?.let { user.add("localization_settings", it) }
        val emails = merge(user.getAsJsonArray("emails"), body, "emails") { e ->
            val address = e.string("email")?.trim()
            if (address?.matches(EMAIL) != true) throw HttpFailure(400, "email $address is not valid")
            if (people.values.any { it !== person && it.emails.any { a -> a.equals(address, ignoreCase = true) } })
                throw HttpFailure(409, "$address belongs to another account")
            e.addProperty("verified", user.getAsJsonArray("emails").any { it.asJsonObject.string("email").equals(address, true) && it.asJsonObject.get("verified")?.asBoolean == true })
        }
        if (emails.size() == 0) throw HttpFailure(400, "At least one e-mail is required")
        val phones = merge(user.getAsJsonArray("phones"), body, "phones") { p ->
            if (p.string("phone")?.matches(Regex("\\+?[0-9 ()\\-]{6,20}")) != true) throw HttpFailure(400, "phone ${p.string("phone")} is not valid")
        }
        val addresses = merge(user.getAsJsonArray("addresses"), body, "addresses") { a ->
            listOf("street", "city", "zip_code").firstOrNull { a.string(it).isNullOrBlank() }?.let { throw HttpFailure(400, "address $it is required") }
        }
        user.add("emails", emails)
        user.add("phones", phones)
        user.add("addresses", addresses)
        return user
    }

    /**
     * The list the body sends (under the name or name_attributes) replaces the stored one: entries
     * with _destroy go, entries with an id keep it, new entries get one. With no list the stored one stays.
     */
    private fun merge(stored: JsonArray, body: JsonObject, name: String, check: (JsonObject) -> Unit): JsonArray {
        val sent = (body.getAsJsonArray(name) ?: body.getAsJsonArray("${name}_attributes"))?.map { it.asJsonObject.deepCopy() } ?: return stored
        fun sameAs(item: JsonObject, other: JsonObject) = if (name == "emails") item.string("email").equals(other.string("email"), ignoreCase = true)
                else item.entrySet().all { (k, v) -> k == "id" || other.get(k) == v }
        return sent.filter { it.string("_destroy") != "1" }.onEach { item ->
            item.remove("_destroy")
            item.string("id")?.let { id -> if (stored.none { it.asJsonObject.string("id") == id }) throw HttpFailure(404, "Unknown $name id $id") }
            check(item)
            if (item.string("id") == null) stored.map { it.asJsonObject }.firstOrNull { sameAs(item, it) }?.let { item.add("id", it.get("id")) }
            withId(item)
        }.distinctBy { it.entrySet().filter { (k, _) -> k != "id" }.toString() }.toJsonArray()
    }

    private fun changePassword(person: Person, body: JsonObject): JsonObject {
        val password = body.string("password") ?: throw HttpFailure(400, "password is required")
        if (password.length < MIN_PASSWORD_LENGTH) throw HttpFailure(400, "The password needs at least $MIN_PASSWORD_LENGTH characters")
        person.password = password
        return JsonObject().apply { addProperty("id", person.id) }
    }

    private fun registerDevice(person: Person, body: JsonObject): JsonObject {
        val token = body.string("token")?.takeIf { it.isNotEmpty() } ?: throw HttpFailure(400, "token is required")
        devices[token] = body.deepCopy().apply { addProperty("person_id", person.id) }
        return JsonObject().apply { addProperty("token", token) }
    }

    private fun unregisterDevice(person: Person, body: JsonObject): JsonObject {
        val token = body.string("token") ?: throw HttpFailure(400, "token is required")
        val device = devices[token] ?: throw HttpFailure(404, "Unknown device")
        if (device.string("person_id") != person.id) throw HttpFailure(403, "Not your device")
        devices.remove(token)
        return JsonObject().apply { addProperty("token", token) }
    }

    // endregion

    // region travel buddies

    private fun ownBuddy(person: Person, id: String) = person.buddies[id] ?: throw HttpFailure(404, "Unknown travel buddy $id")

    private fun saveBuddy(person: Person, id: String?, body: JsonObject): JsonObject {
        val buddy = JsonObject()
        listOf("first_name", "last_name").forEach { key ->
            buddy.addProperty(key, body.string(key)?.trim()?.takeIf { it.isNotEmpty() } ?: throw HttpFailure(400, "$key is required"))
        }
        body.string("gender_code")?.let { if (it !in GENDERS) throw HttpFailure(400, "Unknown gender_code $it"); buddy.addProperty("gender_code", it) }
        body.string("date_of_birth")?.let {
            val date = try { LocalDate.parse(it.take(10)) } catch (e: DateTimeParseException) { throw HttpFailure(400, "date_of_birth is not a date") }
            if (date.isAfter(LocalDate.now())) throw HttpFailure(400, "date_of_birth is in the future")
            buddy.addProperty("date_of_birth", date.toString())
        }
        body.string("email_address")?.takeIf { it.isNotEmpty() }?.let { if (!it.matches(EMAIL)) throw HttpFailure(400, "email_address is not valid"); buddy.addProperty("email_address", it) }
        buddy.addProperty("id", id ?: nextId.incrementAndGet().toString())
        person.buddies[buddy.string("id")!!] = buddy
        return buddy
    }

    // endregion

    // region price alerts

    private fun ownAlert(person: Person, id: String) = person.alerts[id] ?: throw HttpFailure(404, "Unknown price alert $id")

    private fun date(o: JsonObject, name: String): LocalDate? = try {
        o.string(name)?.let { LocalDate.parse(it.take(10)) }
    } catch (e: DateTimeParseException) {
        throw HttpFailure(400, "$name is not a date")
    }

    private fun saveAlert(person: Person, id: String?, body: JsonObject): JsonObject {
        val alert = body.deepCopy()
        listOf("origin_airport_codes", "destination_airport_codes").forEach { key ->
            val codes = alert.getAsJsonArray(key)?.map { it.asString }?.takeIf { it.isNotEmpty() } ?: throw HttpFailure(400, "$key are required")
            codes.firstOrNull { CommonDataService.airportsFor(it).isEmpty() }?.let { throw HttpFailure(400, "Unknown airport $it") }
        }
        val departure = date(alert, "departure_date")
        val ret = date(alert, "return_date")
        val min = date(alert, "min_departure_date")
        val max = date(alert, "max_departure_date")
        when {
            alert.string("dates_type") == "Flexible" -> {
                val days = listOf(alert.int("min_departure_day"), alert.int("max_departure_day"))
                if (days.any { it !in 1..7 } || days[0] > days[1]) throw HttpFailure(400, "min_departure_day and max_departure_day must be days 1 to 7")
            }
            departure != null -> if (ret != null && ret.isBefore(departure)) throw HttpFailure(400, "return_date is before departure_date")
            min != null && max != null -> if (max.isBefore(min)) throw HttpFailure(400, "max_departure_date is before min_departure_date")
            else -> throw HttpFailure(400, "The departure dates are required")
        }
        if (alert.string("min_stay_duration") != null && alert.int("min_stay_duration") > alert.int("max_stay_duration"))
            throw HttpFailure(400, "min_stay_duration is above max_stay_duration")
        if (alert.int("email_interval") !in setOf(1, 7)) throw HttpFailure(400, "email_interval must be 1 or 7")
        alert.string("max_price")?.let { if (it.toBigDecimalOrNull()?.signum() != 1) throw HttpFailure(400, "max_price must be above zero") }
        listOf("expired", "upcoming").forEach { alert.remove(it) }
        if (alert.string("active") == null) alert.addProperty("active", true)
        alert.addProperty("id", id ?: nextId.incrementAndGet().toString())
        person.alerts[alert.string("id")!!] = alert
        return alert(alert)
    }

    /** An alert as answered: with expired (no departure date left) and upcoming (departures ahead). */
    private fun alert(stored: JsonObject) = stored.deepCopy().apply {
        val last = if (string("dates_type") == "Flexible") null else date(this, "departure_date") ?: date(this, "max_departure_date")
        val expired = last != null && last.isBefore(LocalDate.now())
        addProperty("expired", expired)
        addProperty("upcoming", !expired)
    }

    /** The departure (and return) dates an alert asks about, from today on. */
    private fun alertDates(alert: JsonObject): List<Pair<LocalDate, LocalDate?>> {
        val today = LocalDate.now()
        val oneWay = alert.get("one_way")?.takeUnless { it.isJsonNull }?.asBoolean ?: (alert.string("return_date") == null && alert.string("min_stay_duration") == null)
        fun stays(): List<Long> = if (alert.string("min_stay_duration") != null) (alert.int("min_stay_duration")..alert.int("max_stay_duration")).map { it.toLong() }
                else listOf(DEFAULT_STAY_DAYS)
        val departure = date(alert, "departure_date")
        val departures: List<LocalDate> = when {
            alert.string("dates_type") == "Flexible" -> {
                val days = alert.int("min_departure_day")..alert.int("max_departure_day")
                (1L..FLEXIBLE_WEEKS * 7).map { today.plusDays(it) }.filter { it.dayOfWeek.value in days }
            }
            departure != null -> return if (departure.isBefore(today)) emptyList() else listOf(departure to (if (oneWay) null else date(alert, "return_date") ?: departure.plusDays(stays().first())))
            else -> generateSequence(date(alert, "min_departure_date")) { it.plusDays(1) }.takeWhile { !it.isAfter(date(alert, "max_departure_date")) }.toList()
        }
        return departures.filter { !it.isBefore(today) }.flatMap { d -> if (oneWay) listOf(d to null) else stays().map { d to d.plusDays(it) } }.take(MAX_ALERT_DATES)
    }

    private fun alertResults(alert: JsonObject, relaxed: Boolean, query: Map<String, String>): JsonArray {
        val origins = alert.getAsJsonArray("origin_airport_codes").map { it.asString }
        val destinations = alert.getAsJsonArray("destination_airport_codes").map { it.asString }
        val maxPrice = alert.string("max_price")?.toLong()
        val direct = alert.get("direct")?.takeUnless { it.isJsonNull }?.asBoolean == true
        fun results(dates: List<Pair<LocalDate, LocalDate?>>, direct: Boolean, maxPrice: Long?) = dates.flatMap { (out, ret) ->
            origins.flatMap { from -> destinations.mapNotNull { to -> FlightsService.cheapest(from, to, out, ret, direct) } }
        }.filter { maxPrice == null || it.getAsJsonObject("CostBreakDown").get("TotalCost").asLong <= maxPrice }.map { result(it) }
        val strict = results(alertDates(alert), direct, maxPrice)
        val found = if (!relaxed) strict else {
            val widened = alertDates(alert).flatMap { (out, ret) -> (-RELAXED_DAYS..RELAXED_DAYS).map { out.plusDays(it) to ret?.plusDays(it) } }
                    .filter { !it.first.isBefore(LocalDate.now()) }.distinct().take(MAX_ALERT_DATES * 2)
            results(widened, false, null).filter { it !in strict }
        }
        val page = query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val perPage = query["per_page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 50
        return found.distinct().sortedBy { it.string("price")!!.toBigDecimal() }.drop((page - 1) * perPage).take(perPage).toJsonArray()
    }

    private fun result(journey: JsonObject) = JsonObject().apply {
        val out = journey.getAsJsonObject("OutTrip")
        val ret = journey.getAsJsonObject("ReturnTrip")
        val legs = out.getAsJsonArray("Legs").map { it.asJsonObject }
        addProperty("from", legs.first().string("From"))
        addProperty("to", legs.last().string("To"))
        addProperty("departure", legs.first().string("StartDateTime")!!.take(10))
        ret?.let { addProperty("return", it.getAsJsonArray("Legs")[0].asJsonObject.string("StartDateTime")!!.take(10)) }
        addProperty("price", decimal(journey.getAsJsonObject("CostBreakDown").get("TotalCost").asLong))
        addProperty("airline", journey.string("Carrier"))
        addProperty("direct", listOfNotNull(out, ret).all { it.getAsJsonArray("Legs").size() == 1 })
    }

    // endregion

    // region flight reservations

    private fun ownBooking(person: Person, id: String): BookingService.Booking {
        val booking = BookingService.booking(id)
        if (person.emails.none { it.equals(booking.email, ignoreCase = true) }) throw HttpFailure(404, "Unknown flight reservation $id")
        return booking
    }

    private fun flightReservations(person: Person, query: Map<String, String>): JsonArray {
        val page = query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val size = query["page_size"]?.toIntOrNull()?.coerceAtLeast(1) ?: 20
        return BookingService.bookingsFor(person.emails).map { flightReservation(it) }
                .filter { r -> listOf("cancelled", "paid", "flown").all { f -> query[f]?.toBoolean()?.let { r.get(f).asBoolean == it } ?: true } }
                .drop((page - 1) * size).take(size).toJsonArray()
    }

    private fun decimal(cents: Long) = cents.toBigDecimal().movePointLeft(2).toPlainString()

    private fun eur(multi: JsonObject?) = multi?.string("EUR")?.toLong()

    private fun zoned(local: String, zone: ZoneId) = LocalDateTime.parse(local.take(19)).atZone(zone).format(ZONED)

    /** A reservation of the flights service as the account service shows it. */
    fun flightReservation(b: BookingService.Booking): JsonObject {
        val r = BookingService.answer(b)
        val paid = b.status == "Booked"
        val ticketless = r.get("IsTicketless").asBoolean
        val agencyZone = ZoneId.of(BackendServer.data("config/agency.json").asJsonObject.getAsJsonObject("Base").string("DefaultTimezone"))
        val trips = listOfNotNull(b.journey.getAsJsonObject("OutTrip"), b.journey.getAsJsonObject("ReturnTrip"))
        val legIds = mutableListOf<String>()
        val tripsJson = trips.mapIndexed { t, trip ->
            JsonObject().apply {
                addProperty("id", "${b.id}-T$t")
                addProperty("is_red_eye", trip.get("IsRedEye").asBoolean)
                addProperty("has_day_change", trip.get("HasDayChange").asBoolean)
                addProperty("duration_minutes", trip.get("DurationInMinutes").asLong)
                add("segments", trip.getAsJsonArray("Legs").mapIndexed { l, leg -> myLeg("${b.id}-T$t-L$l".also { legIds += it }, leg.asJsonObject, r) }.toJsonArray())
            }
        }
        val lastArrival = trips.last().getAsJsonArray("Legs").last().asJsonObject
        val sale = r.getAsJsonObject("SaleInfo")
        val fees = sale?.getAsJsonArray("Fees")?.associate { it.asJsonObject.string("Name")!! to it.asJsonObject.string("Amount")!!.toLong() } ?: emptyMap()
        val selections = r.getAsJsonObject("AddOns").getAsJsonArray("AddOnsSelections").map { it.asJsonObject }
        val variants = selections.mapNotNull { s ->
            val addOn = r.getAsJsonObject("AddOns").getAsJsonArray("AvailableAddOns").map { it.asJsonObject }.firstOrNull { it.string("Id") == s.string("AddOnId") }
            addOn?.getAsJsonArray("Variants")?.map { it.asJsonObject }?.firstOrNull { it.string("Id") == s.string("SelectedVariantId") }?.let { addOn to it }
        }.filter { (_, v) -> v.string("Name") != "NullVariant" }
        val passengers = r.getAsJsonArray("PassengerInfos").map { it.asJsonObject }
        val farePrices = b.journey.getAsJsonObject("CostBreakDown").getAsJsonObject("FarePrices")
        val ticketPrice = sale?.string("TicketPrice")?.toLong()
        val baggageFee = passengers.sumOf { p -> p.getAsJsonObject("Ancillaries")?.getAsJsonObject("Baggages")?.getAsJsonArray("Options")?.sumOf { it.asJsonObject.string("Price")?.toLong() ?: 0L } ?: 0L }
        val selectedPackage = r.getAsJsonObject("SelectedSupportPackage")
        val insurance = r.getAsJsonObject("TravelInsurance")
        val quotation = insurance.getAsJsonObject("SelectedQuotation")
        val waiver = r.getAsJsonObject("CancellationWaiver").takeIf { r.get("IsCancellationWaiverSelected").asBoolean }
        val settings = b.search.getAsJsonObject("LocalizationSettings")?.let { s ->
            JsonObject().apply { listOf("Brand", "Country", "Language", "Currency").forEach { k -> s.get(k)?.let { add(k.lowercase(), it) } } }
        }
        val contact = r.getAsJsonObject("ContactInfo")

        return JsonObject().apply {
            addProperty("id", b.id)
            addProperty("pnr", r.string("RecordLocator"))
            addProperty("order_id", b.id)
            addProperty("number_of_baggages", passengers.sumOf { p -> p.getAsJsonObject("Ancillaries")?.getAsJsonObject("Baggages")?.getAsJsonArray("Options")?.sumOf { it.asJsonObject.int("Count") } ?: 0 })
            r.string("LastTicketDate")?.let { if (b.status == "Reserved") addProperty("payment_due_at", zoned(it, agencyZone)) }
            addProperty("reserved_at", b.createdAt.atZone(agencyZone).format(ZONED))
            if (!ticketless) addProperty("online_check_url", "https://checkin.elnovan.example/${r.string("GdsType")?.lowercase()}/${r.string("RecordLocator")}")
            addProperty("paid", paid)
            addProperty("cancelled", b.cancelled)
            addProperty("flown", LocalDateTime.parse(lastArrival.string("EndDateTime")).atZone(zone(lastArrival.string("To")!!)).toInstant().isBefore(Instant.now()))
            addProperty("flights_reservation_id", b.id)
            add("trips", tripsJson.toJsonArray())
            settings?.let { add("localization_settings", it); add("market", it.get("country")) }
            sale?.let { addProperty("payment_type_code", it.string("PaymentType")) }
            add("price_breakdown", JsonObject().apply {
                fun money(name: String, cents: Long?) { if (cents != null) { addProperty(name, decimal(cents)); addProperty("${name}_currency_code", "EUR") } }
                money("total", ticketPrice?.plus(fees.values.sum()) ?: (b.journey.getAsJsonObject("CostBreakDown").get("TotalCost").asLong + baggageFee))
                money("paid_price", if (paid) ticketPrice?.plus(fees.values.sum()) else null)
                money("ticket_cost", b.journey.getAsJsonObject("CostBreakDown").get("TotalCost").asLong)
                money("service_fee", b.journey.getAsJsonObject("CostBreakDown").get("ServiceFee").asLong)
                money("ancillary_baggage_fee", baggageFee.takeIf { it > 0 })
                money("payment_method_fee", fees["PaymentMethodFee"])
                money("support_package_fee", fees["SupportPackage"])
                money("insurance_contract_fee", fees["TravelInsurance"])
                money("cancellation_waiver_fee", fees["CancellationWaiver"])
                variants.forEach { (addOn, v) ->
                    val cents = v.string("Amount")!!.toBigDecimal().movePointRight(2).toLong()
                    if (addOn.string("AddOnType") == "FlexibleTicket") money("flexible_ticket_fee", cents) else money("delayed_baggage_service_fee", cents)
                }
                listOf("Adult" to "adult", "Child" to "child", "Infant" to "infant").forEach { (k, name) ->
                    farePrices.getAsJsonObject("${k}Price")?.let { money("${name}_price_per_person", it.get("PricePerPerson").asLong) }
                }
            })
            add("payment_options", r.getAsJsonArray("AvailablePaymentOptions").map { it.asJsonObject }.distinctBy { it.string("PaymentType") }.map { o ->
                JsonObject().apply {
                    addProperty("reference", r.string("RecordLocator"))
                    addProperty("amount", decimal((ticketPrice ?: 0L) + (fees.values.sum() - (fees["PaymentMethodFee"] ?: 0L)) + o.string("PaymentOptionCost")!!.toLong()))
                    addProperty("amount_currency_code", "EUR")
                    add("payment_type_code", o.get("PaymentType"))
                }
            }.toJsonArray())
            add("passengers", passengers.mapIndexed { i, p ->
                JsonObject().apply {
                    addProperty("id", "${b.id}-P$i")
                    add("first_name", p.get("Firstname"))
                    add("last_name", p.get("Surname"))
                    addProperty("gender_code", if (p.string("Gender") == "M") "Male" else "Female")
                    add("passenger_type_code", p.get("PassengerType") ?: JsonPrimitive("ADT"))
                    if (paid && !ticketless) add("etickets", JsonArray().apply {
                        add(JsonObject().apply {
                            addProperty("number", "157-" + BookingService.code("eticket${b.id}-$i", 10).map { c -> '0' + (c.code % 10) }.joinToString(""))
                            add("segments", tripsJson.flatMap { it.getAsJsonArray("segments") }.toJsonArray())
                        })
                    })
                    p.getAsJsonObject("TravelDocument")?.let { d ->
                        add("flight_travel_document", JsonObject().apply {
                            add("travel_document_type", d.get("Type"))
                            add("number", d.get("Number"))
                            add("nationality", d.get("Nationality"))
                            add("issuing_country", d.get("IssuingCountry"))
                            d.string("ExpirationDate")?.let { addProperty("expiration_date", zoned(it, ZoneId.of("UTC"))) }
                            d.string("IssuingDate")?.let { addProperty("issuing_date", zoned(it, ZoneId.of("UTC"))) }
                        })
                    }
                }
            }.toJsonArray())
            add("baggages", passengers.flatMapIndexed { i, p ->
                p.getAsJsonObject("Ancillaries")?.getAsJsonObject("Baggages")?.getAsJsonArray("Options")?.map { it.asJsonObject }?.map { o ->
                    JsonObject().apply {
                        add("id", o.get("Id"))
                        addProperty("flight_trip_id", "${b.id}-T" + if (o.string("Id")!!.startsWith("ret-")) 1 else 0)
                        addProperty("flight_passenger_id", "${b.id}-P$i")
                        o.string("Price")?.let { addProperty("price_amount", decimal(it.toLong())) }
                        addProperty("price_currency", "EUR")
                        add("count", o.get("Count"))
                    }
                } ?: emptyList()
            }.toJsonArray())
            add("contact", JsonObject().apply {
                passengers.firstOrNull()?.let { add("first_name", it.get("Firstname")); add("last_name", it.get("Surname")) }
                add("emails", JsonArray().apply { add(JsonObject().apply { add("email", contact.get("Email")) }) })
                (contact.get("MobilePhoneNumber") ?: contact.get("PhoneNumber"))?.let { phone ->
                    add("phones", JsonArray().apply { add(JsonObject().apply { add("phone", phone); addProperty("phone_type_code", "Mobile") }) })
                }
                if (contact.has("Address") && contact.has("City")) add("addresses", JsonArray().apply {
                    add(JsonObject().apply {
                        add("street", contact.get("Address")); add("city", contact.get("City")); add("zip_code", contact.get("ZipCode") ?: JsonPrimitive(""))
                        addProperty("address_type_code", "Home"); add("country_code", contact.get("Country"))
                    })
                })
            })
            add("support_packages_terms_and_conditions_id", r.get("SupportPackagesTermsAndConditionsId"))
            selectedPackage?.let { s ->
                add("selected_support_package", JsonObject().apply {
                    add("id", s.get("Id")); add("package_type", s.get("PackageType")); add("package_name", s.get("PackageName"))
                    add("support_priority_level", s.get("SupportPriorityLevel")); add("response_time_value_type", s.get("ResponseTimeValueType"))
                    s.get("ResponseTimeInHours")?.let { add("response_time_in_hours", it) }
                    add("refund_period_value_type", s.get("RefundPeriodValueType"))
                    s.get("RefundPeriodInDays")?.let { add("refund_period_in_days", it) }
                    addProperty("cost_per_passenger", decimal(eur(s.getAsJsonObject("CostPerPassenger"))!!))
                    addProperty("cost_per_passenger_currency_code", "EUR")
                })
                addProperty("change_fee_per_passenger", decimal(eur(s.getAsJsonObject("ChangeFeePerPassenger"))!!))
                addProperty("change_fee_per_passenger_currency_code", "EUR")
                addProperty("cancellation_fee_per_passenger", decimal(eur(s.getAsJsonObject("CancellationFeePerPassenger"))!!))
                addProperty("cancellation_fee_per_passenger_currency_code", "EUR")
            }
            add("addons", variants.map { (addOn, v) ->
                JsonObject().apply {
                    add("name", v.get("Name")); add("type", addOn.get("AddOnType")); add("variant_identifier", v.get("Id"))
                    add("amount", v.get("Amount")); add("currency", v.get("Currency"))
                    add("reference_amount", v.get("ReferenceAmount")); add("reference_currency", v.get("ReferenceCurrency"))
                    val d = v.getAsJsonObject("Details") ?: JsonObject()
                    d.get("TermsAndConditionsUrl")?.let { add("terms_and_conditions_url", it) }
                    d.get("CompensationReferenceAmount")?.let { add("compensation_reference_amount", it) }
                    d.get("CompensationPeriodInHours")?.let { addProperty("compensation_period_in_hours", it.asString) }
                    d.get("TermsAndConditionsId")?.let { add("terms_and_conditions_id", it) }
                    d.get("CancellationHoursBeforeDeparture")?.let { add("cancellation_hours_before_departure", it) }
                    d.get("FreeRebookingCovered")?.let { add("free_rebooking_covered", it) }
                    d.get("CancellationRefundCovered")?.let { add("cancellation_refund_covered", it) }
                    d.get("HoursBeforeDeparture")?.let { add("hours_before_departure", it) }
                }
            }.toJsonArray())
            waiver?.let { w ->
                add("cancellation_waiver", JsonObject().apply {
                    addProperty("cost_per_passenger", decimal(eur(w.getAsJsonObject("CostPerPassenger"))!!)); addProperty("cost_per_passenger_currency_code", "EUR")
                    addProperty("total_cost", decimal(eur(w.getAsJsonObject("TotalCost"))!!)); addProperty("total_cost_currency_code", "EUR")
                    addProperty("refund_amount", decimal(eur(w.getAsJsonObject("RefundAmount"))!!)); addProperty("refund_amount_currency_code", "EUR")
                    add("refund_percentage", w.get("RefundPercentage"))
                    add("terms_and_conditions_id", w.get("TermsAndConditionsId"))
                    add("expiration", JsonObject().apply { add("hours_before_departure", w.getAsJsonObject("Expiration").get("HoursBeforeDeparture")) })
                })
            }
            quotation?.let { q ->
                add("insurance_contract", JsonObject().apply {
                    settings?.let { add("localization_settings", it) }
                    insurance.get("ContractNumber")?.let { add("number", it) }
                    add("variant", q.get("Name"))
                    add("commercial_name", q.get("ProductName"))
                    add("coverages", JsonObject().also { coverages ->
                        q.getAsJsonObject("Coverages").entrySet().forEach { (key, c) ->
                            val info = c.asJsonObject.getAsJsonObject("CoverageInfo")
                            coverages.add(key, JsonObject().apply {
                                add("is_covered", c.asJsonObject.get("IsCovered"))
                                eur(info?.getAsJsonObject("Amount"))?.let { addProperty("amount", decimal(it)); addProperty("amount_currency_code", "EUR") }
                                addProperty("is_unlimited", info?.get("IsUnlimited")?.asBoolean ?: false)
                            })
                        }
                    })
                    add("documents", JsonObject().apply { add("terms_url", q.get("TermsAndConditionsUrl")) })
                    addProperty("reservation_status", if (paid) "Issued" else "Unknown")
                    add("needs_attestation", q.get("NeedsAssistanceAttestation"))
                })
            }
            addProperty("is_ticketless", ticketless)
            add("customer_support_provider", r.get("CustomerSupportProvider"))
        }
    }

    private fun zone(airport: String): ZoneId = ZoneId.of(CommonDataService.airport(airport)?.string("TimeZone") ?: "UTC")

    private fun myLeg(id: String, leg: JsonObject, r: JsonObject) = JsonObject().apply {
        addProperty("id", id)
        add("departure_at", leg.get("StartDateTime"))
        add("arrival_at", leg.get("EndDateTime"))
        if (r.get("IsTicketless").asBoolean) add("web_check_in_code", r.get("RecordLocator"))
        addProperty("flight_number", leg.string("FlightNumber")!!.substringAfter(' '))
        addProperty("is_red_eye", false)
        add("has_day_change", leg.get("HasDayChange"))
        add("is_baggage_included_in_price", leg.get("IsBaggageIncludedInPrice"))
        add("is_flight", leg.get("IsFlight"))
        add("departure_airport_code", leg.get("From"))
        add("arrival_airport_code", leg.get("To"))
        add("marketing_carrier_code", leg.get("Carrier"))
        add("operating_carrier_code", leg.get("OperatingCarrier"))
        add("equipment_code", leg.get("EquipmentCode"))
        add("seat_class_code", leg.get("Rbd"))
        add("technical_stops_airport_codes", leg.getAsJsonArray("TechnicalStops") ?: JsonArray())
        leg.getAsJsonObject("FreeBaggageAllowance")?.let { allowance ->
            add("free_baggage_allowance", JsonObject().also { out ->
                allowance.entrySet().forEach { (type, q) ->
                    out.add(type, JsonObject().apply {
                        q.asJsonObject.get("Weight")?.let { add("weight", it) }
                        q.asJsonObject.get("WeightUnit")?.let { add("weight_unit", it) }
                        q.asJsonObject.get("Pieces")?.let { add("pieces", it) }
                    })
                }
            })
        }
    }

    private fun fareRules(b: BookingService.Booking) = JsonObject().apply {
        val legsByTrip = listOfNotNull(b.journey.getAsJsonObject("OutTrip"), b.journey.getAsJsonObject("ReturnTrip"))
                .map { it.getAsJsonArray("Legs").map { l -> l.asJsonObject } }
        add("fare_rules_groupings", BookingService.fareRules(b).getAsJsonArray("ExtendedLegs").mapIndexed { i, e ->
            JsonObject().apply {
                add("segments", legsByTrip[i].map { leg ->
                    JsonObject().apply {
                        add("origin", leg.get("From")); add("destination", leg.get("To")); add("carrier", leg.get("Carrier"))
                        addProperty("flight_number", leg.string("FlightNumber")!!.substringAfter(' '))
                    }
                }.toJsonArray())
                addProperty("rules", e.asJsonObject.getAsJsonArray("Rules").joinToString("\n\n") { it.asJsonObject.string("Text")!! })
            }
        }.toJsonArray())
    }

    // endregion
}
