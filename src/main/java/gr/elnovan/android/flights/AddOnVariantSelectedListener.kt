/*
 * Callback for when a variant is chosen; the variant may be null.
 */
package gr.elnovan.android.flights

interface AddOnVariantSelectedListener {
    fun onAddOnVariantSelected(variant: AddOnVariant?)
}
