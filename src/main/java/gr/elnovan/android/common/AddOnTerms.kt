package gr.elnovan.android.common

import android.view.View
import android.widget.TextView
import android.widget.ViewSwitcher
import gr.elnovan.android.dialogs.AlertDialogFragment
import gr.elnovan.android.extensions.text.fromHtml
import gr.elnovan.android.extensions.view.showChild
import gr.elnovan.android.netrequests.Failure
import gr.elnovan.android.netrequests.NetRequest
import gr.elnovan.android.netrequests.Success

/**
 * Add-on variants Terms and conditions.
 */
data class AddOnTerms(
        /**
         * Terms and conditions identifier.
         */
        val Id: String?,

        /**
         * Terms and conditions data.
         */
        val Data: String?
)

/**
 * Opens the terms dialog with a progress view, like the fare rules dialog, and fills it when the
 * terms arrive.
 */
fun PDFragment.showTermsDialog(dialogTag: String, request: NetRequest<AddOnTerms>) {
    AlertDialogFragment.InfoBuilder(childFragmentManager)
        .setTitle(R.string.terms_and_conditions)
        .setView(R.layout.dialog_content_from_network)
        .setTag(dialogTag)
        .show()
    getTermsAndConditions(dialogTag, request)
}

/**
 * Loads the terms into the dialog shown under the tag; a dialog restored after recreation is
 * filled the same way. On failure the dialog is closed.
 */
fun PDFragment.getTermsAndConditions(dialogTag: String, request: NetRequest<AddOnTerms>) {
    request.getFromCacheAndLoadFromNetworkIfExpired { result ->
        val dialog = getDialog<AlertDialogFragment>(dialogTag) ?: return@getFromCacheAndLoadFromNetworkIfExpired
        when (result) {
            is Success -> {
                dialog.findViewById<TextView>(R.id.text)?.text = result.data.Data.fromHtml()
                dialog.findViewById<ViewSwitcher>(R.id.viewSwitcher)?.let {
                    it.showChild(it.findViewById<View>(R.id.content))
                }
            }
            is Failure -> {
                dialog.dismissAllowingStateLoss()
                showErrorDialog(R.string.service_error)
            }
        }
    }
}
