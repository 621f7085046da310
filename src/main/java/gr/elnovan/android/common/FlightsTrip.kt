package gr.elnovan.android.common

import android.content.res.Resources
import gr.elnovan.android.datetime.DateTime

/**
 * The legs of one direction of a journey. The trip departs with its first leg and arrives with its
 * last one.
 */
abstract class FlightsTrip<L : FlightsLeg> : ExtraBaggageProvider {
    abstract val id: String?
    abstract val legs: List<L>?
    abstract val legCount: Int
    abstract val durationInMinutes: Long
    abstract fun getLeg(i: Int): L?
    abstract fun contains(leg: L): Boolean

    val firstLeg: L?
        get() = getLeg(0)
    /**
     * With no legs this asks for leg -1, so the result is whatever getLeg gives for it.
     */
    val lastLeg: L?
        get() = getLeg(legCount - 1)

    val departureAirport: String?
        get() = firstLeg?.departureAirport
    val arrivalAirport: String?
        get() = lastLeg?.arrivalAirport
    val departureDate: DateTime?
        get() = firstLeg?.departureDate
    val arrivalDate: DateTime?
        get() = lastLeg?.arrivalDate

    /**
     * Extra baggage can be added only where a trip says so.
     */
    override val isExtraBaggageSupported: Boolean
        get() = false
    /**
     * This is not tied to isExtraBaggageSupported. It only asks whether the offered extra baggage
     * is non-empty.
     */
    override val isExtraBaggageAvailable: Boolean
        get() = availableExtraBaggage.isNotEmpty()
    override fun isExtraBaggageAvailableFor(passengerType: String?): Boolean =
        getAvailableExtraBaggageFor(passengerType).isNotEmpty()

    /**
     * A trip with no leg list counts as not including baggage. An empty list counts as including
     * it, since all() is true on an empty list.
     */
    val isBaggageIncludedInAllLegs: Boolean
        get() = legs?.all { it.isBaggageIncludedInPrice } ?: false

    /**
     * A null passenger type, or a leg without allowances, gives no allowance.
     */
    private fun getFbaFor(leg: L, passengerType: String?): Quantity? =
        passengerType?.let { leg.freeBaggageAllowance?.get(it) }

    /**
     * True when every leg allows the same free baggage to the passenger type.
     */
    fun hasSameFbaInEachLeg(passengerType: String?): Boolean =
        legs?.map { getFbaFor(it, passengerType) }?.distinct()?.size ?: 0 <= 1

    /**
     * True when some leg tells nothing of the free baggage of the passenger type.
     */
    fun isFbaUnknown(passengerType: String?): Boolean =
        legs?.any { leg -> getFbaFor(leg, passengerType)?.let { !it.inPieces() && !it.inWeight() && !it.isZero() } ?: true } ?: true

    /**
     * The free baggage of the passenger type, e.g. "Free baggage: 1 piece"; when it differs
     * between legs, the free baggage of each leg.
     */
    fun formatFbaFor(r: Resources?, passengerType: String?): String? =
        if (hasSameFbaInEachLeg(passengerType)) firstLeg?.let { getFbaFor(it, passengerType) }?.formatTooltip(r)
        else formatFbaTooltipFor(r, passengerType)

    /**
     * The free baggage of the passenger type on each leg, a line per leg.
     */
    fun formatFbaTooltipFor(r: Resources?, passengerType: String?): String? = r?.let {
        // Legs with no known allowance are left out. If none remain, the result is null rather
        // than an empty string.
        legs?.mapNotNull { leg ->
            getFbaFor(leg, passengerType)?.formatTooltip(r)?.let { fba ->
                r.getString(R.string.from_to_oneway, leg.departureAirport, leg.arrivalAirport) + ": " + fba
            }
        }?.takeIf { it.isNotEmpty() }?.joinToString("\n")
    }
}
