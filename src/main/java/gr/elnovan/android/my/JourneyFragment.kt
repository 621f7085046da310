package gr.elnovan.android.my

import androidx.fragment.app.Fragment
import gr.elnovan.android.PersistentValue
import gr.elnovan.android.common.AbstractJourneyFragment

class JourneyFragment(): AbstractJourneyFragment<FlightReservation, FlightReservation> () {

    /*
     * flightsJourney is read from passengerTypeCounter; a value set on it is only kept in its own field.
     */

    override var flightsJourney: FlightReservation? = null
        get() = passengerTypeCounter

    /**
     * Delegated to PersistentValue under the key "passengerTypeCounter", with a null default and
     * file-backed restore and store bound to this fragment.
     */
    override var passengerTypeCounter: FlightReservation? by PersistentValue<FlightReservation?>(
        "passengerTypeCounter",
        JourneyFragmentDefault,
        JourneyFragmentRestore(this),
        JourneyFragmentStore(this)
    )

    /**
     * Lets a caller hand over a reservation at creation; the no-argument constructor stays for the
     * platform to recreate the fragment.
     */
    constructor(reservation: FlightReservation) : this() {
        passengerTypeCounter = reservation
    }

}
