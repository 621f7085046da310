/*
 * Passenger info screen for one passenger of a journey, built on AbstractPassengerInfoFragment.
 * Passenger and journey are delegated to PersistentValue with the keys below, a null default, and
 * the fragment's restorePersisted and storePersisted functions.
 */
package gr.elnovan.android.flights

import gr.elnovan.android.PersistentValue
import gr.elnovan.android.common.AbstractPassengerInfoFragment
import gr.elnovan.android.extensions.fragment.restorePersisted
import gr.elnovan.android.extensions.fragment.storePersisted

class PassengerInfoFragment : AbstractPassengerInfoFragment<Passenger, Journey, Passenger, Trip> {

    // The stored value is kept, but reads always return the current passenger
    override var extraBaggageSelector: Passenger? = null
        get() = passenger
    /**
     * Starts as null until assigned, through the null default supplier.
     */
    override var passenger: Passenger? by PersistentValue<Passenger?>(PERSIST_KEY_PASSENGER, { null },
            this::restorePersisted, this::storePersisted)
    override var journey: Journey? by PersistentValue<Journey?>(PERSIST_KEY_JOURNEY, { null },
            this::restorePersisted, this::storePersisted)

    @Suppress("unused")
    constructor() : super()
    /**
     * This constructor first delegates to the no-arg one, so the persisted delegates exist before
     * passenger and journey are assigned.
     */
    constructor(typeId: Int, passenger: Passenger, journey: Journey) : this() {
        this.typeId = typeId
        this.passenger = passenger
        this.journey = journey
    }

    companion object {
        /**
         * These keys must stay distinct so the two persisted values don't overwrite each other.
         */
        private const val PERSIST_KEY_PASSENGER = "passenger"
        private const val PERSIST_KEY_JOURNEY = "journey"
    }
}
