/*
 * Holds the offered add-ons next to the chosen ones and turns a choice back into the offered
 * add-on or variant. The public properties differ only in the type test they pass to the two
 * private lookups.
 */
package gr.elnovan.android.flights

/**
 * Data holder for add-ons.
 */
data class AddOns(
        val AvailableAddOns: List<AddOn>? = null,
        val AddOnsSelections: List<AddOnSelection>? = null
) {
    private fun getAvailableAddOn(predicate: (AddOn) -> Boolean): AddOn? {
        return AvailableAddOns?.find(predicate)
    }

    private fun getSelectedVariant(isOfType: AddOn.() -> Boolean): AddOnVariant? {
        val selections = AddOnsSelections ?: return null

        // Selections are tried in order. The first one whose add-on id names an offered add-on of
        // the wanted type, and whose variant id is among its variants, wins.
        selections.forEach { (addOnId, variantId) ->
            val addOn = getAvailableAddOn { it.Id == addOnId && it.isOfType() }
            val variant = addOn?.Variants?.find { it.Id == variantId }

            if (variant != null) {
                return variant
            }
        }

        return null
    }

    val delayedBaggageAddOn: AddOn? get() {
        return getAvailableAddOn { it.isDelayedBaggage }
    }

    val flexibleTicketAddOn: AddOn? get() {
        return getAvailableAddOn { it.isFlexibleTicket }
    }

    val selectedDelayedBaggageVariant: DelayedBaggageVariant? get() {
        return getSelectedVariant { isDelayedBaggage }?.let(::DelayedBaggageVariant)
    }

    val selectedFlexibleTicketVariant: FlexibleTicketVariant? get() {
        return getSelectedVariant { isFlexibleTicket }?.let(::FlexibleTicketVariant)
    }
}
