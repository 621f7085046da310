/*
 * Leg adapts one leg's stored fields to the FlightsLeg interface by mapping each overridden
 * property to a private constructor value. Callers use only the FlightsLeg getters. The
 * capitalized constructor names are the storage layer and stay private. Dates are kept as
 * Iso8601DateTime and returned as DateTime. The baggage allowance is returned as the generic
 * FlightsFreeBaggageAllowance.
 */
package gr.elnovan.android.flights

import gr.elnovan.android.common.FlightsFreeBaggageAllowance
import gr.elnovan.android.common.FlightsLeg
import gr.elnovan.android.datetime.DateTime
import gr.elnovan.android.datetime.Iso8601DateTime

class Leg (
    private val From: String? = null,
    private val To: String? = null,
    private val StartDateTime: Iso8601DateTime? = null,
    private val EndDateTime: Iso8601DateTime? = null,
    private val Carrier: String? = null,
    private val OperatingCarrier: String? = null,
    private val FlightNumber: String? = null,
    private val EquipmentCode: String? = null,
    private var Rbd: String? = null,
    private var OnTimePercentage: String? = null,
    private val IsFlight: Boolean = false,
    private val HasDayChange: Boolean = false,
    private val TechnicalStops: List<String>? = null,
    private val SeatClass: String? = null,
    private val DurationInMinutes: Long = 0L,
    private val IsBaggageIncludedInPrice: Boolean = false,
    private val FreeBaggageAllowance: FreeBaggageAllowance? = null
) : FlightsLeg() {

    override val departureAirport: String?
        get() = From

    override val arrivalAirport: String?
        get() = To

    override val carrier: String?
        get() = Carrier

    override val flightNumber: String?
        get() = FlightNumber

    override val seatClass: String?
        get() = SeatClass

    override val equipmentCode: String?
        get() = EquipmentCode

    override val isBaggageIncludedInPrice: Boolean
        get() = IsBaggageIncludedInPrice

    override val departureDate: DateTime?
        get() = StartDateTime

    override val arrivalDate: DateTime?
        get() = EndDateTime

    /**
     * The base type allows null, but this always returns a number, because DurationInMinutes
     * defaults to 0L. A missing duration therefore reads as 0 minutes, not null.
     */
    override val durationInMinutes: Long?
        get() = DurationInMinutes

    override val technicalStops: List<String>?
        get() = TechnicalStops

    /**
     * Returned unchanged, so this compiles only because FreeBaggageAllowance is a subtype of
     * FlightsFreeBaggageAllowance. Its type argument is hidden behind the star projection.
     */
    override val freeBaggageAllowance: FlightsFreeBaggageAllowance<*>?
        get() = FreeBaggageAllowance
}
