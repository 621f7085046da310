/*
 * Coverage amount in several currencies, plus an unlimited-coverage flag.
 */
package gr.elnovan.android.flights

import gr.elnovan.android.money.MultiCurrencyAmount

data class CoverageInfo(
    val Amount: MultiCurrencyAmount? = null,
    val IsUnlimited: Boolean = false
)
