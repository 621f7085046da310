/*
 * Updates the page's terms link from the result of a support packages terms request. A failure
 * passes false to resizeOrSetVisibleIf. A success carrying terms passes true and makes a click
 * open the terms dialog.
 */
package gr.elnovan.android.flights

import android.widget.TextView
import gr.elnovan.android.commondata.SupportPackagesTerms
import gr.elnovan.android.netrequests.Failure
import gr.elnovan.android.netrequests.NetRequestResult
import gr.elnovan.android.netrequests.Success

internal class SupportPackagesTermsHandler(private val page: PayPage) :
        (NetRequestResult<SupportPackagesTerms>) -> Unit {
    override fun invoke(result: NetRequestResult<SupportPackagesTerms>) {
        // The page's view must exist, because the !! throws otherwise. A layout without the terms
        // link ignores the result.
        val termsLink = page.view!!.findViewById<TextView>(R.id.supportPackagesTerms) ?: return
        when (result) {
            is Failure -> with(page) { termsLink.resizeOrSetVisibleIf(false) }
            is Success -> {
                val terms = result.data.data
                // A success with null terms leaves the link untouched.
                if (terms != null) {
                    with(page) { termsLink.resizeOrSetVisibleIf(true) }
                    termsLink.setOnClickListener { page.showSupportPackageTermsDialog(terms) }
                }
            }
        }
    }
}
