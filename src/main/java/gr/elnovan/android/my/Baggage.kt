/*
 * Represents booked baggage that is linked to a trip and a passenger by id, with its price built
 * from strings on each read.
 */
package gr.elnovan.android.my

import gr.elnovan.android.common.BaggageOption
import gr.elnovan.android.common.FlightsPassenger
import gr.elnovan.android.common.FlightsTrip
import gr.elnovan.android.money.Money

class Baggage(override val id: String? = null,
              private val flight_trip_id: String? = null,
              private val flight_passenger_id: String? = null,
              private val price_amount: String? = null,
              private val price_currency: String? = null,
              override var count: Int = 0): BaggageOption() {

    override val price: Money get() = Money(price_amount, price_currency)

    /**
     * A null trip matches a Baggage whose flight_trip_id is also null.
     */
    fun isForTrip(trip: FlightsTrip<*>?) = flight_trip_id == trip?.id
    fun isForPassenger(passenger: FlightsPassenger?) = flight_passenger_id == passenger?.id

    /**
     * Merging keeps this option and ignores other.
     */
    override fun union(other: BaggageOption): BaggageOption {
        return this
    }

    override val status get() = "Booked"
}
