/*
 * Provides the dialog tag constant and a PDFragment helper. When a terms id is present, the helper
 * starts loading the flexible ticket terms at once and shows them in a dialog on tap. Otherwise it
 * hides the terms view.
 */
@file:JvmName("FlexibleTicketSelectedFragmentKt")

package gr.elnovan.android.common

import android.view.View
import android.widget.TextView

const val FT_TERMS_AND_CONDITIONS_DIALOG_TAG: String =
    "ftTermsAndConditionsDialogTag"

fun PDFragment.setFlexibleTicketTerms(
    termsId: String?,
    termsView: TextView,
    tag: String
) {
    if (termsId != null) {
        // The request runs immediately, before any tap, and the same request object is passed to
        // the dialog on every click.
        val getAddonTermsRequest = GetFlexibleTicketTermsRequest(
            context, termsId
        ).apply { execute(null) }
        termsView.setOnClickListener {
            showTermsDialog(
                tag,
                getAddonTermsRequest
            )
        }
    } else {
        termsView.visibility = View.GONE
    }
}
