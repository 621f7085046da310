/*
 * JourneyFragment specializes AbstractJourneyFragment for flights, with Search as the passenger
 * data and Journey as the journey. Both values are delegated to PersistentValue under fixed keys.
 * Each defaults to null and is read back with restorePersisted and written with storePersisted.
 */
package gr.elnovan.android.flights

import gr.elnovan.android.PersistentValue
import gr.elnovan.android.common.AbstractJourneyFragment
import gr.elnovan.android.extensions.fragment.restorePersisted
import gr.elnovan.android.extensions.fragment.storePersisted

class JourneyFragment : AbstractJourneyFragment<Search, Journey> {

    /**
     * Android recreates fragments through this empty constructor, so any state must come back
     * through the persisted properties rather than constructor arguments.
     */
    constructor()

    /**
     * Assigning through the delegated properties sends both values through persistSet, so they
     * outlive recreation by the no-arg constructor.
     */
    constructor(search: Search, journey: Journey) : this() {
        passengerTypeCounter = search
        flightsJourney = journey
    }

    override var passengerTypeCounter: Search? by PersistentValue(
        key = "passengerTypeCounter",
        defaultValueProvider = { null },
        persistGet = {
            restorePersisted<Search>(it)
        },
        persistSet = { it, data ->
            storePersisted(it, data)
        }
    )

    /**
     * The stored key is "journey", not the property name, so any other code reading this value
     * must use that key.
     */
    override var flightsJourney: Journey? by PersistentValue(
        key = "journey",
        defaultValueProvider = { null },
        persistGet = {
            restorePersisted<Journey>(it)
        },
        persistSet = { it, data ->
            storePersisted(it, data)
        }
    )
}
