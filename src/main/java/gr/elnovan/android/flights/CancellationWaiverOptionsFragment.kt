/*
 * Presents a choice between a cancellation waiver and a no-waiver option, each shown as a variant
 * of one AddOn. The waiver given to the secondary constructor is held in a persisted property, so
 * onCreate can rebuild the two-variant AddOn after the fragment is recreated. The overridden set*
 * hooks fill the label, terms, messages and each variant's row. The selected* properties read the
 * chosen variant, and the terms dialog is always addressed by the same tag, so onStart can reload
 * it if it is still showing.
 */
package gr.elnovan.android.flights

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import gr.elnovan.android.PersistentValue
import gr.elnovan.android.common.GetCancellationWaiverTermsRequest
import gr.elnovan.android.common.getTermsAndConditions
import gr.elnovan.android.common.setCancellationWaiverTerms
import gr.elnovan.android.dialogs.AlertDialogFragment
import gr.elnovan.android.extensions.fragment.restorePersisted
import gr.elnovan.android.extensions.fragment.storePersisted
import gr.elnovan.android.extensions.view.inflate
import gr.elnovan.android.money.Money
import gr.elnovan.android.money.NO_RATE

private const val CANCELLATION_WAIVER = "CANCELLATION_WAIVER"

class CancellationWaiverOptionsFragment : AddOnFragment {
    /**
     * Saved and restored under CANCELLATION_WAIVER with a null default, so the value set in the
     * constructor is still there in onCreate after recreation.
     */
    private var cancellationWaiver: CancellationWaiver? by PersistentValue<CancellationWaiver?>(
        CANCELLATION_WAIVER,
        { null },
        this::restorePersisted,
        this::storePersisted
    )

    /**
     * Android recreates fragments through this constructor, so the waiver then has to come back
     * from the persisted property.
     */
    constructor(): super()

    constructor(cancellationWaiver: CancellationWaiver?): this() {
        layoutId = R.layout.addon_layout
        this.cancellationWaiver = cancellationWaiver
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built here rather than in the constructor so that, after recreation, it uses the
        // restored waiver.
        addOn = createAddOn(cancellationWaiver)
    }

    override fun onStart() {
        super.onStart()
        // If the terms dialog is still showing after a restart, its content is requested again
        // with the current termsId.
        if (isDialogShowing("cwTermsAndConditionsDialog")) {
            getTermsAndConditions("cwTermsAndConditionsDialog", GetCancellationWaiverTermsRequest(context, termsId))
        }
    }

    /**
     * With no selection, the null-safe cast gives null and the result falls back to an empty Money
     * with NO_RATE.
     */
    val selectedCost: Money
        get() = (selectedVariant as CancellationWaiverVariant?)?.cost ?: Money(exchangeRate = NO_RATE)

    val selectedCostInEur: Money
        get() = (selectedVariant as CancellationWaiverVariant?)?.costInEur ?: Money().inEUR()

    /**
     * True only for the variant that carries a waiver; false for the no-waiver variant or when
     * nothing is selected.
     */
    val isCancellationWaiverSelected: Boolean
        get() = (selectedVariant as CancellationWaiverVariant?)?.isFullVariant == true

    // Offers the waiver itself and a variant without any waiver
    private fun createAddOn(cancellationWaiver: CancellationWaiver?): AddOn =
        AddOn(
            "barboutsala",
            "CancellationWaiver",
            listOf(
                CancellationWaiverVariant(cancellationWaiver),
                CancellationWaiverVariant(null)
            )
        )

    override fun setLabel() {
        requireView().findViewById<TextView>(R.id.addOnLabel).setText(R.string.cancel_anytime)
    }

    override fun setTerms() {
        val termsId = termsId
        val view = requireView().findViewById<TextView>(R.id.addOnTerms)
        setCancellationWaiverTerms(termsId, view, "cwTermsAndConditionsDialog")
    }

    /**
     * Read from the add-on's full variant rather than the selection, so the terms stay tied to the
     * waiver whatever is picked; null while addOn is unset.
     */
    private val termsId: String?
        get() = (addOn?.fullVariant() as CancellationWaiverVariant?)?.termsId

    val termsDialog: AlertDialogFragment?
        get() = getDialog("cwTermsAndConditionsDialog") as AlertDialogFragment?

    val isTermsDialogShowing: Boolean
        get() = isDialogShowing("cwTermsAndConditionsDialog")

    override fun setMainMessage() {
        requireView().findViewById<TextView>(R.id.addOnMainMsg).setText(R.string.cancellation_waiver_main_msg)
    }

    override fun setSecondaryMessage() {
        val view = requireView().findViewById<TextView>(R.id.addOnSecondaryMsg)
        // Hidden because this add-on has no secondary message.
        view.visibility = View.GONE
    }

    override fun setVariantName(variant: AddOnVariant, v: View) {
        // Casts the variant, which throws ClassCastException if it is another AddOnVariant type.
        variant as CancellationWaiverVariant
        (v.findViewById<View>(R.id.addOnVariantName) as TextView).setText(
            if (variant.isFullVariant) R.string.cancel_anytime
            else R.string.cancellation_waiver_standard
        )
    }

    override fun setVariantCoverages(variant: AddOnVariant, v: View) {
        variant as CancellationWaiverVariant
        if (variant.isFullVariant) setFullVariantCoverages(variant, v)
        else setNullVariantCoverages(v)
    }

    /**
     * Adds one coverage row. For refundPercentage 80 the name reads the receive text with "80%",
     * then the validity hours in parentheses on a new line. Info and tooltip are hidden.
     */
    private fun setFullVariantCoverages(variant: CancellationWaiverVariant, v: View) {
        val coverageContainer = v.findViewById<LinearLayout>(R.id.addOnVariantCoverageContainer)
        coverageContainer.inflate<View>(R.layout.addon_variant_coverage_layout) {
            (findViewById<View>(R.id.addOnVariantCoverageName) as TextView).text =
                getString(R.string.cancellation_waiver_want_to_receive, String.format("%d%%", variant.refundPercentage))
            (findViewById<View>(R.id.addOnVariantCoverageName) as TextView).append("\n(")
            (findViewById<View>(R.id.addOnVariantCoverageName) as TextView).append(
                getString(R.string.cancellation_waiver_valid_until, variant.expirationInHours)
            )
            (findViewById<View>(R.id.addOnVariantCoverageName) as TextView).append(")")
            (findViewById<View>(R.id.addOnVariantCoverageInfo) as TextView).visibility =
                View.GONE
            (findViewById<View>(R.id.addOnVariantCoverageTooltip) as ImageView).visibility =
                View.GONE
        }
    }

    /**
     * Same row shape as the waiver row, with the airline-rules text and the non-refundable note in
     * parentheses.
     */
    private fun setNullVariantCoverages(v: View) {
        val coverageContainer = v.findViewById<LinearLayout>(R.id.addOnVariantCoverageContainer)
        coverageContainer.inflate<View>(R.layout.addon_variant_coverage_layout) {
            (findViewById<View>(R.id.addOnVariantCoverageName) as TextView).text =
                getString(R.string.cancellation_waiver_satisfied_with_airline_rules)
            (findViewById<View>(R.id.addOnVariantCoverageName) as TextView).append("\n(")
            (findViewById<View>(R.id.addOnVariantCoverageName) as TextView).append(
                getString(R.string.cancellation_waiver_most_fares_non_refundable)
            )
            (findViewById<View>(R.id.addOnVariantCoverageName) as TextView).append(")")
            (findViewById<View>(R.id.addOnVariantCoverageInfo) as TextView).visibility =
                View.GONE
            (findViewById<View>(R.id.addOnVariantCoverageTooltip) as ImageView).visibility =
                View.GONE
        }
    }

}
