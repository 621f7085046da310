/*
 * Adds coverage rows for a full delayed baggage variant into a container, inflating one row layout
 * per coverage. The email updates row is always added. The compensation row is added only when the
 * compensation is non-zero and a period in hours is set. With showTooltips true, each row shows
 * its tooltip icon and the whole row opens an info dialog.
 */
@file:JvmName("DelayedBaggageSelectedFragmentKt")

package gr.elnovan.android.common

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import gr.elnovan.android.extensions.view.inflate
import gr.elnovan.android.extensions.view.setTextFmt
import gr.elnovan.android.extensions.view.setVisibleIf
import gr.elnovan.android.forms.FormFragment
import gr.elnovan.android.money.isNotZero

fun FormFragment.setDelayedBaggageFullVariantCoverages(variant: FlightsDelayedBaggageVariant, container: ViewGroup, showTooltips: Boolean) {
    // The block's receiver is the inflated row, so findViewById and setOnClickListener act on that
    // row only.
    container.inflate<View>(R.layout.addon_variant_coverage_layout) {
        findViewById<TextView>(R.id.addOnVariantCoverageName)
                .setText(R.string.instant_email_updates)
        findViewById<TextView>(R.id.addOnVariantCoverageInfo)
                .setText(R.string.when_bag_status_changes)

        findViewById<ImageView>(R.id.addOnVariantCoverageTooltip)
                .setVisibleIf(showTooltips)
        if (showTooltips) {
            setOnClickListener { showInfoDialog(R.string.instant_email_updates, R.string.instant_email_updates_tooltip) }
        }
    }

    val compensation = variant.compensation
    val compensationPeriod = variant.compensationPeriodInHours
    // For example, a non-zero compensation with a 48-hour period adds the row, while a null period
    // skips it even when a compensation is set.
    if (compensation.isNotZero && compensationPeriod != null) {
        container.inflate<View>(R.layout.addon_variant_coverage_layout) {
            findViewById<TextView>(R.id.addOnVariantCoverageName)
                .setText(R.string.compensation_level)
            findViewById<TextView>(R.id.addOnVariantCoverageInfo)
                .setTextFmt(R.string.amount_per_bag_if_not_returned_within, compensation.apply { fractionDigits = 0 }.format(), compensationPeriod)

            findViewById<ImageView>(R.id.addOnVariantCoverageTooltip)
                .setVisibleIf(showTooltips)
            if (showTooltips) {
                // The tooltip text is resolved here with the period filled in, while the title
                // stays a resource id.
                setOnClickListener { showInfoDialog(R.string.compensation_level, getString(R.string.compensation_level_tooltip, compensationPeriod)) }
            }
        }
    }
}
