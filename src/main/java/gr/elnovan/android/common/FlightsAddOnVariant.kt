/*
 * Declares the common shape of an add-on variant: its costs as Money and its kind flags.
 */
package gr.elnovan.android.common

import gr.elnovan.android.money.Money

interface FlightsAddOnVariant {
    val isNullVariant: Boolean
    val cost: Money
    val costPerPassenger: Money
    val costInEur: Money
    val isFullVariant: Boolean
    val isDelayedBaggage: Boolean

}
