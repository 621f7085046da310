/*
 * Shows passenger details for a flight reservation, and reuses that reservation as the
 * extra-baggage selector.
 */
package gr.elnovan.android.my

import gr.elnovan.android.common.AbstractPassengerInfoFragment
import gr.elnovan.android.extensions.fragment.persistent

class PassengerInfoFragment : AbstractPassengerInfoFragment<Passenger, FlightReservation, FlightReservation, Trip> {

    // The assigned value is kept but never read; the journey is always returned.
    override var extraBaggageSelector: FlightReservation? = null
        get() = journey

    override var passenger: Passenger? by persistent("passenger") { null }

    override var journey: FlightReservation? by persistent("journey") { null }

    /**
     * Android recreates fragments through a no-argument constructor, so passenger and journey
     * start at their null defaults here.
     */
    constructor() : super()

    constructor(
        id: Int,
        passenger: Passenger,
        reservation: FlightReservation
    ) : this() {
        typeId = id
        // These assignments go through the persistent delegates after the no-argument constructor
        // has run.
        this.passenger = passenger
        journey = reservation
    }
}
