package gr.elnovan.android.my

/**
 * The localization settings as the account services read and write them.
 */
data class LocalizationSettings(
        val brand: String? = null,
        val country: String? = null,
        val language: String? = null,
        val currency: String? = null
)

/**
 * Copies field by field in constructor order: brand, country, language, currency.
 */
fun gr.elnovan.android.common.LocalizationSettings.toMy() = LocalizationSettings(Brand, Country, Language, Currency)
