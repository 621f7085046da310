/*
 * Models one trip parsed from JSON, with its legs read from the "segments" key, and serves it
 * through the FlightsTrip contract. Count, lookup and membership treat null legs as empty, and
 * both extra-baggage queries return a new empty list.
 */
package gr.elnovan.android.my

import com.google.gson.annotations.SerializedName
import gr.elnovan.android.common.BaggageOption
import gr.elnovan.android.common.FlightsTrip

class Trip(
	override val id: String? = null,
	private val is_red_eye: Boolean = false,
	val has_day_change: Boolean = false,
	private val duration_minutes: Long = 0,
	@SerializedName("segments") override val legs: List<Leg>? = null
) : FlightsTrip<Leg>() {

    fun is_red_eye(): Boolean {
        return is_red_eye
    }

	override val legCount: Int
		get() = legs?.size ?: 0

    override val durationInMinutes: Long
        get() = duration_minutes

    /**
     * With two legs, an index of 2 or -1 gives null rather than throwing.
     */
    override fun getLeg(i: Int): Leg? {
        val ls = legs
        return if (ls==null || i < 0 || i >= ls.size) null
            else ls[i]
    }

    override fun contains(leg: Leg): Boolean {
        return legs?.contains(leg) ?: false
    }

	/**
	 * Skips legs whose code is null or empty, and gives null when there are no legs.
	 */
	val webCheckinCodes: List<String?>?
		get() = legs?.filter { it.web_check_in_code.isNullOrEmpty().not() }?.map { it.web_check_in_code }

    override val availableExtraBaggage: List<BaggageOption>
        get() = ArrayList()

    override fun getAvailableExtraBaggageFor(passengerType: String?): List<BaggageOption> {
        return ArrayList()
    }
}
