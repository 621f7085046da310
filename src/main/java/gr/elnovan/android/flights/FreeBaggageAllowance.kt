/*
 * Binds the shared baggage allowance base to a Quantity that Gson fills from the JSON response.
 */
package gr.elnovan.android.flights

import com.google.gson.annotations.SerializedName
import gr.elnovan.android.common.FlightsFreeBaggageAllowance

class FreeBaggageAllowance : FlightsFreeBaggageAllowance<FreeBaggageAllowance.Quantity?>() {
    /**
     * A Weight, WeightUnit or Pieces key missing from the JSON leaves that property null.
     */
    data class Quantity(@SerializedName("Weight") override val weight: Double? = null, @SerializedName("WeightUnit") override val weightUnit: String? = null, @SerializedName("Pieces") override val pieces: Int? = null) : gr.elnovan.android.common.Quantity()
}
