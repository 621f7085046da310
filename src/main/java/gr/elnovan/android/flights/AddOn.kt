/*
 * Flight add-on as a type string plus its variants; the type is matched against fixed strings to
 * tell delayed-baggage and flexible-ticket add-ons apart.
 */
package gr.elnovan.android.flights

data class AddOn(
    val Id: String? = null,
    val AddOnType: String? = null,
    val Variants: List<AddOnVariant>? = null
) {
    val isDelayedBaggage: Boolean
        get() {
            return AddOnType == "DelayedBaggageService"
        }

    // type-specific methods ------------------------------------------------------------------------------------------------------
    val isFlexibleTicket: Boolean
        get() = AddOnType == "FlexibleTicket"

    fun fullVariant(): AddOnVariant? {
        // A null variant list returns null at once; with several full variants the first one wins.
        for (variant in Variants ?: return null) {
            if (variant.isFullVariant) {
                return variant
            }
        }
        return null
    }
}
