/*
 * Fills a flexible ticket screen by overriding five hooks of AddOnSelectedVariantFragment: label,
 * terms, main message, coverage rows and notes. Each hook finds its views in the fragment's
 * current view and reads the held variant, which may be null. Terms handling is handed to
 * setFlexibleTicketTerms, which loads the terms and opens them in a dialog. The coverage and notes
 * text depends only on the variant's boolean flags and its hour values.
 */
package gr.elnovan.android.common

import android.graphics.Typeface
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import gr.elnovan.android.extensions.view.inflate
import gr.elnovan.android.extensions.view.setVisibleIf

/**
 * Shows the details of the selected flexible ticket variant.
 */
class FlexibleTicketSelectedFragment :
    AddOnSelectedVariantFragment<FlightsFlexibleTicketVariant> {

    /**
     * With this constructor no variant is passed, so the hooks must cope with a null variant.
     */
    constructor() : super()

    constructor(variant: FlightsFlexibleTicketVariant) : super(variant)

    override fun setLabel() {
        view?.findViewById<TextView>(R.id.addOnSelectedVariantLabel)?.setText(R.string.flexible_ticket)
    }

    override fun setTerms() {
        val termsId = variant?.termsId
        // The non-null assertion means this hook throws NullPointerException unless the view
        // exists and contains the terms TextView.
        val termsView = view?.findViewById<TextView>(R.id.addOnSelectedVariantTerms)!!
        setFlexibleTicketTerms(
            termsId, termsView, FT_TERMS_AND_CONDITIONS_DIALOG_TAG
        )
    }

    override fun setMainMessage() {
        val mainMsgTextView = view?.findViewById<TextView>(R.id.addOnSelectedVariantMainMsg)
        // The first matching flag wins, so a variant flagged as both change and cancellation shows
        // the change text. When no flag is set the text is empty, and a null variant sets the text
        // to null.
        mainMsgTextView?.text = variant?.let {
            when {
                it.isChangeVariant -> {
                    getString(R.string.flexible_ticket_change)
                }
                it.isCancellationVariant -> {
                    getString(R.string.insurance_contract_Cancellation)
                }

                it.isChangeAndCancellationVariant -> {
                    getString(R.string.flexible_ticket_full_flex)
                }
                else -> ""
            }
        }
    }

    override fun setCoverages() {
        // Without a variant no coverage rows are added.
        val variant = variant ?: return
        val coverageContainer =
            view?.findViewById<LinearLayout>(R.id.addOnSelectedVariantCoverageContainer)

        // Each true flag appends one row built from the same coverage layout. This gives up to
        // three rows, in the order rebooking, refund, hassle-free.
        if (variant.hasFreeRebooking) {
            coverageContainer?.inflate<View>(R.layout.addon_variant_coverage_layout) {
                findViewById<TextView>(R.id.addOnVariantCoverageName).setText(R.string.free_rebooking)
                findViewById<TextView>(R.id.addOnVariantCoverageName).setTypeface(
                    null,
                    Typeface.BOLD
                )
                // Two strings are joined with a space. The hour limit is cut to an Int, so a value
                // of 24.5 shows as 24.
                val description =
                    getString(R.string.if_the_price_of_rebooked) + " " + getString(
                        R.string.valid_up_to_hours_before_departure,
                        variant.hoursBeforeDeparture.toInt()
                    )
                findViewById<TextView>(R.id.addOnVariantCoverageInfo).text = description
                findViewById<TextView>(R.id.addOnVariantCoverageInfo).setTypeface(
                    null,
                    Typeface.NORMAL
                )
                // The tooltip icon is hidden on every coverage row.
                findViewById<ImageView>(R.id.addOnVariantCoverageTooltip).setVisibleIf(false)
            }
        }

        if (variant.hasCancellationRefund) {
            coverageContainer?.inflate<View>(R.layout.addon_variant_coverage_layout) {
                // The refund percentage is the fixed text "100%" and is not read from the variant.
                val refund = getString(R.string.refund_percent_of_fare, "100%")
                findViewById<TextView>(R.id.addOnVariantCoverageName).text = refund
                findViewById<TextView>(R.id.addOnVariantCoverageName).setTypeface(
                    null,
                    Typeface.BOLD
                )
                // The cancellation hour limit is also cut to an Int before it goes into the
                // template.
                val refundDescription =
                    getString(
                        R.string.in_case_you_decide_to_cancel,
                        variant.cancellationHoursBeforeDeparture.toInt()
                    )
                findViewById<TextView>(R.id.addOnVariantCoverageInfo).text = refundDescription
                findViewById<TextView>(R.id.addOnVariantCoverageInfo).setTypeface(
                    null,
                    Typeface.NORMAL
                )
                findViewById<ImageView>(R.id.addOnVariantCoverageTooltip).setVisibleIf(false)
            }
        }

        // Only a variant flagged as change or cancellation gets the hassle-free row. Its info text
        // uses the change tooltip when isChangeVariant is true and the cancellation tooltip
        // otherwise.
        if (variant.isChangeVariant || variant.isCancellationVariant) {
            coverageContainer?.inflate<View>(R.layout.addon_variant_coverage_layout) {
                findViewById<TextView>(R.id.addOnVariantCoverageName).setText(R.string.hassle_free)
                findViewById<TextView>(R.id.addOnVariantCoverageName).setTypeface(
                    null,
                    Typeface.BOLD
                )
                findViewById<TextView>(R.id.addOnVariantCoverageInfo).setText(
                    if (variant.isChangeVariant) R.string.hassle_free_change_tooltip else R.string.hassle_free_cancellation_tooltip
                )
                findViewById<TextView>(R.id.addOnVariantCoverageInfo).setTypeface(
                    null,
                    Typeface.NORMAL
                )
                findViewById<ImageView>(R.id.addOnVariantCoverageTooltip).setVisibleIf(false)
            }
        }

    }

    override fun setNotes() {
        // Visibility and text use the same condition, so a null variant or a variant that is not
        // full-flex leaves the notes hidden and untouched.
        view?.findViewById<TextView>(R.id.addOnSelectedVariantNotes)
            .setVisibleIf(variant?.isChangeAndCancellationVariant == true)
        if (variant?.isChangeAndCancellationVariant == true) {
            // The full-flex name is placed into the notes template.
            view?.findViewById<TextView>(R.id.addOnSelectedVariantNotes)?.text = getString(
                R.string.ft_allows_you_to_either, getString(R.string.flexible_ticket_full_flex)
            )
        }
    }
}
