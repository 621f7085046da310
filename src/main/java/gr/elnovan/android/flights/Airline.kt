/*
 * Airline id and name; prints as its name, or empty when null.
 */
package gr.elnovan.android.flights

/**
 * Data holder for airline.
 */
data class Airline(
        val Id: String? = null,
        val Name: String? = null
) {
    override fun toString(): String {
        return Name ?: ""
    }
}
