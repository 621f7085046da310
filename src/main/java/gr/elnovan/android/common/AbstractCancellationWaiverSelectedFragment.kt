/*
 * Fills in the screen for a selected cancellation-waiver add-on: a label, a refund message, two
 * coverage rows and a terms link, while the notes are hidden. setCancellationWaiverTerms starts
 * fetching the terms as soon as a terms id exists. Tapping the link opens the dialog with that
 * same request, and the link is hidden when there is no id. On start, if the terms dialog is
 * already showing under its tag, a new request is built and handed to getTermsAndConditions.
 */
package gr.elnovan.android.common

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import gr.elnovan.android.dialogs.AlertDialogFragment
import gr.elnovan.android.extensions.view.inflate

/**
 * The same tag is used to open the dialog and to look it up later, so both must match.
 */
const val CW_TERMS_AND_CONDITIONS_DIALOG_TAG = "cwTermsAndConditionsDialog"

fun PDFragment.setCancellationWaiverTerms(termsId : String?, termsView : TextView, tag : String)
{
    if (termsId != null)
    {
        val request = GetCancellationWaiverTermsRequest(context, termsId)
        // The request is executed before any tap, and every tap reuses this one request object.
        request.execute(null)

        termsView.setOnClickListener {
            showTermsDialog(tag, request)
        }
    }
    else
        termsView.visibility = View.GONE
}

abstract class AbstractCancellationWaiverSelectedFragment<T : FlightsCancellationWaiverVariant>
    : AddOnSelectedVariantFragment<T>
{
    constructor() : super()
    constructor(cancellationWaiverVariant: T) : super(cancellationWaiverVariant)

    /**
     * This is null when no dialog is registered under the tag.
     */
    val termsDialog : AlertDialogFragment?
        get() = getDialog(CW_TERMS_AND_CONDITIONS_DIALOG_TAG) as AlertDialogFragment?

    val isTermsDialogShowing : Boolean
        get() = isDialogShowing(CW_TERMS_AND_CONDITIONS_DIALOG_TAG)

    override fun onStart() {
        super.onStart()

        if (isTermsDialogShowing)
        {
            val termsId = variant?.termsId
            val request = GetCancellationWaiverTermsRequest(context, termsId)

            getTermsAndConditions(CW_TERMS_AND_CONDITIONS_DIALOG_TAG, request)
        }
    }

    override fun setLabel() {
        // These setters dereference view with !!, so they must only run while the fragment's view
        // exists.
        view!!.findViewById<TextView>(R.id.addOnSelectedVariantLabel)
                .setText(R.string.cancel_anytime)
    }

    override fun setTerms() {
        val termsId = variant?.termsId
        val termsView = view!!.findViewById<TextView>(R.id.addOnSelectedVariantTerms)


        setCancellationWaiverTerms(termsId, termsView, CW_TERMS_AND_CONDITIONS_DIALOG_TAG)
    }

    override fun setMainMessage() {
        val messageView = view!!.findViewById<TextView>(R.id.addOnSelectedVariantMainMsg)
        val refundPercentage = variant?.refundPercentage

        // The refund percentage is formatted into the string as it is, even when the variant is
        // null.
        messageView.text = getString(R.string.cancellation_waiver_you_will_receive, refundPercentage)
    }

    override fun setCoverages() {
        val coverageContainer = view!!.findViewById<LinearLayout>(R.id.addOnSelectedVariantCoverageContainer)
        /* TODO: add an image view to each row and set the image up in case the variant provides it */
        val expirationInHours = variant?.expirationInHours
        val message = getString(R.string.cancellation_waiver_to_benefit_from, expirationInHours)

        // Each inflate call adds one row to the container, so this method adds two rows, each with
        // its info text and tooltip hidden.
        coverageContainer.inflate<View>(R.layout.addon_variant_coverage_layout){
            findViewById<TextView>(R.id.addOnVariantCoverageName).text = message
            findViewById<TextView>(R.id.addOnVariantCoverageInfo).visibility = View.GONE
            findViewById<ImageView>(R.id.addOnVariantCoverageTooltip).visibility = View.GONE
        }

        coverageContainer.inflate<View>(R.layout.addon_variant_coverage_layout){
            findViewById<TextView>(R.id.addOnVariantCoverageName).setText(R.string.cancellation_waiver_can_use_service_once)
            findViewById<TextView>(R.id.addOnVariantCoverageInfo).visibility = View.GONE
            findViewById<ImageView>(R.id.addOnVariantCoverageTooltip).visibility = View.GONE
        }
    }

    override fun setNotes() {
        val tv = view!!.findViewById<TextView>(R.id.addOnSelectedVariantNotes)

        // Notes are always hidden for this add-on.
        tv.visibility = View.GONE
    }
}
