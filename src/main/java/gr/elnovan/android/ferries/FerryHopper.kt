/*
 * Builds the FerryHopper search URL from configuration and passes it to the callback at once: the
 * search page, then a language path segment, then a query with affiliate ID, brand as source and a
 * fixed android_app medium.
 */
package gr.elnovan.android.ferries

import gr.elnovan.android.common.PDActivity
import gr.elnovan.android.config.Configuration
import gr.elnovan.android.netrequests.QueryBuilder

object FerryHopper : FerriesProvider {
    override fun getInitialUrl(pdActivity: PDActivity?, configuration: Configuration?, callback: (url: String?) -> Unit) {
        val searchPageUrl = configuration?.ferryHopperSearchPageUrl

        // A null configuration also lands here, so the callback gets null.
        if (searchPageUrl == null) {
            // missing configuration
            callback(null)
        } else {
            // Only the search page is checked; the language, affiliate ID and brand go in as they
            // are.
            callback(searchPageUrl + "/" +
                configuration.ferryHopperReferringLanguageCode + "?" +
                QueryBuilder()
                    .addParameter("aff_uid", configuration.ferryHopperAffiliateID)
                    .addParameter("utm_source", configuration.brand)
                    .addParameter("utm_medium", "android_app")
                    .create())
        }
    }
}
