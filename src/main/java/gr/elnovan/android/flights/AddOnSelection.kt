/*
 * Pairs an add-on's ID with the ID of the variant chosen for it.
 */
package gr.elnovan.android.flights

data class AddOnSelection(
    val AddOnId: String? = null,
    val SelectedVariantId: String? = null
)
