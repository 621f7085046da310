/*
 * Key name for a price breakdown, visible only within this module.
 */
package gr.elnovan.android.common

internal const val PRICE_BREAKDOWN  = "priceBreakdown"
