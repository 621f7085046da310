/*
 * Fills the shared add-on layout for the delayed-baggage service: the label, icon, terms link and
 * messages, plus a name, cost and coverage list for each variant row. Each variant is wrapped in
 * DelayedBaggageVariant so that its cost and coverages are read from its Details. The null variant
 * is the opt-out choice. It gets "no thanks" wording and one plain coverage row instead of the
 * full coverage list.
 */
package gr.elnovan.android.flights

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.TextViewCompat

import gr.elnovan.android.common.FlightsDelayedBaggageVariant
import gr.elnovan.android.common.setDelayedBaggageFullVariantCoverages
import gr.elnovan.android.extensions.fragment.setOnClickGoToUrlOrGone
import gr.elnovan.android.extensions.view.inflate
import gr.elnovan.android.extensions.view.setVisibleIf
import gr.elnovan.android.money.isZero

class DelayedBaggageOptionsFragment() : AddOnFragment() {
    /**
     * Sets addOn after the no-argument primary constructor has run. Android recreates fragments
     * through the no-argument form, which leaves addOn unset here.
     */
    constructor(addOn: AddOn) : this() {
        this.addOn = addOn
    }

    init {
        layoutId = R.layout.addon_layout
    }

    override fun setLabel() {
        requireView().findViewById<TextView>(R.id.addOnLabel).setText(R.string.delayed_baggage_service)
    }

    override fun setIcon() {
        // The drawable goes in the end slot (the order is start, top, end, bottom), and 0 leaves a
        // slot empty.
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(requireView().findViewById<TextView>(R.id.addOnLabel), 0, 0, R.drawable.ic_blue_ribbon_bags, 0)
    }

    override fun setTerms() {
        // When addOn or its full variant is null, getString is still called, on a null Details
        // receiver, so it must be an extension that accepts a nullable receiver.
        val termsUrl =
            addOn?.fullVariant()?.Details.getString(
                "TermsAndConditionsUrl"
            )
        setOnClickGoToUrlOrGone(requireView().findViewById<TextView>(R.id.addOnTerms), termsUrl)
    }

    override fun setMainMessage() {
        requireView().findViewById<TextView>(R.id.addOnMainMsg).setText(R.string.delayed_baggage_main_msg)
    }

    override fun setSecondaryMessage() {
        requireView().findViewById<TextView>(R.id.addOnSecondaryMsg).setText(R.string.delayed_baggage_secondary_msg)
    }

    override fun setVariantName(variant: AddOnVariant, v: View) {
        v.findViewById<TextView>(R.id.addOnVariantName).setText(if (variant.isNullVariant) R.string.no_thanks else R.string.delayed_baggage_service)
    }

    override fun setVariantCost(variant: AddOnVariant, v: View) {
        val costMoney = DelayedBaggageVariant(variant).costPerPassenger
        v.findViewById<TextView>(R.id.addOnVariantCost).apply {
            // A zero cost shows as the bare formatted amount. Any other amount goes through the
            // per-passenger string resource.
            text = if (costMoney.isZero) {
                costMoney.format()
            } else {

                getString(R.string.cost_per_passenger, costMoney.format())
            }
        }

    }

    override fun setVariantCoverages(variant: AddOnVariant, v: View) {
        val delayedBagVariant = DelayedBaggageVariant(variant)
        // The coverage layout depends on the variant: the opt-out variant gets one fixed row, and
        // any other variant gets the full coverage list.
        if (delayedBagVariant.isNullVariant)
            setNullVariantCoverages(v)
        else
            setFullVariantCoverages(delayedBagVariant, v)
    }

    private fun setFullVariantCoverages(variant: DelayedBaggageVariant, v: View) {
        // The upcast is needed because the shared coverage helper takes the common
        // FlightsDelayedBaggageVariant type.
        val flightVariant: FlightsDelayedBaggageVariant = variant
        setDelayedBaggageFullVariantCoverages(
            flightVariant,
            v.findViewById<LinearLayout>(R.id.addOnVariantCoverageContainer),
            true)
    }

    private fun setNullVariantCoverages(v: View) {
        // Inflates one coverage row into the container, sets its name text and hides its info and
        // tooltip views.
        v.findViewById<LinearLayout>(R.id.addOnVariantCoverageContainer)
            .inflate<View>(R.layout.addon_variant_coverage_layout) {
                findViewById<TextView>(R.id.addOnVariantCoverageName).setText(R.string.i_will_deal_with_bags)
                findViewById<TextView>(R.id.addOnVariantCoverageInfo).setVisibleIf(false)
                findViewById<ImageView>(R.id.addOnVariantCoverageTooltip).setVisibleIf(false)
            }
    }
}
