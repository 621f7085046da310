package gr.elnovan.android.flights

/**
 * Data holder for ancillaries' baggages.
 */
data class Baggages(
        val Options: MutableList<Option>? = null
)
