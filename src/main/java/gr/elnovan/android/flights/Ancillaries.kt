package gr.elnovan.android.flights

/**
 * Data holder for ancillaries.
 */
data class Ancillaries(
        val Baggages: Baggages? = null
)
