/*
 * Fragment that hands the search and price breakdown to the abstract base, storing both through
 * persistent delegates under fixed keys.
 */
package gr.elnovan.android.flights

import gr.elnovan.android.common.AbstractPriceBreakdownFragment
import gr.elnovan.android.extensions.fragment.persistent

class PriceBreakdownFragment() :
    AbstractPriceBreakdownFragment<Search, PriceBreakdown, FlightsQuotation>() {

    override var passengerTypeCounter: Search? by persistent("passengerTypeCounter")
    override var priceBreakdown: PriceBreakdown? by persistent("priceBreakdown")

    override var insuranceContract: FlightsQuotation? = null

    /**
     * Assigns through the delegates after the no-argument constructor runs; the insurance contract
     * stays null.
     */
    constructor(search: Search, priceBreakdown: PriceBreakdown) : this() {
        this.passengerTypeCounter = search
        this.priceBreakdown = priceBreakdown
    }
}
