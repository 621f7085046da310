package gr.elnovan.android.flights

/**
 * Data holder for a baggage.
 */
data class Baggage(
        val PassengerType: String? = null,
        val Options: List<Option>? = null
)
