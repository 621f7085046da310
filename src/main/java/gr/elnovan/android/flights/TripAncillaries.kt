/*
 * Wraps the extra baggage entries that Trip reads for its baggage queries.
 */
package gr.elnovan.android.flights

data class TripAncillaries(
    val Baggages: List<Baggage>? = null
)
