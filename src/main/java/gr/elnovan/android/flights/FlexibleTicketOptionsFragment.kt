/*
 * Shows the flexible-ticket add-on as a list of choices: a fixed label, main and secondary
 * messages, a terms link and, for each variant, a name, a cost and coverage rows. Each
 * AddOnVariant handed to a per-variant hook is wrapped in FlexibleTicketVariant, and that
 * wrapper's flags decide which strings and rows appear. The fragment-level setters reach the
 * layout through view!!, so they must run only after the fragment's view exists. Coverage rows are
 * appended to the variant's container, one inflated row per covered feature.
 */
package gr.elnovan.android.flights

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import gr.elnovan.android.common.setFlexibleTicketTerms
import gr.elnovan.android.extensions.view.inflate
import gr.elnovan.android.extensions.view.setVisibleIf
import gr.elnovan.android.money.isZero

class FlexibleTicketOptionsFragment() : AddOnFragment() {
    /**
     * Computed once, on first access, as the first variant named as a change variant; it stays
     * null if addOn or its Variants is null or no variant matches, and later changes to addOn are
     * not picked up.
     */
    private val changeVariant: FlexibleTicketVariant? by lazy {
        addOn?.Variants?.map { FlexibleTicketVariant(it) }?.firstOrNull { it.isChangeVariant }
    }

    init {
        layoutId = R.layout.addon_layout
    }

    /**
     * The empty primary constructor is kept because Android recreates fragments through a
     * no-argument constructor.
     */
    constructor(addOn: AddOn) : this() {
        this.addOn = addOn
    }

    override fun setLabel() {
        view!!.findViewById<TextView>(R.id.addOnLabel).setText(R.string.flexible_ticket)
    }

    /**
     * The terms always come from the change variant, whichever variant the user is looking at.
     */
    private fun getTermsId(): String? {
        return changeVariant?.termsId
    }

    override fun setTerms() {
        val termsId = getTermsId()
        setFlexibleTicketTerms(
            termsId,
            view!!.findViewById<TextView>(R.id.addOnTerms),
            "ftTermsAndConditionsDialogTag"
        )
    }

    override fun setMainMessage() {
        view!!.findViewById<TextView>(R.id.addOnMainMsg)
            .text = getString(R.string.flexible_ticket_main_message)
    }

    override fun setSecondaryMessage() {
        view!!.findViewById<TextView>(R.id.addOnSecondaryMsg)
            .text = getString(R.string.flexible_ticket_secondary_message)
    }

    override fun setVariantName(variant: AddOnVariant, v: View) {
        val flexibleTicketVariant = FlexibleTicketVariant(variant)
        // The branches are checked in order and the first match wins; a variant matching none of
        // them shows its raw Name.
        v.findViewById<TextView>(R.id.addOnVariantName).text = when {
            flexibleTicketVariant.isChangeVariant -> getString(R.string.flexible_ticket_change)
            flexibleTicketVariant.isCancellationVariant -> getString(R.string.insurance_contract_Cancellation)
            flexibleTicketVariant.isChangeAndCancellationVariant -> getString(R.string.flexible_ticket_full_flex)
            flexibleTicketVariant.isNullVariant -> getString(R.string.no_thanks)
            else -> flexibleTicketVariant.Name
        }
    }

    override fun setVariantCost(variant: AddOnVariant, v: View) {
        val flexibleTicketVariant = FlexibleTicketVariant(variant)
        val costPerPassenger = flexibleTicketVariant.costPerPassenger
        // A zero cost shows only the formatted amount, while any other amount is placed into the
        // per-passenger template.
        v.findViewById<TextView>(R.id.addOnVariantCost).text = if (costPerPassenger.isZero) {
            costPerPassenger.format()
        } else {
            getString(R.string.cost_per_passenger, costPerPassenger.format())
        }
    }

    override fun setVariantCoverages(variant: AddOnVariant, v: View) {
        val flexibleTicketVariant = FlexibleTicketVariant(variant)
        if (flexibleTicketVariant.isNullVariant) {
            setNullVariantCoverages(v)
        } else {
            setVariantCoverages(flexibleTicketVariant, v)
        }
    }

    /**
     * Adds up to three rows, in the order rebooking, refund, hassle-free; each shows the tooltip
     * icon and opens an info dialog when the row is tapped.
     */
    private fun setVariantCoverages(variant: FlexibleTicketVariant, v: View) {
        val container = v.findViewById<LinearLayout>(R.id.addOnVariantCoverageContainer)
        if (variant.hasFreeRebooking) {
            container.inflate<View>(R.layout.addon_variant_coverage_layout) {
                findViewById<TextView>(R.id.addOnVariantCoverageName).setText(R.string.free_rebooking)
                findViewById<TextView>(R.id.addOnVariantCoverageInfo).setVisibleIf(false)
                findViewById<ImageView>(R.id.addOnVariantCoverageTooltip).setVisibleIf(true)
                setOnClickListener {
                    showInfoDialog(
                        R.string.free_rebooking,
                        getString(
                            R.string.free_rebooking_tooltip,
                            variant.hoursBeforeDeparture.toInt()
                        )
                    )
                }
            }
        }
        if (variant.hasCancellationRefund) {
            container.inflate<View>(R.layout.addon_variant_coverage_layout) {
                // The refund label always states 100%, whatever the variant's details say.
                val name = getString(
                    R.string.refund_percent_of_fare,
                    "100%"
                )
                findViewById<TextView>(R.id.addOnVariantCoverageName).text = name
                findViewById<TextView>(R.id.addOnVariantCoverageInfo).setVisibleIf(false)
                findViewById<ImageView>(R.id.addOnVariantCoverageTooltip).setVisibleIf(true)
                setOnClickListener {
                    showInfoDialog(
                        name,
                        getString(
                            R.string.flexible_ticket_cancellation_tooltip,
                            variant.cancellationHoursBeforeDeparture.toInt()
                        )
                    )
                }
            }
        }
        // Only a change variant gets this row, and only when exactly two variants are offered; a
        // null Variants list compares as null == 2, which is false, so no row is added.
        if (variant.isChangeVariant && addOn?.Variants?.size == 2) {
            container.inflate<View>(R.layout.addon_variant_coverage_layout) {
                findViewById<TextView>(R.id.addOnVariantCoverageName).setText(R.string.hassle_free)
                findViewById<TextView>(R.id.addOnVariantCoverageInfo).setVisibleIf(false)
                findViewById<ImageView>(R.id.addOnVariantCoverageTooltip).setVisibleIf(true)
                setOnClickListener {
                    showInfoDialog(
                        R.string.hassle_free,
                        getString(R.string.hassle_free_change_tooltip)
                    )
                }
            }
        }
    }

    /**
     * Adds a single row with no tooltip and no click listener.
     */
    private fun setNullVariantCoverages(v: View) {
        v.findViewById<LinearLayout>(R.id.addOnVariantCoverageContainer)
            .inflate<View>(R.layout.addon_variant_coverage_layout) {
                findViewById<TextView>(R.id.addOnVariantCoverageName).setText(R.string.i_will_handle_any_costs)
                findViewById<TextView>(R.id.addOnVariantCoverageInfo).setVisibleIf(false)
                findViewById<ImageView>(R.id.addOnVariantCoverageTooltip).setVisibleIf(false)
            }
    }
}
