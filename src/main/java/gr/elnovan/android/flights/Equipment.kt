/*
 * Data holder for an equipment id, description and type, all optional.
 */
package gr.elnovan.android.flights

data class Equipment(
        val Id: String? = null,
        val Description: String? = null,
        val Type: String? = null
)
