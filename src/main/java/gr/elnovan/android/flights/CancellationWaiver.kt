/*
 * Holds a cancellation waiver offer's cost, refund terms and expiry, each optional and null by
 * default, so any subset can be given.
 */
package gr.elnovan.android.flights

import gr.elnovan.android.money.MultiCurrencyAmount

data class CancellationWaiver(
        val Id: String? = null,
        val TotalCost: MultiCurrencyAmount? = null,
        val CostPerPassenger: MultiCurrencyAmount? = null,
        val RefundAmount: MultiCurrencyAmount? = null,
        val RefundPercentage: Int? = null,
        val Expiration: Expiration? = null,
        val TermsAndConditionsId: String? = null
)
