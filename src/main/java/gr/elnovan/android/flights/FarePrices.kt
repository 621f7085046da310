/*
 * Holds optional adult, child and infant prices and exposes each through a getter that falls back
 * to a default PersonPrice, so callers never receive null.
 */
package gr.elnovan.android.flights

data class FarePrices constructor(
    private val ChildPrice: PersonPrice? = null,
    private val InfantPrice: PersonPrice? = null,
    private val AdultPrice: PersonPrice? = null
) {
    internal val adultPrice: PersonPrice
        get() = AdultPrice ?: PersonPrice()
    internal val childPrice: PersonPrice
        get() = ChildPrice ?: PersonPrice()
    internal val infantPrice: PersonPrice
        get() = InfantPrice ?: PersonPrice()

}
