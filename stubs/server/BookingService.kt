// Stand-in for the booking part of the flights service (base URL flights_baseurl): reservations made
// from a search's journey (passengers and contact data checked), their payment by card (paid,
// declined, 3-D Secure through a stand-in bank page, pending), bank deposit and the redirect
// providers (a stand-in provider page), fare rules, and the offers a reservation carries (support
// packages, insurance quotations, cancellation waiver), built from stubs/server/data/flights/booking.json.
package gr.elnovan.android.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object BookingService {

    private val LOCAL_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
    private const val HEADER = "ETravel-Flights-"
    private val NAME = Regex("[A-Za-z][A-Za-z '\\-]{1,39}")
    private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}")
    private val PHONE = Regex("\\+?[0-9 ()\\-]{6,20}")
    private val DOCUMENT_NUMBER = Regex("[A-Za-z0-9]{5,20}")

    /** A reservation with what the server keeps beside its answer. */
    class Booking(val id: String, val search: JsonObject, val journey: JsonObject, val body: JsonObject, val createdAt: Instant) {
        var status: String? = null
        var attempts = 0
        var paymentOption: JsonObject? = null
        var saleInfo: JsonObject? = null
        var supportPackage: JsonObject? = null
        var insurance: JsonObject? = null
        var waiverSelected = false
        var lastTicketDate: LocalDateTime? = null
        var settleAt: Instant? = null
        var settleStatus: String? = null
        var supplierReference: String? = null
        var cancelled = false
        val email: String? get() = body.getAsJsonObject("ContactInfo")?.string("Email")
        val recordLocator: String get() = code(id, 6)
    }

    /** A payment waiting for the bank or provider page. */
    private class Transaction(val id: String, val bookingId: String, val provider: String, val md: String, val amount: Long) {
        var paRes: String? = null
        var token: String? = null
    }

    private val bookings = ConcurrentHashMap<String, Booking>()
    private val transactions = ConcurrentHashMap<String, Transaction>()
    private val nextId = AtomicLong(System.currentTimeMillis() / 1000 % 10_000_000 * 10)

    private val data: JsonObject get() = BackendServer.data("flights/booking.json").asJsonObject

    fun handle(request: Request): Any {
        val path = request.segments
        val method = request.method
        return when {
            method == "POST" && path.size == 1 && path[0] == "Reservations" -> create(request)
            path.size == 2 && path[0] == "Reservations" && method == "GET" -> answer(booking(path[1]))
            path.size == 2 && path[0] == "Reservations" && method == "PUT" -> pay(request, booking(path[1]))
            method == "GET" && path.size == 4 && path[0] == "Reservations" && path[2] == "journey" && path[3] == "rules" ->
                fareRules(booking(path[1]))
            method == "GET" && path.size == 3 && path[0] == "reservations" && path[2] == "journey" -> booking(path[1]).journey
            path == listOf("3ds", "acs") -> acsPage(request)
            path == listOf("3ds", "term") -> termPage(request)
            path.size == 3 && path[0] == "payments" && path[2] != "landing" && path[2] != "landing_3d_secure" ->
                providerPage(request, path[1], path[2])
            path.size == 3 && path[0] == "payments" -> html("Payment", "<p>Returning to the app…</p>")
            else -> throw HttpFailure(404, "Unknown path")
        }
    }

    fun booking(id: String): Booking = bookings[id]?.also { settle(it) } ?: throw HttpFailure(404, "Unknown reservation $id")

    /** The reservations whose contact e-mail is one of the given ones, newest first. */
    fun bookingsFor(emails: Collection<String>): List<Booking> =
            bookings.values.filter { b -> emails.any { it.equals(b.email, ignoreCase = true) } }
                    .onEach { settle(it) }.sortedByDescending { it.createdAt }

    // region create

    private fun create(request: Request): Any {
        val body = request.bodyJson().takeIf { it.isJsonObject }?.asJsonObject ?: throw HttpFailure(400, "A reservation is expected")
        val searchId = body.string("SearchId") ?: throw HttpFailure(400, "SearchId is required")
        val journeyId = body.string("JourneyId") ?: throw HttpFailure(400, "JourneyId is required")
        val search = FlightsService.search(searchId) ?: throw HttpFailure(404, "Unknown search $searchId")
        val journey = FlightsService.journey(searchId, journeyId) ?: throw HttpFailure(404, "Unknown journey $journeyId")

        if (ChronoUnit.MINUTES.between(Instant.now(), departure(journey)) < data.get("MinHoursBeforeDeparture").asLong * 60)
            throw bookingError(409, "DepartureTimeTooEarly")

        val passengers = body.getAsJsonArray("PassengerInfos")?.map { it.asJsonObject } ?: throw HttpFailure(400, "PassengerInfos are required")
        val counts = listOf("ADT" to "Adults", "CHD" to "Children", "INF" to "Infants")
        if (counts.any { (type, field) -> passengers.count { (it.string("PassengerType") ?: "ADT") == type } != search.int(field) })
            throw HttpFailure(400, "The passengers do not match the search")
        val errors = passengers.mapIndexedNotNull { index, p ->
            invalidFields(p, journey).takeIf { it.isNotEmpty() }?.let { fields ->
                JsonObject().apply {
                    addProperty("PassengerIndex", index)
                    add("PassengerInvalidFields", fields.map { com.google.gson.JsonPrimitive(it) }.toJsonArray())
                }
            }
        }
        if (errors.isNotEmpty()) return Reply(400, "application/json; charset=utf-8",
                BackendServer.gson.toJson(errors.toJsonArray()).toByteArray(), mapOf(HEADER + "ValidationError" to "PassengerInfos"))
        val names = passengers.map { "${it.string("Firstname")?.trim()} ${it.string("Surname")?.trim()}".lowercase() }
        if (names.toSet().size != names.size) throw bookingError(409, "789001")

        checkContact(body.getAsJsonObject("ContactInfo") ?: throw HttpFailure(400, "ContactInfo is required"))
        body.getAsJsonObject("InvoiceInfo")?.let { invoice ->
            if (journey.get("IsInvoiceEnabled")?.asBoolean != true) throw HttpFailure(400, "Invoices are not issued for this journey")
            listOf("CompanyName", "AFM", "CompanyAddress", "CompanyCity").firstOrNull { invoice.string(it).isNullOrBlank() }
                    ?.let { throw HttpFailure(400, "InvoiceInfo.$it is required") }
        }
        body.string("JalveRenSessionId")?.takeIf { it.isNotEmpty() }?.let {
            if (!AssessmentService.isAssessed(it)) throw HttpFailure(400, "Unknown assessment session $it")
        }
        body.getAsJsonObject("AddOns")?.getAsJsonArray("AddOnsSelections")?.forEach { s ->
            if (variant(journey, s.asJsonObject) == null) throw HttpFailure(400, "Unknown add-on selection $s")
        }

        val booking = Booking(nextId.incrementAndGet().toString(), search, journey, body.deepCopy(), Instant.now())
        bookings[booking.id] = booking
        return answer(booking)
    }

    private fun invalidFields(p: JsonObject, journey: JsonObject): List<String> {
        val fields = mutableListOf<String>()
        if (p.string("Firstname")?.trim()?.matches(NAME) != true) fields += "FirstName"
        if (p.string("Surname")?.trim()?.matches(NAME) != true) fields += "LastName"
        if (p.string("Gender") !in setOf("M", "F")) fields += "Gender"
        val type = p.string("PassengerType") ?: "ADT"
        val prefix = mapOf("ADT" to "Adult", "CHD" to "Child", "INF" to "Infant")[type] ?: return fields + "PassengerType"
        val birth = p.string("BirthDate")?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }
        val from = LocalDate.parse(journey.string("${prefix}DoBFromDate")!!)
        val to = LocalDate.parse(journey.string("${prefix}DoBToDate")!!)
        if (birth == null && (journey.string("BirthDateRequirement") == "Required" || p.has("BirthDate")) ||
                birth != null && (birth.isBefore(from) || birth.isAfter(to))) fields += "BirthDate"
        // A document field is checked when given; left out, it is wrong only where the journey requires it.
        val required = journey.string("TravelDocumentRequirement") == "Required"
        val document = p.getAsJsonObject("TravelDocument")?.takeIf { d -> !d.string("Number").isNullOrBlank() || required }
        if (document != null) {
            val spec = journey.getAsJsonArray("AvailableTravelDocuments").map { it.asJsonObject }.firstOrNull { it.string("Type") == document.string("Type") }
            if (spec == null) fields += "TravelDocumentType"
            fun given(field: String) = document.string(field)?.takeIf { it.isNotBlank() }
                    ?: null.also { if (required && spec?.string(field) == "Required") fields += "TravelDocument$field" }
            given("Number")?.let { if (!it.matches(DOCUMENT_NUMBER)) fields += "TravelDocumentNumber" }
            given("ExpirationDate")?.let { e ->
                val expires = runCatching { LocalDate.parse(e.take(10)) }.getOrNull()
                if (expires == null || !expires.isAfter(lastDate(journey))) fields += "TravelDocumentExpirationDate"
            }
            given("IssuingCountry")
            given("Nationality")
        } else if (required) fields += "TravelDocument"
        val options = baggageOptions(journey, type)
        if (p.getAsJsonObject("Ancillaries")?.getAsJsonObject("Baggages")?.getAsJsonArray("Options")
                        ?.any { o -> options.none { it.string("Id") == o.asJsonObject.string("Id") } } == true) fields += "Baggage"
        return fields
    }

    private fun checkContact(contact: JsonObject) {
        if (contact.string("Email")?.trim()?.matches(EMAIL) != true) throw HttpFailure(400, "ContactInfo.Email is not valid")
        if ((contact.string("MobilePhoneNumber") ?: contact.string("PhoneNumber"))?.trim()?.matches(PHONE) != true)
            throw HttpFailure(400, "ContactInfo.MobilePhoneNumber is not valid")
        if (contact.string("Country")?.matches(Regex("[A-Z]{2}")) != true) throw HttpFailure(400, "ContactInfo.Country is not a country code")
    }

    private fun bookingError(status: Int, code: String) = HttpFailure(status, "Booking error $code", mapOf(HEADER + "BookingError" to code))

    // endregion

    // region journey parts

    private fun trips(journey: JsonObject) = listOfNotNull(journey.getAsJsonObject("OutTrip"), journey.getAsJsonObject("ReturnTrip"))

    private fun legs(journey: JsonObject) = trips(journey).flatMap { it.getAsJsonArray("Legs").map { l -> l.asJsonObject } }

    private fun departure(journey: JsonObject): Instant {
        val leg = legs(journey).first()
        return LocalDateTime.parse(leg.string("StartDateTime")).atZone(zone(leg.string("From")!!)).toInstant()
    }

    private fun lastDate(journey: JsonObject) = LocalDate.parse(legs(journey).last().string("EndDateTime")!!.take(10))

    private fun zone(airport: String): ZoneId = ZoneId.of(CommonDataService.airport(airport)?.string("TimeZone") ?: "UTC")

    private fun baggageOptions(journey: JsonObject, type: String): List<JsonObject> = trips(journey).flatMap { trip ->
        trip.getAsJsonObject("Ancillaries")?.getAsJsonArray("Baggages")?.map { it.asJsonObject }
                ?.filter { it.string("PassengerType") == type }?.flatMap { it.getAsJsonArray("Options").map { o -> o.asJsonObject } }
                ?: emptyList()
    }

    private fun variant(journey: JsonObject, selection: JsonObject): JsonObject? =
            journey.getAsJsonObject("AddOns")?.getAsJsonArray("AvailableAddOns")?.map { it.asJsonObject }
                    ?.firstOrNull { it.string("Id") == selection.string("AddOnId") }
                    ?.getAsJsonArray("Variants")?.map { it.asJsonObject }?.firstOrNull { it.string("Id") == selection.string("SelectedVariantId") }

    private fun seated(b: Booking) = b.search.int("Adults") + b.search.int("Children")

    private fun passengerCount(b: Booking) = seated(b) + b.search.int("Infants")

    private fun lowCost(journey: JsonObject) = legs(journey).any { leg ->
        BackendServer.data("flights/airlines.json").asJsonArray.map { it.asJsonObject }
                .firstOrNull { it.string("Id") == leg.string("Carrier") }?.get("LowCost")?.asBoolean == true
    }

    private fun country(b: Booking) = b.search.getAsJsonObject("LocalizationSettings")?.string("Country")

    // endregion

    // region prices (euro cents)

    /** An amount in cents in every currency the service prices in, as the app's MultiCurrencyAmount. */
    private fun multi(cents: Long) = JsonObject().apply {
        BackendServer.data("flights/rates.json").asJsonObject.getAsJsonObject("Rates").entrySet().forEach { (currency, rate) ->
            addProperty(currency, ((cents * rate.asLong + 500_000) / 1_000_000).toString())
        }
    }

    private fun baggageCost(b: Booking): Long = passengers(b).sumOf { p ->
        val options = baggageOptions(b.journey, p.string("PassengerType") ?: "ADT")
        p.getAsJsonObject("Ancillaries")?.getAsJsonObject("Baggages")?.getAsJsonArray("Options")?.sumOf { o ->
            options.firstOrNull { it.string("Id") == o.asJsonObject.string("Id") }?.get("Price")?.asLong ?: 0L
        } ?: 0L
    }

    private fun addOnsCost(b: Booking): Long = selections(b).sumOf { s ->
        variant(b.journey, s)?.string("ReferenceAmount")?.toBigDecimal()?.movePointRight(2)?.toLong() ?: 0L
    }

    private fun ticketPrice(b: Booking) = b.journey.getAsJsonObject("CostBreakDown").get("TotalCost").asLong + baggageCost(b) + addOnsCost(b)

    private fun passengers(b: Booking) = b.body.getAsJsonArray("PassengerInfos").map { it.asJsonObject }

    private fun selections(b: Booking) = b.body.getAsJsonObject("AddOns")?.getAsJsonArray("AddOnsSelections")?.map { it.asJsonObject } ?: emptyList()

    private fun paymentOptions(b: Booking): List<JsonObject> {
        val price = ticketPrice(b)
        val days = ChronoUnit.DAYS.between(LocalDate.now(), departure(b.journey).atZone(ZoneId.systemDefault()).toLocalDate())
        val bankDeposit = data.getAsJsonObject("BankDeposit")
        return data.getAsJsonArray("PaymentOptions").map { it.asJsonObject }
                .filter { o -> o.getAsJsonArray("Countries")?.any { it.asString == country(b) } ?: true }
                .filter { o -> o.string("PaymentType") != "Cash" || days >= bankDeposit.get("MinDaysBeforeDeparture").asLong }
                .map { o ->
                    JsonObject().apply {
                        addProperty("Currency", "EUR")
                        add("PaymentType", o.get("PaymentType"))
                        addProperty("PaymentOptionCost", (price * o.get("CostPercent").asLong / 100).toString())
                        o.get("CardType")?.let { add("CardType", it) }
                        add("Group", o.get("Group"))
                    }
                }
    }

    private fun supportPackages(b: Booking) = data.getAsJsonArray("SupportPackages").map { it.asJsonObject }.map { p ->
        val type = p.string("PackageType")!!
        JsonObject().apply {
            addProperty("Id", "SP-${b.id}-$type")
            addProperty("PackageType", type)
            add("CostPerPassenger", multi(p.get("PerPassenger").asLong))
            add("TotalCost", multi(p.get("PerPassenger").asLong * seated(b)))
            add("ChangeFeePerPassenger", multi(p.get("ChangeFee").asLong))
            add("CancellationFeePerPassenger", multi(p.get("CancellationFee").asLong))
            listOf("ResponseTimeValueType", "ResponseTimeInHours", "SupportPriorityLevel", "RefundPeriodValueType", "RefundPeriodInDays", "PackageName")
                    .forEach { key -> p.get(key)?.let { add(key, it) } }
        }
    }

    private fun insurance(b: Booking): JsonObject {
        val offer = data.getAsJsonObject("Insurance")
        return JsonObject().apply {
            add("ProductGroupId", offer.get("ProductGroupId"))
            addProperty("InsuranceSearchId", "IS-${b.id}")
            add("AvailableQuotations", offer.getAsJsonArray("Quotations").map { it.asJsonObject }.map { q ->
                JsonObject().apply {
                    listOf("Id", "Name", "ProductName").forEach { add(it, q.get(it)) }
                    addProperty("IsRecommended", q.get("IsRecommended")?.asBoolean ?: false)
                    addProperty("IsPopup", q.get("IsPopup")?.asBoolean ?: false)
                    add("GrossPrice", multi(q.get("PerPassenger").asLong))
                    add("TotalPrice", multi(q.get("PerPassenger").asLong * passengerCount(b)))
                    add("Coverages", JsonObject().also { coverages ->
                        q.getAsJsonObject("Coverages").entrySet().forEach { (key, c) ->
                            coverages.add(key, JsonObject().apply {
                                add("IsCovered", c.asJsonObject.get("IsCovered"))
                                if (c.asJsonObject.get("IsCovered").asBoolean) add("CoverageInfo", JsonObject().apply {
                                    c.asJsonObject.get("Amount")?.let { add("Amount", multi(it.asLong)) }
                                    addProperty("IsUnlimited", c.asJsonObject.get("IsUnlimited")?.asBoolean ?: false)
                                })
                            })
                        }
                    })
                    add("TermsAndConditionsUrl", offer.get("TermsAndConditionsUrl"))
                    addProperty("NeedsAssistanceAttestation", q.get("NeedsAssistanceAttestation")?.asBoolean ?: false)
                }
            }.toJsonArray())
        }
    }

    private fun cancellationWaiver(b: Booking): JsonObject {
        val w = data.getAsJsonObject("CancellationWaiver")
        val refund = b.journey.getAsJsonObject("CostBreakDown").get("TotalCost").asLong * w.get("RefundPercentage").asLong / 100
        return JsonObject().apply {
            addProperty("Id", "CW-${b.id}")
            add("TotalCost", multi(w.get("PerPassenger").asLong * seated(b)))
            add("CostPerPassenger", multi(w.get("PerPassenger").asLong))
            add("RefundAmount", multi(refund))
            add("RefundPercentage", w.get("RefundPercentage"))
            add("Expiration", JsonObject().apply { add("HoursBeforeDeparture", w.get("HoursBeforeDeparture")) })
            add("TermsAndConditionsId", w.get("TermsAndConditionsId"))
        }
    }

    // endregion

    /** The reservation as the app reads it. */
    fun answer(b: Booking): JsonObject = JsonObject().apply {
        add("JourneyId", b.body.get("JourneyId"))
        addProperty("ItineraryId", b.id)
        addProperty("RecordLocator", b.recordLocator)
        b.supplierReference?.let { addProperty("SupplierReference", it) }
        b.status?.let { addProperty("Status", it) }
        add("PassengerInfos", passengers(b).map { p ->
            p.deepCopy().apply {
                val options = baggageOptions(b.journey, p.string("PassengerType") ?: "ADT")
                getAsJsonObject("Ancillaries")?.getAsJsonObject("Baggages")?.getAsJsonArray("Options")?.forEach { o ->
                    val option = o.asJsonObject
                    options.firstOrNull { it.string("Id") == option.string("Id") }?.let { offered ->
                        option.add("Count", offered.get("Count"))
                        option.addProperty("Price", offered.get("Price").asLong.toString())
                    }
                    option.addProperty("Status", if (b.status == "Booked") "Booked" else "Reserved")
                }
            }
        }.toJsonArray())
        add("ContactInfo", b.body.get("ContactInfo"))
        b.body.get("InvoiceInfo")?.let { add("InvoiceInfo", it) }
        add("AvailablePaymentOptions", paymentOptions(b).toJsonArray())
        b.lastTicketDate?.let {
            addProperty("LastTicketDate", it.format(LOCAL_DATE_TIME))
            add("LastTicketDateTimeZone", data.getAsJsonObject("BankDeposit").get("TimeZoneName"))
        }
        b.saleInfo?.let { add("SaleInfo", it) }
        addProperty("IsSalesAgent", false)
        b.body.get("JalveRenSessionId")?.let { add("JalveRenSessionId", it) }
        b.paymentOption?.let { add("PaymentOption", it) }
        addProperty("GdsType", if (lowCost(b.journey)) "TravelFusion" else "Amadeus")
        addProperty("PaymentAttempts", b.attempts)
        if (b.paymentOption?.string("PaymentType") == "Rapida") addProperty("RapidaPaymentAccount", code("rapida" + b.id, 10))
        addProperty("IsTravelInsuranceRequested", b.insurance != null)
        add("TravelInsurance", insurance(b).apply {
            b.insurance?.let { add("SelectedQuotation", it) }
            if (b.status == "Booked" && b.insurance != null) {
                addProperty("Status", "Success")
                addProperty("ContractNumber", "TI-" + code("insurance" + b.id, 8))
            }
        })
        b.supportPackage?.let { add("SelectedSupportPackage", it) }
        add("AvailableSupportPackages", supportPackages(b).toJsonArray())
        add("SupportPackagesTermsAndConditionsId", data.get("SupportPackagesTermsAndConditionsId"))
        add("SearchId", b.body.get("SearchId"))
        addProperty("IsTicketless", lowCost(b.journey))
        addProperty("CustomerSupportProvider", if (lowCost(b.journey)) "Airline" else "ETravel")
        add("AddOns", JsonObject().apply {
            add("AvailableAddOns", b.journey.getAsJsonObject("AddOns")?.get("AvailableAddOns") ?: JsonArray())
            add("AddOnsSelections", selections(b).toJsonArray())
        })
        add("CancellationWaiver", cancellationWaiver(b))
        addProperty("IsCancellationWaiverSelected", b.waiverSelected)
    }

    // region payment

    private fun pay(request: Request, b: Booking): Any {
        val body = request.bodyJson().takeIf { it.isJsonObject }?.asJsonObject ?: throw HttpFailure(400, "A payment is expected")
        when (b.status) {
            "Booked", "Reserved" -> return answer(b)
            "PaymentInProgress" -> throw HttpFailure(409, "A payment is in progress")
        }
        val selected = body.getAsJsonObject("SelectedPaymentOption") ?: throw HttpFailure(400, "SelectedPaymentOption is required")
        val option = paymentOptions(b).firstOrNull { it.string("PaymentType") == selected.string("PaymentType") && it.string("CardType") == selected.string("CardType") }
                ?: throw HttpFailure(400, "Payment option ${selected.string("PaymentType")} ${selected.string("CardType") ?: ""} is not offered")
        val supportPackage = body.getAsJsonObject("SelectedSupportPackage")?.let { s ->
            supportPackages(b).firstOrNull { it.string("Id") == s.string("Id") } ?: throw HttpFailure(400, "Unknown support package ${s.string("Id")}")
        }
        val insurance = body.getAsJsonObject("TravelInsurance")?.getAsJsonObject("SelectedQuotation")?.let { q ->
            insurance(b).getAsJsonArray("AvailableQuotations").map { it.asJsonObject }.firstOrNull { it.string("Id") == q.string("Id") }
                    ?: throw HttpFailure(400, "Unknown insurance quotation ${q.string("Id")}")
        }
        val waiver = body.get("IsCancellationWaiverSelected")?.asBoolean == true

        val type = option.string("PaymentType")!!
        val txId = body.string("ThreeDSecureTransactionId")?.takeIf { it.isNotEmpty() }
        val tx = txId?.let { transactions[it] ?: throw HttpFailure(400, "Unknown transaction $it") }
                ?.also { if (it.bookingId != b.id) throw HttpFailure(400, "Transaction ${it.id} is not for this reservation") }

        fun sale() = sale(b, option, supportPackage, insurance, waiver)
        fun commit(status: String) {
            b.paymentOption = option
            b.supportPackage = supportPackage
            b.insurance = insurance
            b.waiverSelected = waiver
            b.saleInfo = sale()
            b.status = status
            if (status == "Booked") b.supplierReference = code("supplier" + b.id, 6)
        }

        if (tx == null) {
            if (b.attempts >= data.get("MaxPaymentAttempts").asInt) throw HttpFailure(410, "No more payment attempts")
            b.attempts++
        }
        when (type) {
            "Cash", "Rapida" -> {
                val bankDeposit = data.getAsJsonObject("BankDeposit")
                val deadline = LocalDateTime.now(ZoneId.of(bankDeposit.string("TimeZone"))).plusDays(bankDeposit.get("DaysToPay").asLong)
                        .withHour(23).withMinute(59).withSecond(0).withNano(0)
                b.lastTicketDate = deadline
                commit("Reserved")
            }
            "Paypal", "Sofort" -> {
                if (tx == null) throw redirect(request, b, type, sale())
                val token = body.getAsJsonObject("${type}PaymentData")?.string("PaymentToken")
                if (token == null || token != tx.token) throw bookingError(409, "789004")
                commit("Booked")
            }
            "CreditCard" -> {
                val card = body.getAsJsonObject("CreditCardDetails") ?: throw HttpFailure(400, "CreditCardDetails are required")
                val number = card.string("CardNumber")?.filter { it.isDigit() } ?: ""
                val spec = data.getAsJsonArray("PaymentOptions").map { it.asJsonObject }.first { it.string("CardType") == option.string("CardType") }
                if (spec.getAsJsonArray("Prefixes").none { number.startsWith(it.asString) }) throw bookingError(409, "789291")
                val expiry = YearMonth.of(card.int("ExpirationYear").let { if (it < 100) 2000 + it else it }, card.int("ExpirationMonth").coerceIn(1, 12))
                if (!luhn(number) || card.string("CCV")?.length != spec.get("CvvLength").asInt || card.string("CardHolder").isNullOrBlank() ||
                        expiry.isBefore(YearMonth.now())) throw bookingError(409, "789005")
                val outcome = data.getAsJsonObject("Cards").get(number)?.asString ?: "Paid"
                when {
                    outcome == "Declined" -> throw bookingError(409, "789004")
                    outcome == "ThreeDSecure" && tx == null -> throw threeDSecure(request, b, sale())
                    outcome == "Checkout" && tx == null -> throw redirect(request, b, "Checkout", sale())
                    outcome == "ThreeDSecure" -> if (body.string("ThreeDSecurePaRes") != tx!!.paRes || body.string("ThreeDSecureMD") != tx.md ||
                            tx.paRes?.startsWith("Y") != true) throw bookingError(409, "789004")
                    outcome == "Checkout" -> if (body.getAsJsonObject("CheckoutPaymentData")?.string("PaymentToken").let { it == null || it != tx!!.token })
                        throw bookingError(409, "789004")
                    outcome == "Pending" -> {
                        commit("PaymentInProgress")
                        b.settleAt = Instant.now().plusSeconds(data.get("SettleSeconds").asLong)
                        b.settleStatus = "Booked"
                        throw HttpFailure(409, "The payment is being processed")
                    }
                    outcome == "Unconfirmed" -> {
                        commit("PaymentUnconfirmed")
                        throw HttpFailure(500, "The airline has not confirmed the payment", mapOf(HEADER + "GdsPaymentStatusPending" to "true"))
                    }
                }
                commit("Booked")
            }
            else -> throw HttpFailure(400, "Payment type $type is not served")
        }
        tx?.let { transactions.remove(it.id) }
        return answer(b)
    }

    private fun settle(b: Booking) {
        val at = b.settleAt ?: return
        if (Instant.now().isAfter(at)) {
            b.status = b.settleStatus
            if (b.status == "Booked") b.supplierReference = code("supplier" + b.id, 6)
            b.settleAt = null
        }
    }

    private fun sale(b: Booking, option: JsonObject, supportPackage: JsonObject?, insurance: JsonObject?, waiver: Boolean): JsonObject {
        fun fee(name: String, cents: Long) = JsonObject().apply { addProperty("Name", name); addProperty("Amount", cents.toString()) }
        fun eur(multi: JsonObject?) = multi?.get("EUR")?.asString?.toLong() ?: 0L
        return JsonObject().apply {
            add("PaymentType", option.get("PaymentType"))
            addProperty("TicketPrice", ticketPrice(b).toString())
            addProperty("Currency", "EUR")
            addProperty("ExchangeRate", 1)
            add("Fees", listOfNotNull(
                    fee("PaymentMethodFee", option.string("PaymentOptionCost")!!.toLong()),
                    supportPackage?.let { fee("SupportPackage", eur(it.getAsJsonObject("TotalCost"))) },
                    insurance?.let { fee("TravelInsurance", eur(it.getAsJsonObject("TotalPrice"))) },
                    if (waiver) fee("CancellationWaiver", eur(cancellationWaiver(b).getAsJsonObject("TotalCost"))) else null
            ).toJsonArray())
            add("Discounts", JsonArray())
        }
    }

    private fun total(sale: JsonObject) = sale.string("TicketPrice")!!.toLong() + sale.getAsJsonArray("Fees").sumOf { it.asJsonObject.string("Amount")!!.toLong() }

    private fun newTransaction(b: Booking, provider: String, sale: JsonObject) =
            Transaction(UUID.randomUUID().toString(), b.id, provider, code("md" + UUID.randomUUID(), 16), total(sale)).also { transactions[it.id] = it }

    /** 401 with the 3-D Secure headers: the stand-in bank page, the request it gets and where it posts back. */
    private fun threeDSecure(request: Request, b: Booking, sale: JsonObject): HttpFailure {
        val tx = newTransaction(b, "3DSecure", sale)
        // The PaReq here is the Base64 of the transaction id, amount, currency and record locator
        // joined with '|', and acsPage reads it back only by splitting on '|'. In 3-D Secure 1.0
        // the PaReq is a compressed, Base64-encoded XML message, so a real access control server
        // would not accept this one.
        val paReq = Base64.getEncoder().encodeToString("${tx.id}|${tx.amount}|EUR|${b.recordLocator}".toByteArray())
        return HttpFailure(401, "3-D Secure authentication required", mapOf(
                HEADER + "3DSecure-AcsUrl" to "${request.serverUrl}/flights/3ds/acs",
                HEADER + "3DSecure-Payload" to paReq,
                HEADER + "3DSecure-TransactionId" to tx.id,
                HEADER + "3DSecure-TermUrl" to "${request.serverUrl}/flights/3ds/term?eTravelTransactionId=${tx.id}",
                HEADER + "3DSecure-MD" to tx.md))
    }

    /** 401 naming the provider and its payment page. */
    private fun redirect(request: Request, b: Booking, provider: String, sale: JsonObject): HttpFailure {
        val tx = newTransaction(b, provider, sale)
        return HttpFailure(401, "Payment through $provider", mapOf(
                HEADER + "AlternativePaymentProvider" to provider,
                HEADER + "$provider-PaymentUrl" to "${request.serverUrl}/flights/payments/${provider.lowercase()}/${tx.id}"))
    }

    /** The bank page: posted TermUrl, MD and PaReq; its answer posts MD and PaRes back to the TermUrl. */
    private fun acsPage(request: Request): Reply {
        val form = form(request)
        val paReq = form["PaReq"] ?: throw HttpFailure(400, "PaReq is required")
        val fields = runCatching { String(Base64.getDecoder().decode(paReq)).split('|') }.getOrNull() ?: throw HttpFailure(400, "Malformed PaReq")
        val tx = transactions[fields[0]]?.takeIf { it.md == form["MD"] } ?: throw HttpFailure(400, "Unknown transaction")
        val termUrl = form["TermUrl"] ?: throw HttpFailure(400, "TermUrl is required")
        val decision = form["decision"]
        if (decision == null) {
            return html("Card authentication", "<p>Confirm the payment of ${amount(tx.amount)} to reservation ${fields.getOrNull(3)}.</p>" +
                    "<form method='post' action='${request.serverUrl}/flights/3ds/acs'>" + hidden("TermUrl", termUrl) + hidden("MD", tx.md) +
                    hidden("PaReq", paReq) + "<button name='decision' value='approve'>Confirm</button> " +
                    "<button name='decision' value='decline'>Cancel</button></form>")
        }
        // The PaRes is "Y" or "N" plus a code hashed from the transaction id and the decision,
        // with no signature. In 3-D Secure 1.0 the access control server returns a signed message.
        // Here pay accepts the payment only when the posted PaRes and MD equal what this page
        // stored on the transaction and the PaRes starts with "Y".
        tx.paRes = (if (decision == "approve") "Y" else "N") + code(tx.id + decision, 24)
        return html("Card authentication", "<form id='back' method='post' action='${escape(termUrl)}'>" + hidden("MD", tx.md) +
                hidden("PaRes", tx.paRes!!) + "<button>Continue</button></form><script>document.getElementById('back').submit();</script>")
    }

    /** The term URL: shows what it was posted, so the app finds MD and PaRes in the page either way. */
    private fun termPage(request: Request): Reply {
        val form = form(request)
        return html("Card authentication", "<p>Returning to the app…</p><form>" + hidden("MD", form["MD"] ?: "") +
                hidden("PaRes", form["PaRes"] ?: "") + "</form>")
    }

    /** The provider page: pay or cancel; both return to the landing URL, with a payment token when paid. */
    private fun providerPage(request: Request, provider: String, txId: String): Reply {
        val tx = transactions[txId]?.takeIf { it.provider.lowercase() == provider } ?: throw HttpFailure(404, "Unknown payment $txId")
        val landing = "${request.serverUrl}/flights/payments/checkout/" + if (tx.provider == "Checkout") "landing_3d_secure" else "landing"
        val decision = form(request)["decision"]
                ?: return html(tx.provider, "<p>Pay ${amount(tx.amount)} with ${tx.provider}.</p><form method='post'>" +
                        "<button name='decision' value='approve'>Pay</button> <button name='decision' value='decline'>Cancel</button></form>")
        val query = StringBuilder("eTravelTransactionId=").append(tx.id)
        if (decision == "approve") {
            tx.token = "tok_" + code(tx.id + "token", 20)
            query.append("&cko-payment-token=").append(tx.token)
        }
        return Reply(303, "text/html; charset=utf-8", ByteArray(0), mapOf("Location" to "$landing?$query"))
    }

    private fun luhn(number: String): Boolean = number.length in 12..19 && number.reversed().mapIndexed { i, c ->
        val d = c - '0'
        if (i % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d
    }.sum() % 10 == 0

    // endregion

    fun fareRules(b: Booking): JsonObject = JsonObject().apply {
        add("JourneyId", b.body.get("JourneyId"))
        add("SearchId", b.body.get("SearchId"))
        add("ExtendedLegs", trips(b.journey).mapIndexed { i, trip ->
            val legs = trip.getAsJsonArray("Legs").map { it.asJsonObject }
            val carrier = trip.string("Carrier")!!
            val rules = data.getAsJsonObject("FareRules").getAsJsonArray(if (lowCost(JsonObject().apply { add("OutTrip", trip) })) "LowCost" else "Default")
            JsonObject().apply {
                add("Rules", rules.map { it.asJsonObject }.map { r ->
                    JsonObject().apply {
                        add("SectionId", r.get("SectionId"))
                        addProperty("Text", r.string("Title") + "\n" + r.string("Text")!!.replace("{carrier}", carrier)
                                .replace("{from}", legs.first().string("From")!!).replace("{to}", legs.last().string("To")!!))
                    }
                }.toJsonArray())
                addProperty("Type", if (i == 0) "Outbound" else "Inbound")
                add("From", legs.first().get("From"))
                add("To", legs.last().get("To"))
                add("Carriers", legs.map { it.get("Carrier") }.toJsonArray())
                add("FlightNumbers", legs.map { com.google.gson.JsonPrimitive(it.string("FlightNumber")!!.substringAfter(' ')) }.toJsonArray())
            }
        }.toJsonArray())
    }

    /** A code of [length] capital letters and digits computed from [key]. */
    fun code(key: String, length: Int): String {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val hash = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
        return (0 until length).map { alphabet[(hash[it % hash.size].toInt() and 0xff) % alphabet.length] }.joinToString("")
    }

    private fun amount(cents: Long) = "%d.%02d EUR".format(cents / 100, cents % 100)

    fun form(request: Request): Map<String, String> = (request.exchange.requestURI.rawQuery?.let { parseForm(it) } ?: emptyMap()) +
            (if (request.method == "POST") parseForm(request.body) else emptyMap())

    private fun parseForm(raw: String): Map<String, String> = raw.split('&').filter { it.isNotEmpty() }.associate {
        val i = it.indexOf('=')
        if (i < 0) URLDecoder.decode(it, "UTF-8") to "" else URLDecoder.decode(it.substring(0, i), "UTF-8") to URLDecoder.decode(it.substring(i + 1), "UTF-8")
    }

    fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;")

    fun hidden(name: String, value: String) = "<input type='hidden' name='$name' value='${escape(value)}'>"

    fun html(title: String, content: String, headers: Map<String, String> = emptyMap()) = Reply(200, "text/html; charset=utf-8",
            ("<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'>" +
                    "<title>${escape(title)}</title></head><body><h3>${escape(title)}</h3>$content</body></html>").toByteArray(), headers)
}

internal fun JsonObject.string(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString
internal fun JsonObject.int(name: String): Int = get(name)?.takeUnless { it.isJsonNull }?.asInt ?: 0
