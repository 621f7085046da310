/*
 * One option of an add-on, holding amounts as strings and exposing them as Money with NO_RATE. The
 * Name values FullVariant and NullVariant mark special variants, and any variant with zero cost
 * also counts as null.
 */
package gr.elnovan.android.flights

import gr.elnovan.android.common.FlightsAddOnVariant
import gr.elnovan.android.money.Money
import gr.elnovan.android.money.NO_RATE
import gr.elnovan.android.money.isZero

open class AddOnVariant(
    val Id: String? = null,
    val Name: String? = null,
    val Amount: String? = null,
    val Currency: String? = null,
    val ReferenceAmount: String? = null,
    val ReferenceCurrency: String? = null,
    val Details: Map<String, Any>? = null,
    val ETravelTotalCommissionReferenceAmount: String? = null
) : FlightsAddOnVariant {

    /**
     * With no amount the cost is an empty Money(), whatever the currency.
     */
    override val cost get() = if (Amount == null) Money() else // null cost
            Money(Amount, Currency, NO_RATE)

    /**
     * Without a reference amount, an empty Money converted to EUR is used, not a conversion of
     * cost.
     */
    override val costInEur get() = if (ReferenceAmount != null) Money(ReferenceAmount, ReferenceCurrency, NO_RATE) else
        Money().inEUR()

    /**
     * Same as cost; no division by passenger count is done here.
     */
    override val costPerPassenger get() = cost

    override val isFullVariant: Boolean get() {
        return Name == "FullVariant"
    }

    override val isNullVariant: Boolean get() {
        return Name == "NullVariant" || cost.isZero
    }

    // type-specific methods ------------------------------------------------------------------------------------------------------
    val isRecommended get() = Details?.getBoolean("IsRecommended") == true

    /**
     * Always false here; since the class is open, a subclass may override it.
     */
    override val isDelayedBaggage: Boolean get() {
        return false
    }
}
