/*
 * Gives the flights free baggage allowance a concrete Quantity type.
 */
package gr.elnovan.android.my

import gr.elnovan.android.common.FlightsFreeBaggageAllowance

class FreeBaggageAllowance
: FlightsFreeBaggageAllowance<FreeBaggageAllowance.Quantity>() {
    data class Quantity(
            override val weight: Double? = null,
            private val weight_unit: String? = null,
            override val pieces: Int? = null
    ) : gr.elnovan.android.common.Quantity() {
        /**
         * Maps the private weight_unit field onto the base weightUnit property.
         */
        override val weightUnit: String?
            get() = weight_unit
    }
}
