/*
 * Fills the shared selected add-on layout for the delayed baggage service by overriding the base
 * fragment's set hooks. Each hook finds its view through requireView(), so it only works once the
 * view exists. The label gets fixed text and an end icon, the main message is hidden and the notes
 * are formatted. Coverage rows are added only for a full variant.
 */
package gr.elnovan.android.common

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.TextViewCompat

import gr.elnovan.android.extensions.fragment.setOnClickGoToUrlOrGone
import gr.elnovan.android.extensions.view.setTextFmt

class DelayedBaggageSelectedFragment : AddOnSelectedVariantFragment<FlightsDelayedBaggageVariant> {
    /**
     * The no-argument constructor lets the framework recreate the fragment, leaving variant to the
     * base class.
     */
    constructor() : super()
    constructor(variant: FlightsDelayedBaggageVariant) : super(variant)

    override fun setLabel() {
        requireView().findViewById<TextView>(R.id.addOnSelectedVariantLabel)
            .setText(R.string.delayed_baggage_service)
    }

    /**
     * The zeros clear the start, top and bottom drawables, so the icon sits at the end according
     * to layout direction.
     */
    override fun setIcon() {
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(
            requireView().findViewById<TextView>(R.id.addOnSelectedVariantLabel),
            0, 0, R.drawable.ic_blue_ribbon_bags, 0)
    }

    override fun setTerms() {
        setOnClickGoToUrlOrGone(requireView().findViewById<TextView>(R.id.addOnSelectedVariantTerms),
            variant?.termsAndConditionsUrl)
    }

    override fun setMainMessage() {
        requireView().findViewById<TextView>(R.id.addOnSelectedVariantMainMsg).visibility = View.GONE
    }

    override fun setNotes() {
        requireView().findViewById<TextView>(R.id.addOnSelectedVariantNotes)
            .setTextFmt(R.string.delayed_baggage_selected_notes, "36")
    }

    override fun setCoverages() {
        // A variant that is not full adds no coverage rows.
        variant?.takeIf { it.isFullVariant }?.let {
            setFullVariantCoverages(variant)
        }
    }

    private fun setFullVariantCoverages(variant: FlightsDelayedBaggageVariant?) {
        variant?.let {
            val coverageContainer = requireView().findViewById<LinearLayout>(R.id.addOnSelectedVariantCoverageContainer)
            // Tooltips are off here, so the rows show no tooltip icon and are not clickable.
            setDelayedBaggageFullVariantCoverages(it, coverageContainer, false)
        }
    }
}
