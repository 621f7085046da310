/*
 * Holds a country with its default language and currency codes, and the factory derives both from
 * the locales that localesForCountry returns, falling back to "en" and to no currency.
 */
package gr.elnovan.android.config

import com.google.gson.annotations.SerializedName

import gr.elnovan.android.extensions.text.localesForCountry

import java.text.NumberFormat

data class SupportedCountry(
        @SerializedName("Country") val country: String?,
        @SerializedName("DefaultLanguage") val defaultLanguage: String,
        @SerializedName("DefaultCurrency") val defaultCurrency: String? = null
)
{
    companion object {

        fun guessDefaultLanguageAndCreate(country: String?): SupportedCountry {
            return SupportedCountry(country,
                                    guessDefaultLanguage(country),
                                    guessDefaultCurrency(country))
        }

        private fun guessDefaultLanguage(country: String?): String {
            // Takes the first locale whose language code has two letters, skipping longer codes,
            // and an empty locale list gives "en".
            return localesForCountry(country).map { locale -> locale.language }
                    .firstOrNull { language -> language.length == 2 } ?: "en"
        }

        private fun guessDefaultCurrency(country: String?): String? {
            // This is the same two-letter filter as the language, so both defaults come from one
            // locale, and no match means a null currency.
            val locale = localesForCountry(country).firstOrNull { it.language.length == 2 } ?: return null
            return NumberFormat.getCurrencyInstance(locale).currency.currencyCode
        }

    }
}
