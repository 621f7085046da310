/*
 * Adapts a flight trip's raw, nullable fields to the FlightsTrip contract, turning null lists into
 * zero counts, empty lists or false. Baggage support is read from SupportedAncillaryTypes. Baggage
 * availability and options come from the Baggages entries in Ancillaries, either all of them or
 * only those for one passenger type.
 */
package gr.elnovan.android.flights

import gr.elnovan.android.common.BaggageOption
import gr.elnovan.android.common.FlightsTrip

const val ANCILLARY_TYPE_BAGGAGE = "Baggage"

data class Trip(
    val Carrier: String? = null,
    val Availability: Int = 0,
    // Getter renamed so it does not clash with the overridden getDurationInMinutes(): Long
    @get:JvmName("getDurationInMinutes_2")
    val DurationInMinutes: Int = 0,
    val IsRedEye: Boolean = false,
    val HasDayChange: Boolean = false,
    private val Legs: List<Leg>? = null,
    private val SupportedAncillaryTypes: List<String>? = null,
    val Ancillaries: TripAncillaries? = null
) : FlightsTrip<Leg>() {
    /**
     * A Trip never exposes an id.
     */
    override val id: String? get() = null
    override val legCount: Int get() = Legs?.count() ?: 0
    override val legs: List<Leg> get() = Legs ?: emptyList()
    override val durationInMinutes: Long get() = DurationInMinutes.toLong()

    /**
     * Out-of-range indexes give null instead of throwing.
     */
    override fun getLeg(i: Int): Leg? = Legs?.getOrNull(i)
    override fun contains(leg: Leg) = Legs?.contains(leg) ?: false
    /**
     * Only checks that the type is listed; no baggage options are needed.
     */
    override val isExtraBaggageSupported get() = SupportedAncillaryTypes?.contains(ANCILLARY_TYPE_BAGGAGE) ?: false
    /**
     * True as soon as any baggage entry exists, even one whose Options are empty.
     */
    override val isExtraBaggageAvailable get() = Ancillaries?.Baggages?.isNotEmpty() ?: false
    override fun isExtraBaggageAvailableFor(passengerType: String?)
        = Ancillaries?.Baggages?.any { it.PassengerType == passengerType } ?: false
    /**
     * Builds a new flat list from every entry's Options, skipping null or empty ones. For example,
     * entries with 2 and 0 options yield 2.
     */
    override val availableExtraBaggage: List<BaggageOption>
        get() {
            val result = mutableListOf<BaggageOption>()

            Ancillaries?.Baggages?.forEach {
                if (it.Options?.isNotEmpty() == true) {
                    result.addAll(it.Options)
                }
            }

            return result
        }
    override fun getAvailableExtraBaggageFor(passengerType: String?): List<BaggageOption> {
        val result = mutableListOf<BaggageOption>()

        Ancillaries?.Baggages?.forEach {
            // Compared with ==, so a null passengerType matches only entries whose PassengerType
            // is null.
            if (it.PassengerType == passengerType && it.Options?.isNotEmpty() == true) {
                result.addAll(it.Options)
            }
        }

        return result
    }
}
