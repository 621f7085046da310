/*
 * Abstract, mostly nullable properties of one flight; a trip takes its departure from its first
 * leg and its arrival from its last.
 */
package gr.elnovan.android.common

import gr.elnovan.android.datetime.DateTime

/**
 * One flight of a trip.
 */
abstract class FlightsLeg {
    abstract val departureAirport: String?
    abstract val arrivalAirport: String?
    abstract val departureDate: DateTime?
    abstract val arrivalDate: DateTime?
    abstract val durationInMinutes: Long?
    abstract val carrier: String?
    abstract val flightNumber: String?
    abstract val seatClass: String?
    abstract val equipmentCode: String?
    abstract val technicalStops: List<String>?
    abstract val isBaggageIncludedInPrice: Boolean
    /**
     * Looked up by passenger type code; null here makes the trip's free baggage count as unknown.
     */
    abstract val freeBaggageAllowance: FlightsFreeBaggageAllowance<*>?
}
