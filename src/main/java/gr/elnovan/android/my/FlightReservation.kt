/*
 * Models one flight reservation and derives the journey, baggage, payment and passenger-count
 * values that the implemented interfaces expect from its raw fields. Every journey property goes
 * through outTrip and retTrip, which come from getTripList, so the order in which trip sources are
 * tried decides all airports, dates and isOneWay. Payment properties look up the payment option
 * whose code matches payment_type_code and fall back to the global currency when none matches.
 * Each value is computed again on every read from the constructor fields, with nothing cached.
 */
package gr.elnovan.android.my

import gr.elnovan.android.common.BaggageOption
import gr.elnovan.android.common.ExtraBaggageSelector
import gr.elnovan.android.common.FlightsJourney
import gr.elnovan.android.common.PassengerTypeCounter
import gr.elnovan.android.datetime.DateTime
import gr.elnovan.android.datetime.Iso8601DateTimeZone
import gr.elnovan.android.extensions.collections.isNullOrEmpty
import gr.elnovan.android.money.Money
import gr.elnovan.android.money.globalCurrency

/**
 * Reservation details.
 */
class FlightReservation(
    val id: String? = null,
    val pnr: String? = null,
    val order_id: String? = null,
    val number_of_baggages: Int = 0,
    val payment_due_at: Iso8601DateTimeZone? = null,
    val reserved_at: Iso8601DateTimeZone? = null,
    val online_check_url: String? = null,
    val online_check_url_provider: String? = null,
    val paid: Boolean? = null,
    val cancelled: Boolean = false,
    val flown: Boolean = false,
    val affiliate_type: String? = null,
    val affiliate_id: String? = null,
    val shared_gross_margin_commission: String? = null,
    val shared_gross_margin_commission_currency: String? = null,
    val flights_reservation_id: String? = null,
    val trips_from_documents: List<Trip>? = null,
    val market: String? = null,
    val localization_settings: LocalizationSettings? = null,
    val payment_type_code: String? = null,
    val payment_handler_code: String? = null,
    val price_breakdown: PriceBreakdown? = null,
    val payment_options: List<PaymentOption>? = null,
    val trips: List<Trip>? = null,
    val passengers: List<Passenger>? = null,
    val baggages: List<Baggage>? = null,
    val contact: User? = null,
    val support_packages_terms_and_conditions_id: String? = null,
    val change_fee_per_passenger: String? = null,
    val change_fee_per_passenger_currency_code: String? = null,
    val cancellation_fee_per_passenger: String? = null,
    val cancellation_fee_per_passenger_currency_code: String? = null,
    val selected_support_package: SupportPackage? = null,
    val addons: List<AddOnVariant>? = null,
    val cancellation_waiver: CancellationWaiver? = null,
    val insurance_contract: MyInsuranceContract? = null,
    val is_ticketless: Boolean = false,
    val customer_support_provider: String? = null
) : FlightsJourney<Trip>(), ExtraBaggageSelector<Trip, Passenger>, PassengerTypeCounter {

    override val outDepartureAirport: String?
        get() = outTrip?.departureAirport

    override val outArrivalAirport: String?
        get() = outTrip?.arrivalAirport

    override val retDepartureAirport: String?
        get() = retTrip?.departureAirport

    override val retArrivalAirport: String?
        get() = retTrip?.arrivalAirport

    // A reservation with fewer than two trips, or with no trips at all, counts as one-way, because
    // retTrip is null in both cases.
    override val isOneWay: Boolean
        get() = retTrip == null

    override val outDepartureDate: DateTime?
        get() = outTrip?.departureDate

    override val outArrivalDate: DateTime?
        get() = outTrip?.arrivalDate

    override val retDepartureDate: DateTime?
        get() = retTrip?.departureDate

    override val retArrivalDate: DateTime?
        get() = retTrip?.arrivalDate

    // Index 0 of the chosen trip list is the outbound leg and index 1 the return; any further
    // trips are ignored by these properties.
    override val outTrip: Trip?
        get() = getTripList()?.getOrNull(0)

    override val retTrip: Trip?
        get() = getTripList()?.getOrNull(1)

    // Copies the baggages into a new list typed as BaggageOption; a null baggages field gives an
    // empty list, not null.
    override val selectedExtraBaggage: List<BaggageOption>
        get() = ArrayList<BaggageOption>().apply {
            baggages?.let { addAll(it) }
        }

    override val hasExtraBaggageAdded: Boolean
        get() = hasExtraBaggagePurchased

    override val hasExtraBaggagePurchased: Boolean
        get() = !baggages.isNullOrEmpty()

    // A stored reservation never reports failed baggage; only whether baggages exist is tracked.
    override val anyExtraBaggageFailed: Boolean
        get() = false

    // Returns the first baggage that matches both the trip and the passenger, or null when
    // baggages is null or nothing matches.
    override fun getExtraBaggageFor(trip: Trip?, passenger: Passenger?): BaggageOption? {
        return baggages?.firstOrNull { it.isForTrip(trip) && it.isForPassenger(passenger) }
    }

    // Tries trip sources in priority order: trips_from_documents, then trips, then the first
    // passenger's e-ticket segments wrapped as a single outbound trip. For example, with both
    // lists empty and a first passenger who has segments, the result holds one trip, so retTrip is
    // null and isOneWay is true.
    private fun getTripList(): List<Trip>? {
        if (!trips_from_documents.isNullOrEmpty()) {
            return trips_from_documents
        }

        if (!trips.isNullOrEmpty()) {
            return trips
        }

        // If no "trips" property is present, then
        // return first ETicket's segments as one outgoing "trip".
        passengers?.let { ps ->
            if (ps.isNotEmpty()) {
                // Return the first one, assuming that all
                // passengers have the same outgoing and return trips.
                val eTicketSegments = ps[0].eTicketSegmentsAsOneTrip
                if (eTicketSegments != null) {
                    return listOf(eTicketSegments)
                }
            }
        }

        return null
    }

    val isPaymentDeadlineExpired: Boolean
        get() {
            // Compares the current time, taken from a fresh Iso8601DateTimeZone, with the due
            // time; a reservation without a due date is never expired.
            return payment_due_at != null && Iso8601DateTimeZone().after(payment_due_at)
        }

    val isPaymentTypeRapida: Boolean
        get() {
            return payment_type_code == "Rapida"
        }

    val isPaymentTypeBankDeposit: Boolean
        get() {
            return payment_type_code == "Cash"
        }

    // Amount and currency both come from the payment option that matches payment_type_code; when
    // none matches, the amount is null and the currency is the global one.
    val paymentTypeCost: Money
        get() {
            return Money(
                getPaymentOptionFor(payment_type_code)?.amount,
                paymentTypeCurrency
            )
        }

    val paymentTypeCurrency: String
        get() {
            return getPaymentOptionFor(payment_type_code)?.amount_currency_code
                ?: globalCurrency.getCurrencyCode()
        }

    private fun getPaymentOptionFor(paymentTypeCode: String?): PaymentOption? {
        return payment_options?.firstOrNull { it.payment_type_code == paymentTypeCode }
    }

    val paymentTypeReference: String?
        get() = getPaymentOptionFor(payment_type_code)?.reference

    val cancellationFeePerPassenger: Money
        get() {
            return Money(
                cancellation_fee_per_passenger,
                cancellation_fee_per_passenger_currency_code
            )
        }

    // Paid and issued are kept apart: a reservation with paid true but any passenger with issued
    // e-tickets reads as not paid here.
    val isPaid: Boolean
        get() {
            return paid == true && !isIssued
        }

    val isCancelled: Boolean
        get() {
            return cancelled
        }

    val isIssued: Boolean
        get() {
            // The null-or-empty check comes first, so the non-null assertion on passengers cannot
            // fail; one passenger with issued e-tickets is enough.
            return passengers.isNullOrEmpty().not() && passengers!!.any { it.areETicketsIssued() }
        }

    val customerSupportByAirline: Boolean
        get() {
            return customer_support_provider == "Airline"
        }

    val delayedBaggageVariant: AddOnVariant?
        get() {
            return addons?.firstOrNull { it.isDelayedBaggage }
        }

    val flexibleTicketVariant: AddOnVariant?
        get() {
            return addons?.firstOrNull { it.isFlexibleTicket() }
        }

    // Counts by exact type code, so a passenger with any other or null type falls in none of the
    // three counts, and null passengers give 0.
    override val adultCount: Int
        get() {
            return passengers?.count { it.type == "ADT" } ?: 0
        }
    override val childrenCount: Int
        get() {
            return passengers?.count { it.type == "CHD" } ?: 0
        }
    override val infantCount: Int
        get() {
            return passengers?.count { it.type == "INF" } ?: 0
        }
}
