/*
 * Builds the car rental search URL from the configured search page URL plus a query with the
 * affiliate code, the language and two fixed tracking values.
 */
package gr.elnovan.android.cars

import gr.elnovan.android.common.PDActivity
import gr.elnovan.android.config.Configuration
import gr.elnovan.android.netrequests.QueryBuilder

object RentalCars : CarsProvider {

    override fun getInitialUrl(pdActivity: PDActivity?, configuration: Configuration?, callback: (String?) -> Unit) {
        // The callback runs right away and gets null when the configuration or its search page URL
        // is null.
        callback(configuration?.rentalCarsSearchPageUrl?.let {
                it + "?" + QueryBuilder()
                        .addParameter("affiliateCode", configuration.rentalCarsAffiliateCode)
                        .addParameter("preflang", configuration.rentalCarsReferringLanguageCode)
                        .addParameter("adplat", "car_tab")
                        .addParameter("adcamp", "android_app")
                        .create()
        })
    }

}
