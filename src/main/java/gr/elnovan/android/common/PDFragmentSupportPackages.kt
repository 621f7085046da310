/*
 * Fills a fragment's support-package section from an AbstractSupportPackage, a cancellation fee
 * and a terms id, then fetches the package terms in the background. loadSupportPackage first shows
 * or hides the label, container and important-info views depending on whether a package is given.
 * It stops there when the package is null; otherwise it fills in the type, fee, priority, refund
 * period and important-info text. Last, it hides the terms link and calls getSupportPackagesTerms,
 * whose callback reveals the link only on a successful response with non-null data. Tapping the
 * link opens an info dialog with that terms text through showSupportPackageTermsDialog.
 */
package gr.elnovan.android.common

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import gr.elnovan.android.commondata.GetSupportPackagesTermsRequest
import gr.elnovan.android.dialogs.AlertDialogFragment
import gr.elnovan.android.extensions.fragment.getQuantityString
import gr.elnovan.android.extensions.view.setPrice
import gr.elnovan.android.extensions.view.setTextFmt
import gr.elnovan.android.extensions.view.setVisibleIf
import gr.elnovan.android.money.Money
import gr.elnovan.android.money.isNotZero
import gr.elnovan.android.netrequests.Failure
import gr.elnovan.android.netrequests.Success

/**
 * The dialog is registered under this tag in the child fragment manager.
 */
private const val SUPPORT_PACKAGES_TERMS_DIALOG_TAG = "supportPackagesTermsDialogTag"

/**
 * The dialog is built on childFragmentManager, so it belongs to this fragment rather than to the
 * activity.
 */
private fun PDFragment.showSupportPackageTermsDialog(msg: CharSequence?) {
    AlertDialogFragment.InfoBuilder(childFragmentManager)
        .setTitle(R.string.terms_and_conditions)
        .setMessage(msg)
        .setTag(SUPPORT_PACKAGES_TERMS_DIALOG_TAG)
        .show()
}

private fun PDFragment.getSupportPackagesTerms(id: String?) {
    GetSupportPackagesTermsRequest(activity, id)
        .execute {
            // The view is looked up inside the callback, and the response is dropped if it
            // arrives after the fragment's view is destroyed.
            val requestDataView = view?.findViewById<TextView>(R.id.supportPackagesTerms) ?: return@execute
            // On Failure the link is hidden. On a Success with null data nothing changes, so the
            // link stays hidden from the earlier call in loadSupportPackage.
            when (it) {
                is Failure -> requestDataView.fadeOrSetVisibleIf(false)
                is Success -> it.data.data?.let {
                    requestDataView.fadeOrSetVisibleIf(true)
                    // The listener captures this response's terms text, so each successful reply
                    // replaces what the dialog will show.
                    requestDataView.setOnClickListener { _ ->
                        showSupportPackageTermsDialog(it)
                    }
                }
            }
        }
}

internal fun PDFragment.loadSupportPackage(
    supportPackageLabel: TextView,
    supportPackage: AbstractSupportPackage?,
    cancellationFee: Money?,
    termsId: String?
) {
    // visibility
    supportPackageLabel.apply {
        // Visibility is set before the null check, so a null package hides the label, the
        // container and both important-info views.
        setVisibleIf(supportPackage != null)
    }
    requireView().findViewById<LinearLayout>(R.id.supportPackageContainer).apply {
        setVisibleIf(supportPackage != null)
    }
    requireView().findViewById<TextView>(R.id.importantInfoLabel).apply {
        setVisibleIf(supportPackage != null)
    }
    requireView().findViewById<TextView>(R.id.importantInfo).apply {
        setVisibleIf(supportPackage != null)
    }

    val supportPackageView = requireView().findViewById<LinearLayout>(R.id.supportPackageContainer)

    // Everything below dereferences the package, so a null package ends here once the views are
    // hidden.
    supportPackage ?: return

    supportPackageView.apply {
        // type
        findViewById<TextView>(R.id.type).apply {
            text = supportPackage.type
        }

        // cancellation fee
        findViewById<LinearLayout>(R.id.cancellationFeeRow).apply {
            // The row depends only on the fee being non-null, so a zero fee still shows the row,
            // with the free text.
            setVisibleIf(cancellationFee != null)
        }
        findViewById<TextView>(R.id.cancellationFee).apply {
            // A zero fee shows the free string and any other fee shows the price. Either way, " *"
            // is appended to point at the footnote below.
            if (cancellationFee.isNotZero) {
                setPrice(cancellationFee)
            } else {
                setTextFmt(R.string.free)
            }
            append(" *")
        }
        findViewById<TextView>(R.id.airlinePenaltiesFootnote).apply {
            // The footnote starts with "* " to match the asterisk on the fee, and it is shown
            // under the same condition as the fee row.
            hint = "* " + getString(
                R.string.airline_penalties_incurred,
                getString(R.string.airline_fare_rules)
            )
            setVisibleIf(cancellationFee != null)
        }

        // support priority
        findViewById<LinearLayout>(R.id.supportPriorityRow).apply {
            setVisibleIf(supportPackage.hasSupportPriority)
        }
        findViewById<TextView>(R.id.supportPriority).apply {
            // Top priority is checked before dedicated agents, so if both flags are set the label
            // is top priority. If neither is set, the label is standard.
            text = getString(
                if (supportPackage.isSupportPriorityTopPriority) {
                    R.string.top_priority
                } else if (supportPackage.isSupportPriorityDedicatedAgents) {
                    R.string.dedicated_agents
                } else {
                    R.string.standard
                }
            )

            if (supportPackage.isResponseTimeSpecific) {
                val hours = supportPackage.responseHours
                // The hours value is passed twice: once to pick the plural form and once as the
                // format argument. For example, 4 hours gives the priority label followed by the
                // plural hours text in parentheses.
                text = "$text (${getQuantityString(R.plurals.count_hours, hours, hours)})"
            }
        }

        // refund period
        findViewById<LinearLayout>(R.id.refundPeriodRow).apply {
            setVisibleIf(supportPackage.hasRefundPeriod)
        }
        findViewById<TextView>(R.id.refundPeriod).apply {
            // With a specific period, the days go through the working-days plural; otherwise the
            // label is the standard string.
            text = if (supportPackage.isRefundPeriodSpecific) {
                supportPackage.refundDays.let {
                    getQuantityString(R.plurals.count_working_days, it, it)
                }
            } else {
                getString(R.string.standard)
            }
        }

        // important info
        requireView().findViewById<TextView>(R.id.importantInfo).apply {
            text = getString(R.string.all_modifications_ruled_by_airline) + " " + getString(R.string.apart_from_airline_charges)
        }

        // terms
        requireView().findViewById<TextView>(R.id.supportPackagesTerms).fadeOrSetVisibleIf(false)
        getSupportPackagesTerms(termsId)
    }
}
