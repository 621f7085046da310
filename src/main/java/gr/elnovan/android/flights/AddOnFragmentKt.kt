/*
 * Key strings for an add-on and for a variant's expanded and selected flags.
 */
@file:JvmName("AddOnFragmentKt")

package gr.elnovan.android.flights

private const val ADD_ON: String = "ADD_ON"

private const val VARIANT_EXPANDED: String = "variantExpanded"
private const val VARIANT_SELECTED: String = "variantSelected"
