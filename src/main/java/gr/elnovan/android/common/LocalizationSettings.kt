/*
 * Holds brand, country, language and currency values used for localization.
 */
package gr.elnovan.android.common

import gr.elnovan.android.config.Configuration

data class LocalizationSettings(
        val Brand: String? = null,
        val Country: String? = null,
        val Language:String? = null,
        val Currency: String? = null
) {

    /**
     * Copies the first three values from the configuration and takes the currency as given.
     */
    constructor(configuration: Configuration, Currency: String) : this(
            Brand = configuration.brand,
            Country = configuration.country,
            Language = configuration.language,
            Currency = Currency
    )
}
