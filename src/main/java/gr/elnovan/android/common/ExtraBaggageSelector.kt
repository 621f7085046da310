/*
 * Declares read access to the chosen extra baggage options, with a lookup by trip and passenger,
 * plus flags for failed, purchased or added baggage.
 */
package gr.elnovan.android.common

interface ExtraBaggageSelector<TRIP : FlightsTrip<*>, PASSENGER : FlightsPassenger> {
    val selectedExtraBaggage: List<BaggageOption>
    fun getExtraBaggageFor(trip: TRIP?, passenger: PASSENGER?): BaggageOption?
    val anyExtraBaggageFailed: Boolean
    val hasExtraBaggagePurchased: Boolean
    val hasExtraBaggageAdded: Boolean
}
