/*
 * Builds the start URL for the external parking search site from configuration values and hands it
 * to a callback. It returns synchronously in both cases.
 */
package gr.elnovan.android.parking

import gr.elnovan.android.common.PDActivity
import gr.elnovan.android.config.Configuration
import gr.elnovan.android.netrequests.QueryBuilder

object LookingForParking : ParkingProvider {

    override fun getInitialUrl(
        pdActivity: PDActivity?,
        configuration: Configuration?,
        callback: (String?) -> Unit
    ) {

        val baseUrl = configuration?.lookingForParkingSiteUrl
        // No configured site URL means there is no parking page, so the callback gets null.
        if (baseUrl == null) {
            callback(null)
        } else {
            // Gives "<siteUrl>/<countryCode>/<brandCode>", and the query string below is appended
            // after a "?".
            var url = "$baseUrl/${configuration!!.lookingForParkingCountryCode}/${configuration.lookingForParkingBrandCode}"

            val params = QueryBuilder()
                .addParameter("campaign", configuration.lookingForParkingCampaign)
                .addParameter("utm_campaign", pdActivity?.getString(R.string.brand))
                .addParameter("utm_medium", "mobile")
                .addParameter("utm_source", "android_app")
                .create()

            url += "?$params"

            callback(url)
        }
    }
}
