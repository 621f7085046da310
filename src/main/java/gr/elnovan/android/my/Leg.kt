/*
 * Holds one flight leg as nullable fields with defaults and exposes some of them through the
 * FlightsLeg properties, each getter passing its field through unchanged. Fields such as id,
 * terminals, web_check_in_code, is_red_eye and operating_carrier_code have no override here and
 * are read directly.
 */
package gr.elnovan.android.my

import gr.elnovan.android.common.FlightsLeg
import gr.elnovan.android.datetime.DateTime
import gr.elnovan.android.datetime.Iso8601DateTime

/**
 * Every parameter has a default, so Leg() builds a leg with all values null and all flags false.
 */
data class Leg(
    val id: String? = null,
    val departure_at: Iso8601DateTime? = null,
    val arrival_at: Iso8601DateTime? = null,
    val web_check_in_code: String? = null,
    val flight_number: String? = null,
    val is_red_eye: Boolean = false,
    val has_day_change: Boolean = false,
    val departure_terminal: String? = null,
    val arrival_terminal: String? = null,
    val is_baggage_included_in_price: Boolean = false,
    val is_flight: Boolean = false,
    val departure_airport_code: String? = null,
    val arrival_airport_code: String? = null,
    val marketing_carrier_code: String? = null,
    val operating_carrier_code: String? = null,
    val equipment_code: String? = null,
    val seat_class_code: String? = null,
    val technical_stops_airport_codes: List<String>? = null,
    val free_baggage_allowance: FreeBaggageAllowance? = null
) : FlightsLeg() {

    override val departureAirport: String?
        get() = departure_airport_code

    override val arrivalAirport: String?
        get() = arrival_airport_code

    /**
     * Returning departure_at as DateTime compiles because Iso8601DateTime is a DateTime subtype;
     * no conversion happens.
     */
    override val departureDate: DateTime?
        get() = departure_at

    override val arrivalDate: DateTime?
        get() = arrival_at

    /**
     * The carrier is the marketing carrier, so a code-share leg reports the selling airline and
     * not operating_carrier_code.
     */
    override val carrier: String?
        get() = marketing_carrier_code

    override val flightNumber: String?
        get() = flight_number

    override val seatClass: String?
        get() = seat_class_code

    override val equipmentCode: String?
        get() = equipment_code

    override val technicalStops: List<String>?
        get() = technical_stops_airport_codes

    override val isBaggageIncludedInPrice: Boolean
        get() = is_baggage_included_in_price

    override val freeBaggageAllowance: FreeBaggageAllowance?
        get() = free_baggage_allowance

    /**
     * The duration is not computed from departure and arrival times and is null for every leg.
     */
    override val durationInMinutes: Long?
        get() = null
}
