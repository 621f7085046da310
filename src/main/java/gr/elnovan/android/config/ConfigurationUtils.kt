/*
 * Resolves the app's brand, country and language, and loads configuration, countries and
 * currencies through cached network requests. The public getConfiguration chains callbacks. It
 * loads supported brands and picks a brand, then loads supported countries and then languages.
 * Last, it requests the flat configuration for that brand, country and language and hands the
 * outcome to the caller's callback. At each step a failed or non-Success result yields a null
 * list. The choice then falls back to brand-derived defaults and the chain goes on. The fallback
 * configuration and default countries use the same helpers with no lists, so they rest on the
 * brand string resource alone.
 */
package gr.elnovan.android.config

import android.content.Context

import gr.elnovan.android.common.R
import gr.elnovan.android.extensions.text.getDeviceLanguage
import gr.elnovan.android.netrequests.NetRequestResult
import gr.elnovan.android.netrequests.Success
import gr.elnovan.android.settings.AppSettings

import java.util.Locale

object ConfigurationUtils {

    /***********************************
     * Countries
     */

    fun getCountries(context : Context?, c: ((NetRequestResult<List<SupportedCountry>>) -> Unit)? = null) {
        ListSupportedCountriesRequest(context).getFromCacheAndLoadFromNetworkIfExpired(c)
    }

    fun getDefaultCountries(context : Context?) : List<SupportedCountry> {
        // Passing no lists makes getBrand and getCountry fall back to guessed defaults, so this
        // list always holds exactly one country derived from the brand resource.
        return listOf(getCountry(context, null, getBrand(context, null)))
    }

    /***********************************
     * Currencies
     */

    fun getCurrencies(context : Context?, c: ((NetRequestResult<List<SupportedCurrency>>) -> Unit)? = null) {
        ListSupportedCurrenciesRequest(context).getFromCacheAndLoadFromNetworkIfExpired(c)
    }

    val defaultCurrencies : List<SupportedCurrency>
        get() = listOf(SupportedCurrency.defaultCurrency)

    /***********************************
     * Configuration
     */

    fun getFallbackConfiguration(context: Context?) : Configuration {
        val b = getBrand(context, null)
        val c = getCountry(context, null, b)
        return Configuration(c.country, b.brand)
    }

    fun isFallback(configuration : Configuration) : Boolean {
        // True only when both defaultCountry and brandName are null; a configuration with either
        // one set is not treated as a fallback.
        return configuration.run { defaultCountry == null && brandName == null }
    }

    fun getConfiguration(context: Context?, c: (NetRequestResult<Configuration>) -> Unit) {
        ListSupportedBrandsRequest(context).getFromCacheAndLoadFromNetworkIfExpired { result ->
            val supportedBrands = (result as? Success<List<SupportedBrand>>)?.data
            val brand = getBrand(context, supportedBrands)
            getConfiguration(context, brand, c)
        }
    }

    /*****
     * 3M requests and parsers
     */

    private fun getConfiguration(context: Context?, brand: SupportedBrand, c: (NetRequestResult<Configuration>) -> Unit) {
        // Second step: a missing country list makes getCountry use the brand's default country.
        ListSupportedCountriesRequest(context).getFromCacheAndLoadFromNetworkIfExpired { result ->
            val supportedCountries = (result as? Success<List<SupportedCountry>>)?.data
            val country = getCountry(context, supportedCountries, brand)
            getConfiguration(context, brand, country, c)
        }
    }

    private fun getConfiguration(context: Context?, brand: SupportedBrand, country: SupportedCountry, c: (NetRequestResult<Configuration>) -> Unit) {
        ListSupportedLanguagesRequest(context).getFromCacheAndLoadFromNetworkIfExpired { result ->
            val supportedLanguages = (result as? Success<List<SupportedLanguage>>)?.data
            // Third step: the language is picked against this list, or taken from the country when
            // the list is missing.
            val language = getLanguage(supportedLanguages, country)
            getConfiguration(context, brand, country, language, c)
        }
    }

    private fun getConfiguration(context: Context?, brand: SupportedBrand, country: SupportedCountry, language: String, c: (NetRequestResult<Configuration>) -> Unit) {
        // Final step: the caller's callback c receives the outcome of this configuration request
        // directly.
        GetConfigurationRequest(context, brand.brand, country.country, language).getFromCacheAndLoadFromNetworkIfExpired(c)
    }

    /***********************************
     * Configuration settings parsing
     */

    internal fun getBrand(context: Context?, supportedBrands: List<SupportedBrand>?): SupportedBrand {
        val brand = context?.getString(R.string.brand)
        // The brand string resource is matched by equality. With no context the name is null, and
        // with no list or no match a brand is guessed from that name.
        return supportedBrands?.firstOrNull { it.brand == brand } ?: SupportedBrand.guessDefaultCountryAndCreate(brand)
    }

    internal fun getCountry(context : Context?, supportedCountries: List<SupportedCountry>?, brand: SupportedBrand): SupportedCountry {
        return if (supportedCountries != null) {
            val settingsCountry = AppSettings(context).country
            val localeCountry = Locale.getDefault().country

            // Preference order: the country saved in AppSettings, then the default Locale's
            // country code, then the brand's default country. For example, if the saved country is
            // not listed but the locale reports GR and GR is listed, GR is chosen.
            supportedCountries.firstOrNull { it.country == settingsCountry }
                    ?: supportedCountries.firstOrNull { it.country == localeCountry }
                    ?: SupportedCountry.guessDefaultLanguageAndCreate(brand.defaultCountry)
        } else
            SupportedCountry.guessDefaultLanguageAndCreate(brand.defaultCountry)
    }

    internal fun getLanguage(supportedLanguages: List<SupportedLanguage>?, country: SupportedCountry): String {
        return if (supportedLanguages != null)
            // The first supported language equal to the device language wins, otherwise the
            // country's default is used; getDeviceLanguage is evaluated for each entry until a
            // match.
            supportedLanguages.map { it.language }.firstOrNull { it == getDeviceLanguage() } ?: country.defaultLanguage
        else
            country.defaultLanguage
    }
}
