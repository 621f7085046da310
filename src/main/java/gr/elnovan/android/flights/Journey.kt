package gr.elnovan.android.flights

import gr.elnovan.android.common.BaggageOption
import gr.elnovan.android.common.ExtraBaggageProvider
import gr.elnovan.android.common.FlightsJourney
import gr.elnovan.android.datetime.DateTime
import gr.elnovan.android.datetime.Iso8601Date
import gr.elnovan.android.money.Money

/**
 * Property names match the incoming payload's field names; the trips stay private and are exposed
 * through the FlightsJourney getters.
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
     * Never null: a missing CostBreakDown falls back to an empty PriceBreakdown, so the cost
     * getters below need no null check.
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


    override fun getOutTrip(): Trip? {
        return OutTrip
    }

    override fun getRetTrip(): Trip? {
        return ReturnTrip
    }

    override fun getOutDepartureAirport(): String? {
        return getOutTrip()?.departureAirport
    }

    override fun getOutArrivalAirport(): String? {
        return getOutTrip()?.arrivalAirport
    }

    override fun getRetDepartureAirport(): String? {
        return getRetTrip()?.departureAirport
    }

    override fun getRetArrivalAirport(): String? {
        return getRetTrip()?.arrivalAirport
    }

    /**
     * One-way is decided solely by the absence of a return trip; a journey with neither trip also
     * counts as one-way.
     */
    override fun isOneWay(): Boolean {
        return getRetTrip() == null
    }

    override fun getOutDepartureDate(): DateTime? {
        return getOutTrip()?.departureDate
    }

    override fun getOutArrivalDate(): DateTime? {
        return getOutTrip()?.arrivalDate
    }

    override fun getRetDepartureDate(): DateTime? {
        return getRetTrip()?.departureDate
    }

    override fun getRetArrivalDate(): DateTime? {
        return getRetTrip()?.arrivalDate
    }

    val nonVirtualCarrier: String?
        get() {
            // A journey whose carrier is "HR" reports the carrier of the first outbound leg
            // instead; if that leg or its carrier is null, "HR" itself is returned.
            if (Carrier == "HR") {
                val carrier = getOutTrip()?.firstLeg?.carrier
                if (carrier != null) return carrier
            }
            return Carrier
        }

    val endDate: DateTime?
        get() {
            // A return journey ends with the return trip's last leg, a one-way journey with the
            // outbound trip's last leg; null when neither trip or leg exists.
            val trip = getRetTrip() ?: getOutTrip()
            val lastLeg = trip?.lastLeg
            return lastLeg?.arrivalDate
        }

    fun formatDates(): String? {
        val depDate = getOutDepartureDate()
        // One-way journeys show only the outbound departure date; round trips show the range from
        // outbound to return departure, not to return arrival.
        return if (getRetTrip() == null) depDate?.formatDMaYd() else DateTime.formatRangeShort(
            depDate,
            getRetDepartureDate()
        )
    }

    override fun isExtraBaggageSupported(): Boolean {
        // Extra baggage counts as supported, available or available for a passenger type when
        // either trip has it, not both.
        return (getOutTrip()?.isExtraBaggageSupported() == true) || (getRetTrip()?.isExtraBaggageSupported() == true)
    }
    override fun isExtraBaggageAvailable(): Boolean {
        return (getOutTrip()?.isExtraBaggageAvailable() == true) || (getRetTrip()?.isExtraBaggageAvailable() == true)
    }
    override fun isExtraBaggageAvailableFor(passengerType: String?) : Boolean {
        return (getOutTrip()?.isExtraBaggageAvailableFor(passengerType) == true) || (getRetTrip()?.isExtraBaggageAvailableFor(passengerType) == true)
    }

    override fun getAvailableExtraBaggage(): List<BaggageOption> {
        // Outbound options come first, then return options; duplicates across trips are kept, and
        // the list is empty when neither trip exists.
        val result = mutableListOf<BaggageOption>()
        getOutTrip()?.let { result.addAll(it.getAvailableExtraBaggage()) }
        getRetTrip()?.let { result.addAll(it.getAvailableExtraBaggage()) }
        return result
    }

    override fun getAvailableExtraBaggageFor(passengerType: String?): List<BaggageOption> {
        // Same order and duplicate rule as getAvailableExtraBaggage, filtered per trip by
        // passenger type.
        val result = mutableListOf<BaggageOption>()
        getOutTrip()?.let { result.addAll(it.getAvailableExtraBaggageFor(passengerType)) }
        getRetTrip()?.let { result.addAll(it.getAvailableExtraBaggageFor(passengerType)) }
        return result
    }


}
