/*
 * Adapts a flight booking journey (an outbound trip plus an optional return trip, with pricing and
 * passenger rules) to the FlightsJourney and ExtraBaggageProvider contracts. Most members read
 * straight through to one of the two trips or to the price breakdown. Baggage queries combine both
 * trips, checking or listing the outbound trip first. Missing trips or breakdowns yield null,
 * false or empty results rather than errors.
 */
package gr.elnovan.android.flights

import gr.elnovan.android.common.BaggageOption
import gr.elnovan.android.common.ExtraBaggageProvider
import gr.elnovan.android.common.FlightsJourney
import gr.elnovan.android.datetime.DateTime
import gr.elnovan.android.datetime.Iso8601Date
import gr.elnovan.android.money.Money

/**
 * OutTrip and ReturnTrip are private and reached only through outTrip and retTrip, so every
 * trip-based value below depends on those two fields.
 */
data class Journey(
    val Id: String? = null,
    private val OutTrip: Trip? = null,
    private val ReturnTrip: Trip? = null,
    val IsSpecialOffer: Boolean = false,
    val CostBreakDown: PriceBreakdown? = null,
    val Carrier: String? = null,
    val InfantDoBFromDate: Iso8601Date? = null,
    val InfantDoBToDate: Iso8601Date? = null,
    val ChildDoBFromDate: Iso8601Date? = null,
    val ChildDoBToDate: Iso8601Date? = null,
    val AdultDoBFromDate: Iso8601Date? = null,
    val AdultDoBToDate: Iso8601Date? = null,
    val BirthDateRequirement: String? = null,
    val TravelDocumentRequirement: String? = null,
    val AvailableTravelDocuments: List<JourneyTravelDocument>? = null,
    val AddOns: AddOns? = null,
    val ShowFrequentFlyerNumber: Boolean = false,
    val ShowMealOptions: Boolean = false,
    val ShowAssistanceOptions: Boolean = false,
    val ShowSeatingOptions: Boolean = false,
    val IsInvoiceEnabled: Boolean = false,
    val ReservationCostPerBaggage: Long = 0L,
    val MaximumBaggageItems: Int = 0,
    val LowCostCreditCardCharge: Long = 0L,
    val SecondPhoneNumberRequired: Boolean = false
) : FlightsJourney<Trip>(), ExtraBaggageProvider {

    /**
     * Falls back to a default PriceBreakdown when CostBreakDown is null, so the cost getters below
     * only dereference a non-null breakdown; each read builds a new default instance.
     */
    val priceBreakDown: PriceBreakdown
        get() = CostBreakDown
            ?: PriceBreakdown()


    val totalCost: Money?
        get() = priceBreakDown.totalCost
    val serviceFee: Money?
        get() = priceBreakDown.serviceFeeOrWebDiscount
    val creditCardFee: Money?
        get() = priceBreakDown.creditCardFee
    val ticketsCost: Money
        get() = priceBreakDown.ticketsCost


    override val outTrip: Trip?
        get() = OutTrip

    override val retTrip: Trip?
        get() = ReturnTrip

    override val outDepartureAirport: String?
        get() = outTrip?.departureAirport

    override val outArrivalAirport: String?
        get() = outTrip?.arrivalAirport

    override val retDepartureAirport: String?
        get() = retTrip?.departureAirport

    override val retArrivalAirport: String?
        get() = retTrip?.arrivalAirport

    /**
     * One-way is decided only by the missing return trip, even if the outbound trip is also null.
     */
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

    val nonVirtualCarrier: String?
        get() {
            // Only for the literal carrier code "HR" is the outbound first leg's carrier
            // preferred; if that leg or its carrier is null, Carrier is returned unchanged.
            if (Carrier == "HR") {
                val carrier = outTrip?.firstLeg?.carrier
                if (carrier != null) return carrier
            }
            return Carrier
        }

    val endDate: DateTime?
        get() {
            // The journey ends at the last leg's arrival of the return trip, or of the outbound
            // trip when there is no return; null if neither trip or leg exists.
            val trip = retTrip ?: outTrip
            val lastLeg = trip?.lastLeg
            return lastLeg?.arrivalDate
        }

    /**
     * A one-way journey gives just the outbound departure date; a round trip gives a short range
     * from outbound departure to return departure, not to arrival.
     */
    fun formatDates(): String? {
        val depDate = outDepartureDate
        return if (retTrip == null) depDate?.formatDMaYd() else DateTime.formatRangeShort(
            depDate,
            retDepartureDate
        )
    }

    /**
     * Each flag is true if either trip reports true; a null trip counts as false.
     */
    override val isExtraBaggageSupported: Boolean
        get() = (outTrip?.isExtraBaggageSupported == true) || (retTrip?.isExtraBaggageSupported == true)
    override val isExtraBaggageAvailable: Boolean
        get() = (outTrip?.isExtraBaggageAvailable == true) || (retTrip?.isExtraBaggageAvailable == true)
    override fun isExtraBaggageAvailableFor(passengerType: String?) : Boolean {
        return (outTrip?.isExtraBaggageAvailableFor(passengerType) == true) || (retTrip?.isExtraBaggageAvailableFor(passengerType) == true)
    }

    override val availableExtraBaggage: List<BaggageOption>
        get() {
            // Outbound options come before return options, and options from both trips are kept
            // side by side without merging; a fresh list is built on every read.
            val result = mutableListOf<BaggageOption>()
            outTrip?.let { result.addAll(it.availableExtraBaggage) }
            retTrip?.let { result.addAll(it.availableExtraBaggage) }
            return result
        }

    override fun getAvailableExtraBaggageFor(passengerType: String?): List<BaggageOption> {
        val result = mutableListOf<BaggageOption>()
        outTrip?.let { result.addAll(it.getAvailableExtraBaggageFor(passengerType)) }
        retTrip?.let { result.addAll(it.getAvailableExtraBaggageFor(passengerType)) }
        return result
    }


}
