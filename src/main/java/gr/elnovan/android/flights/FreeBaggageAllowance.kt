package gr.elnovan.android.flights

import gr.elnovan.android.common.FlightsFreeBaggageAllowance

class FreeBaggageAllowance : FlightsFreeBaggageAllowance<FreeBaggageAllowance.Quantity?>() {
    /**
     * Every field defaults to null, so an empty quantity can be built and fields missing from the
     * JSON stay null.
     */
    class Quantity(override val Weight: Double? = null, override val WeightUnit: String? = null, override val Pieces: Int? = null) : gr.elnovan.android.common.Quantity()
}
