/*
 * Shows the insurance case lookup in an iframe, giving the callback the configured URL, or null
 * when the configuration or the URL is missing.
 */
package gr.elnovan.android.my

import gr.elnovan.android.common.IFramePage
import gr.elnovan.android.config.Configuration

class CaseGeneratorInsurancePage : IFramePage() {
    init {
        layoutId = R.layout.iframe
        subtitleId = R.string.insurance
        gaPageUrl = "/my/reservations/manage/insurance"
    }

    override fun getInitialUrl(configuration: Configuration?, callback: (String?) -> Unit) {
        callback(configuration?.androidCaseGeneratorInsuranceLookUpUrl)
    }
}
