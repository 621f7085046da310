// Stand-in for the flights service (base URL flights_baseurl): searches and their journeys, built
// from the schedule in stubs/server/data/flights for the requested route, dates, passengers,
// seat class, direct-only and airline; airlines (with logos) and aircraft types.
package gr.elnovan.android.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object FlightsService {

    private val LOCAL_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
    private val KEY_DATE = DateTimeFormatter.ofPattern("yyyyMMdd")
    private val SEAT_CLASSES = mapOf("Y" to "Economy", "C" to "Business", "F" to "First")
    private const val DEFAULT_NUMBER_OF_RESULTS = 200
    private const val MAX_EXTRA_BAGS = 2
    private val BOOKING_PATHS = setOf("Reservations", "reservations", "3ds", "payments")

    private class StoredSearch(val search: JsonObject, val journeys: List<JsonObject>)

    private val searches = ConcurrentHashMap<String, StoredSearch>()

    fun handle(request: Request): Any {
        val path = request.segments
        val method = request.method
        return when {
            path.firstOrNull() in BOOKING_PATHS -> BookingService.handle(request)
            method == "POST" && path == listOf("searches") -> createSearch(request.bodyJson())
            method != "GET" -> throw HttpFailure(405, "Method not allowed")
            path.size == 2 && path[0] == "searches" -> stored(path[1]).search
            path.size == 3 && path[0] == "searches" && path[2] == "journeys" ->
                stored(path[1]).journeys.map { briefJourney(it) }.toJsonArray()
            path.size == 4 && path[0] == "searches" && path[2] == "journeys" ->
                stored(path[1]).journeys.firstOrNull { it.get("Id").asString == path[3] }
                        ?: throw HttpFailure(404, "Unknown journey ${path[3]}")
            path == listOf("airlines") -> airlines().map { publicAirline(it) }.toJsonArray()
            path.size == 2 && path[0] == "airlines" -> publicAirline(airline(path[1]) ?: throw HttpFailure(404, "Unknown airline ${path[1]}"))
            path.size == 3 && path[0] == "airlines" && path[2] == "logo.png" -> BackendServer.icon(path[1])
            path.size == 2 && path[0] == "equipments" ->
                BackendServer.data("flights/equipments.json").asJsonArray.map { it.asJsonObject }
                        .firstOrNull { it.get("Id").asString == path[1] } ?: throw HttpFailure(404, "Unknown equipment ${path[1]}")
            else -> throw HttpFailure(404, "Unknown path")
        }
    }

    private fun stored(searchId: String) = searches[searchId] ?: throw HttpFailure(404, "Unknown search $searchId")

    /** A search as it was answered, for the booking. */
    fun search(searchId: String): JsonObject? = searches[searchId]?.search

    /** A journey of a search with its travel documents and add-ons, for the booking. */
    fun journey(searchId: String, journeyId: String): JsonObject? =
            searches[searchId]?.journeys?.firstOrNull { it.get("Id").asString == journeyId }

    // region data

    private class Flight(val carrier: String, val number: Int, val from: String, val to: String, val departs: LocalTime,
                         val minutes: Long, val days: String, val equipment: String, val fares: Map<String, Long>,
                         val taxes: Long, val onTime: Int)

    private class LegOn(val flight: Flight, val dep: ZonedDateTime, val arr: ZonedDateTime) {
        val key: String get() = "${flight.carrier}${flight.number}-${dep.format(KEY_DATE)}"
    }

    private val schedule: JsonObject get() = BackendServer.data("flights/schedule.json").asJsonObject

    private val flights: List<Flight> by lazy {
        schedule.getAsJsonArray("Flights").map { it.asJsonObject }.map { f ->
            Flight(f.get("Carrier").asString, f.get("FlightNumber").asInt, f.get("From").asString, f.get("To").asString,
                    LocalTime.parse(f.get("Departs").asString), f.get("DurationInMinutes").asLong, f.get("Days").asString,
                    f.get("Equipment").asString, f.getAsJsonObject("Fares").entrySet().associate { (k, v) -> k to v.asLong },
                    f.get("Taxes").asLong, f.get("OnTimePercentage").asInt)
        }
    }

    private fun int(name: String) = schedule.get(name).asInt

    private fun airlines(): List<JsonObject> = BackendServer.data("flights/airlines.json").asJsonArray.map { it.asJsonObject }

    private fun airline(id: String) = airlines().firstOrNull { it.get("Id").asString == id }

    private fun publicAirline(airline: JsonObject) = JsonObject().apply {
        add("Id", airline.get("Id"))
        add("Name", airline.get("Name"))
    }

    private fun zone(airport: String): ZoneId =
            ZoneId.of(CommonDataService.airport(airport)?.get("TimeZone")?.asString ?: "UTC")

    private fun country(airport: String) =
            CommonDataService.airport(airport)?.getAsJsonObject("Country")?.get("Id")?.asString

    /** Great-circle distance in km between two airports of the airport data. */
    private fun distance(a: String, b: String): Double {
        val (lat1, lon1) = position(a)
        val (lat2, lon2) = position(b)
        val h = Math.pow(Math.sin((lat2 - lat1) / 2), 2.0) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lon2 - lon1) / 2), 2.0)
        return 2 * 6371 * Math.asin(Math.sqrt(h))
    }

    private fun position(code: String): Pair<Double, Double> {
        val airport = CommonDataService.airport(code) ?: return 0.0 to 0.0
        return Math.toRadians(airport.get("Latitude").asDouble) to Math.toRadians(airport.get("Longitude").asDouble)
    }

    // endregion

    // region search

    private fun JsonObject.string(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString
    private fun JsonObject.int(name: String): Int = get(name)?.takeUnless { it.isJsonNull }?.asInt ?: 0
    private fun JsonObject.bool(name: String): Boolean = get(name)?.takeUnless { it.isJsonNull }?.asBoolean ?: false

    private fun date(search: JsonObject, name: String): LocalDate? = try {
        search.string(name)?.let { LocalDate.parse(it.take(10)) }
    } catch (e: DateTimeParseException) {
        throw HttpFailure(400, "$name is not a date")
    }

    private class Criteria(val from: Set<String>, val to: Set<String>, val seatClass: String, val directOnly: Boolean,
                           val airline: String?, val adults: Int, val children: Int, val infants: Int, val currency: String = "EUR") {
        val seated get() = adults + children
    }

    private fun createSearch(body: JsonElement): JsonObject {
        val search = body.takeIf { it.isJsonObject }?.asJsonObject?.deepCopy() ?: throw HttpFailure(400, "A search object is expected")
        val from = search.string("From") ?: throw HttpFailure(400, "From is required")
        val to = search.string("To") ?: throw HttpFailure(400, "To is required")
        val fromAirports = CommonDataService.airportsFor(from).filter { it.get("Active").asBoolean }.map { it.get("Code").asString }.toSet()
        val toAirports = CommonDataService.airportsFor(to).filter { it.get("Active").asBoolean }.map { it.get("Code").asString }.toSet()
        if (fromAirports.isEmpty()) throw HttpFailure(400, "Unknown airport $from")
        if (toAirports.isEmpty()) throw HttpFailure(400, "Unknown airport $to")
        if (fromAirports.any { it in toAirports }) throw HttpFailure(400, "From and To are the same")
        val oneWay = search.bool("OneWay")
        val outDate = date(search, "DepartureDate") ?: throw HttpFailure(400, "DepartureDate is required")
        val retDate = if (oneWay) null else date(search, "ReturnDate") ?: throw HttpFailure(400, "ReturnDate is required")
        val today = LocalDate.now()
        if (outDate.isBefore(today)) throw HttpFailure(400, "DepartureDate is in the past")
        if (retDate != null && retDate.isBefore(outDate)) throw HttpFailure(400, "ReturnDate is before DepartureDate")
        val adults = search.int("Adults")
        val children = search.int("Children")
        val infants = search.int("Infants")
        if (adults < 1 || children < 0 || infants < 0) throw HttpFailure(400, "At least one adult is required")
        if (adults + children > 9) throw HttpFailure(400, "At most 9 seated passengers")
        if (infants > adults) throw HttpFailure(400, "Each infant travels with an adult")
        val seatClass = search.string("SeatClass")?.takeIf { it.isNotEmpty() }?.let { SEAT_CLASSES[it] ?: throw HttpFailure(400, "Unknown SeatClass $it") } ?: "Economy"
        val criteria = Criteria(fromAirports, toAirports, seatClass, search.get("Direct")?.takeUnless { it.isJsonNull }?.asBoolean == true,
                search.string("Airline")?.takeIf { it.isNotEmpty() }, adults, children, infants,
                // Add-ons are priced in the currency the search was made in (the app's booking-path currency).
                search.getAsJsonObject("LocalizationSettings")?.string("Currency")?.takeIf { rate(it) != null } ?: "EUR")

        val journeys = if (search.string("SearchType") == "Calendar") {
            // ±3 days: the cheapest journey of each pair of dates around the requested ones.
            val outDates = (-3L..3L).map { outDate.plusDays(it) }.filter { !it.isBefore(today) }
            outDates.flatMap { out ->
                val rets = retDate?.let { r -> (-3L..3L).map { r.plusDays(it) }.filter { !it.isBefore(out) } } ?: listOf(null)
                rets.mapNotNull { ret -> journeys(criteria, out, ret).minByOrNull { totalCost(it) } }
            }
        } else {
            journeys(criteria, outDate, retDate).sortedBy { totalCost(it) }
                    .take(search.int("NumberOfResults").takeIf { it > 0 } ?: DEFAULT_NUMBER_OF_RESULTS)
        }

        val id = UUID.randomUUID().toString()
        search.addProperty("Id", id)
        search.add("Currency", BackendServer.data("flights/rates.json").asJsonObject.getAsJsonObject("Rates").deepCopy())
        search.addProperty("NumberOfResults", journeys.size)
        searches[id] = StoredSearch(search, journeys)
        return search
    }

    /** The cheapest economy journey for one adult between two airports or cities on the dates, for price alerts. */
    fun cheapest(from: String, to: String, outDate: LocalDate, retDate: LocalDate?, directOnly: Boolean): JsonObject? {
        val active = { code: String -> CommonDataService.airportsFor(code).filter { it.get("Active").asBoolean }.map { it.get("Code").asString }.toSet() }
        return journeys(Criteria(active(from), active(to), "Economy", directOnly, null, 1, 0, 0), outDate, retDate).minByOrNull { totalCost(it) }
    }

    private fun totalCost(journey: JsonObject) = journey.getAsJsonObject("CostBreakDown").get("TotalCost").asLong

    private fun flightsOn(date: LocalDate) = flights.filter { date.dayOfWeek.value.toString() in it.days }

    private fun legOn(flight: Flight, date: LocalDate): LegOn {
        val dep = ZonedDateTime.of(date, flight.departs, zone(flight.from))
        return LegOn(flight, dep, dep.plusMinutes(flight.minutes).withZoneSameInstant(zone(flight.to)))
    }

    /** Seats left in the fare class: from the schedule's seats, fewer on some flights and days. */
    private fun seatsLeft(leg: LegOn) = int("SeatsPerFareClass") - Math.floorMod(leg.key.hashCode(), 7)

    /** Direct flights, and one-stop connections within the connection window, that can seat everyone. */
    private fun tripOptions(c: Criteria, from: Set<String>, to: Set<String>, date: LocalDate): List<List<LegOn>> {
        val options = mutableListOf<List<LegOn>>()
        flightsOn(date).filter { it.from in from && it.to in to }.forEach { options += listOf(legOn(it, date)) }
        if (!c.directOnly) {
            val minGap = int("MinConnectionMinutes").toLong()
            val maxGap = int("MaxConnectionMinutes").toLong()
            val maxDetour = 1 + int("MaxDetourPercent") / 100.0
            flightsOn(date).filter { it.from in from && it.to !in to && it.to !in from }.forEach { first ->
                val leg1 = legOn(first, date)
                listOf(date, date.plusDays(1)).forEach { date2 ->
                    flightsOn(date2).filter {
                        it.from == first.to && it.to in to &&
                                distance(first.from, first.to) + distance(it.from, it.to) <= maxDetour * distance(first.from, it.to)
                    }.forEach { second ->
                        val leg2 = legOn(second, date2)
                        if (ChronoUnit.MINUTES.between(leg1.arr, leg2.dep) in minGap..maxGap) options += listOf(leg1, leg2)
                    }
                }
            }
        }
        return options.filter { legs ->
            legs.all { it.flight.fares.containsKey(c.seatClass) && seatsLeft(it) >= c.seated } &&
                    (c.airline == null || legs.all { it.flight.carrier == c.airline })
        }
    }

    private fun journeys(c: Criteria, outDate: LocalDate, retDate: LocalDate?): List<JsonObject> {
        val outs = tripOptions(c, c.from, c.to, outDate)
        if (retDate == null) return outs.map { journey(c, it, null) }
        val rets = tripOptions(c, c.to, c.from, retDate)
        return outs.flatMap { out -> rets.filter { it.first().dep.isAfter(out.last().arr) }.map { ret -> journey(c, out, ret) } }
    }

    // endregion

    // region journey

    /** The adult fare of a flight in cents: the seat-class fare, raised for late bookings and on Fridays and Sundays. */
    private fun fare(leg: LegOn, seatClass: String): Long {
        val depDate = leg.dep.toLocalDate()
        val daysAhead = ChronoUnit.DAYS.between(LocalDate.now(), depDate)
        val late = schedule.getAsJsonArray("LateBooking").map { it.asJsonObject }.sortedBy { it.get("DaysBefore").asInt }
                .firstOrNull { daysAhead < it.get("DaysBefore").asInt }?.get("Percent")?.asInt ?: 0
        val weekend = if (depDate.dayOfWeek == DayOfWeek.FRIDAY || depDate.dayOfWeek == DayOfWeek.SUNDAY) int("WeekendPercent") else 0
        return leg.flight.fares.getValue(seatClass) * (100 + late + weekend) / 100
    }

    private fun cents(value: Long) = com.google.gson.JsonPrimitive(value)

    private fun personPrice(fare: Long, taxes: Long) = JsonObject().apply {
        add("PriceWoTaxes", cents(fare))
        add("TaxesPerPerson", cents(taxes))
        add("PricePerPerson", cents(fare + taxes))
    }

    private fun journey(c: Criteria, out: List<LegOn>, ret: List<LegOn>?): JsonObject {
        val legs = out + (ret ?: emptyList())
        val fare = legs.sumOf { fare(it, c.seatClass) }
        val taxes = legs.sumOf { it.flight.taxes }
        val childFare = fare * int("ChildFarePercent") / 100
        val infantFare = fare * int("InfantFarePercent") / 100
        val serviceFee = schedule.get("ServiceFeePerPassenger").asLong * c.seated
        val total = c.adults * (fare + taxes) + c.children * (childFare + taxes) + c.infants * infantFare + serviceFee
        val lastDate = (ret ?: out).first().dep.toLocalDate()
        val firstDate = out.first().dep.toLocalDate()
        val countries = legs.flatMap { listOf(it.flight.from, it.flight.to) }.map { country(it) }.toSet()
        val idCardAccepted = schedule.getAsJsonArray("IdCardCountries").map { it.asString }.containsAll(countries)
        val lowCost = legs.any { airline(it.flight.carrier)?.get("LowCost")?.asBoolean == true }

        return JsonObject().apply {
            addProperty("Id", out.joinToString("_") { it.key } + (ret?.joinToString("_", prefix = "~") { it.key } ?: ""))
            add("OutTrip", trip(c, out, "out"))
            ret?.let { add("ReturnTrip", trip(c, it, "ret")) }
            addProperty("IsSpecialOffer", false)
            add("CostBreakDown", JsonObject().apply {
                add("TotalCost", cents(total))
                add("ServiceFee", cents(serviceFee))
                add("FarePrices", JsonObject().apply {
                    add("AdultPrice", personPrice(fare, taxes))
                    if (c.children > 0) add("ChildPrice", personPrice(childFare, taxes))
                    if (c.infants > 0) add("InfantPrice", personPrice(infantFare, 0))
                })
            })
            addProperty("Carrier", out.first().flight.carrier)
            addProperty("InfantDoBFromDate", lastDate.minusYears(2).plusDays(1).toString())
            addProperty("InfantDoBToDate", firstDate.toString())
            addProperty("ChildDoBFromDate", lastDate.minusYears(12).plusDays(1).toString())
            addProperty("ChildDoBToDate", lastDate.minusYears(2).toString())
            addProperty("AdultDoBFromDate", lastDate.minusYears(120).toString())
            addProperty("AdultDoBToDate", lastDate.minusYears(12).toString())
            addProperty("BirthDateRequirement", if (c.children + c.infants > 0) "Required" else "Accepted")
            addProperty("TravelDocumentRequirement", if (idCardAccepted) "Accepted" else "Required")
            add("AvailableTravelDocuments", JsonArray().apply {
                add(travelDocument("Passport"))
                if (idCardAccepted) add(travelDocument("IdCard"))
            })
            add("AddOns", addOns(c))
            addProperty("ShowFrequentFlyerNumber", !lowCost)
            addProperty("ShowMealOptions", false)
            addProperty("ShowAssistanceOptions", true)
            addProperty("ShowSeatingOptions", false)
            addProperty("IsInvoiceEnabled", "GR" in countries)
            addProperty("ReservationCostPerBaggage", 0L)
            addProperty("MaximumBaggageItems", if (listOfNotNull(getAsJsonObject("OutTrip"), getAsJsonObject("ReturnTrip"))
                            .any { it.getAsJsonArray("SupportedAncillaryTypes").size() > 0 }) MAX_EXTRA_BAGS else 0)
            addProperty("LowCostCreditCardCharge", 0L)
            addProperty("SecondPhoneNumberRequired", false)
        }
    }

    /** The list answer leaves out what only the booking needs: travel documents and add-ons. */
    private fun briefJourney(journey: JsonObject) = journey.deepCopy().apply {
        remove("AvailableTravelDocuments")
        remove("AddOns")
    }

    private fun travelDocument(type: String) = JsonObject().apply {
        addProperty("Type", type)
        addProperty("Number", "Required")
        addProperty("ExpirationDate", "Required")
        addProperty("IssuingDate", "Accepted")
        addProperty("BirthDate", "Required")
        addProperty("IssuingCountry", "Required")
        addProperty("Nationality", "Required")
    }

    private fun rate(currency: String) = BackendServer.data("flights/rates.json").asJsonObject.getAsJsonObject("Rates").get(currency)?.asBigDecimal

    private fun addOns(c: Criteria) = JsonObject().apply {
        add("AvailableAddOns", BackendServer.data("flights/addons.json").asJsonObject.getAsJsonArray("AddOns").map { addOn ->
            val a = addOn.asJsonObject
            JsonObject().apply {
                add("Id", a.get("Id"))
                add("AddOnType", a.get("AddOnType"))
                add("Variants", a.getAsJsonArray("Variants").map { variant ->
                    val v = variant.asJsonObject
                    val perPassenger = v.get("PerPassenger").asBigDecimal
                    val amount = perPassenger.multiply(c.seated.toBigDecimal()).toPlainString()
                    fun inCurrency(eur: java.math.BigDecimal) = eur.multiply(rate(c.currency)!!).movePointLeft(6).setScale(2, java.math.RoundingMode.HALF_UP).toPlainString()
                    JsonObject().apply {
                        add("Id", v.get("Id"))
                        add("Name", v.get("Name"))
                        addProperty("Amount", inCurrency(amount.toBigDecimal()))
                        addProperty("Currency", c.currency)
                        addProperty("ReferenceAmount", amount)
                        addProperty("ReferenceCurrency", "EUR")
                        add("Details", (v.getAsJsonObject("Details")?.deepCopy() ?: JsonObject()).apply {
                            addProperty("CostPerPassengerAmount", inCurrency(perPassenger))
                        })
                    }
                }.toJsonArray())
            }
        }.toJsonArray())
    }

    private fun trip(c: Criteria, legs: List<LegOn>, direction: String): JsonObject {
        val first = legs.first()
        val last = legs.last()
        val carrier = first.flight.carrier
        val carrierData = airline(carrier)
        val extraBaggagePrice = carrierData?.get("ExtraBaggagePrice")?.asLong
        val baggageSold = extraBaggagePrice != null && legs.all { it.flight.carrier == carrier }
        val tripKey = direction + "-" + legs.joinToString("_") { it.key }
        return JsonObject().apply {
            addProperty("Carrier", carrier)
            addProperty("Availability", legs.minOf { seatsLeft(it) })
            addProperty("DurationInMinutes", ChronoUnit.MINUTES.between(first.dep, last.arr))
            addProperty("IsRedEye", last.arr.toLocalDate().isAfter(first.dep.toLocalDate()) && last.arr.hour < 9)
            addProperty("HasDayChange", last.arr.toLocalDate() != first.dep.toLocalDate())
            add("Legs", legs.map { leg(c, it) }.toJsonArray())
            add("SupportedAncillaryTypes", JsonArray().apply { if (baggageSold) add("Baggage") })
            if (baggageSold) add("Ancillaries", JsonObject().apply {
                add("Baggages", listOf("ADT" to c.adults, "CHD" to c.children).filter { it.second > 0 }.map { (type, _) ->
                    JsonObject().apply {
                        addProperty("PassengerType", type)
                        add("Options", (1..MAX_EXTRA_BAGS).map { count ->
                            JsonObject().apply {
                                addProperty("Id", "$tripKey-$type-$count")
                                addProperty("Count", count)
                                add("Price", cents(extraBaggagePrice!! * count))
                            }
                        }.toJsonArray())
                    }
                }.toJsonArray())
            })
        }
    }

    private fun leg(c: Criteria, leg: LegOn): JsonObject {
        val f = leg.flight
        val freeBaggage = airline(f.carrier)?.getAsJsonObject("FreeBaggage")
        val pieces = freeBaggage?.get("Pieces")?.asInt ?: 0
        return JsonObject().apply {
            addProperty("From", f.from)
            addProperty("To", f.to)
            addProperty("StartDateTime", leg.dep.format(LOCAL_DATE_TIME))
            addProperty("EndDateTime", leg.arr.format(LOCAL_DATE_TIME))
            addProperty("Carrier", f.carrier)
            addProperty("OperatingCarrier", f.carrier)
            addProperty("FlightNumber", "${f.carrier} ${f.number}")
            addProperty("EquipmentCode", f.equipment)
            addProperty("Rbd", SEAT_CLASSES.entries.first { it.value == c.seatClass }.key)
            addProperty("OnTimePercentage", f.onTime.toString())
            addProperty("IsFlight", true)
            addProperty("HasDayChange", leg.arr.toLocalDate() != leg.dep.toLocalDate())
            add("TechnicalStops", JsonArray())
            addProperty("SeatClass", c.seatClass)
            addProperty("DurationInMinutes", f.minutes)
            addProperty("IsBaggageIncludedInPrice", pieces > 0)
            if (pieces > 0) add("FreeBaggageAllowance", JsonObject().apply {
                val allowance = JsonObject().apply {
                    addProperty("Pieces", pieces)
                    freeBaggage?.get("Weight")?.let { addProperty("Weight", it.asDouble); addProperty("WeightUnit", "kg") }
                }
                add("ADT", allowance)
                add("CHD", allowance.deepCopy())
                add("INF", JsonObject().apply { addProperty("Pieces", 1); addProperty("Weight", 10.0); addProperty("WeightUnit", "kg") })
            })
        }
    }

    // endregion
}
