/*
 * Supplies the shared price breakdown screen with a flight reservation, which also serves as the
 * passenger type counter. The breakdown and insurance contract are both derived from it, so the
 * reservation is the only value that has to survive the fragment being recreated.
 */
package gr.elnovan.android.my

import gr.elnovan.android.PersistentValue
import gr.elnovan.android.common.AbstractPriceBreakdownFragment
import gr.elnovan.android.extensions.fragment.restorePersisted
import gr.elnovan.android.extensions.fragment.storePersisted

class PriceBreakdownFragment() : AbstractPriceBreakdownFragment<FlightReservation, PriceBreakdown, MyInsuranceContract>()
{
    constructor(reservation: FlightReservation) : this()
    {
        // Only this assignment lasts; the two below set backing fields that their getters never
        // read.
        this.passengerTypeCounter = reservation
        this.priceBreakdown = reservation.price_breakdown
        this.insuranceContract = reservation.insurance_contract
    }

    /**
     * Starts as null, and is saved and restored under the key passengerTypeCounter.
     */
    override var passengerTypeCounter by PersistentValue<FlightReservation?>(
        "passengerTypeCounter",
        { null },
        { restorePersisted<FlightReservation>(it) },
        { key, value -> storePersisted(key, value) })

    // Always read from the reservation; the stored value is not used
    override var priceBreakdown: PriceBreakdown? = null
        get() = this.passengerTypeCounter?.price_breakdown

    override var insuranceContract: MyInsuranceContract? = null
        get() = this.passengerTypeCounter?.insurance_contract
}
