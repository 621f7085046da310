/*
 * Shows the case generator lookup page in an iframe, optionally prefilled with a booking reference
 * and an email that are stored in the fragment arguments.
 */
package gr.elnovan.android.my

import gr.elnovan.android.common.IFramePage
import gr.elnovan.android.config.Configuration
import gr.elnovan.android.extensions.fragment.stringInArgs
import gr.elnovan.android.netrequests.QueryBuilder

private const val PNR = "pnr"

class CaseGeneratorFlightsPage(pnr: String? = null, email: String? = null) : IFramePage() {
    private var pnr by stringInArgs(PNR)
    private var email by stringInArgs(EMAIL)

    init {
        layoutId = R.layout.iframe
        gaPageUrl = "/my/reservations/manage/flights"
        // These names are the constructor parameters, not the stored properties, so the subtitle
        // is set only when neither value was passed in.
        if (pnr == null && email == null) subtitleId = R.string.flights
        this.pnr = pnr
        this.email = email
    }

    // Appends pnr and email to the lookup URL when both are known
    override fun getInitialUrl(configuration: Configuration?, callback: (String?) -> Unit) {
        // If there is no configured lookup URL, the callback receives null and nothing else runs.
        val url = configuration?.androidCaseGeneratorLookUpUrl ?: run {
            callback(null)
            return
        }
        val pnr = pnr
        val email = email
        if (pnr != null && email != null) {
            // The parameters are joined to the URL with '&' rather than '?'.
            callback("$url&" + QueryBuilder().addParameter(PNR, pnr).addParameter(EMAIL, email).create())
        } else {
            callback(url)
        }
    }
}
