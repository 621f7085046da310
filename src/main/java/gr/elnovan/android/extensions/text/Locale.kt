/*
 * Gives the device language code, with "nn" and "nb" mapped to "no" and "in" to "id", and lists
 * the available locales for a country.
 */
package gr.elnovan.android.extensions.text

import java.util.Locale

fun getDeviceLanguage(): String {
    val language = Locale.getDefault().language
    return when (language) {
        "nn", "nb" -> "no"
        "in" -> "id"
        else -> language
    }
}

fun localesForCountry(country: String?): List<Locale> {
    return Locale.getAvailableLocales().filter { it.country == country }
}
