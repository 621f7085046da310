package gr.elnovan.android.common

import gr.elnovan.android.money.Money

interface FlightsAddOnVariant {
    /**
     * Lets callers tell a placeholder variant from a real offer.
     */
    fun isNullVariant(): Boolean
    fun getCost(): Money
    fun getCostPerPassenger(): Money
    fun getCostInEur():Money
    fun isFullVariant():Boolean
    fun isDelayedBaggage(): Boolean

}
