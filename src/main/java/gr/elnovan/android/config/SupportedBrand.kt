/*
 * Pairs a brand with its default country code, and the factory fills that code from a fixed brand
 * table when only the brand is known.
 */
package gr.elnovan.android.config

import com.google.gson.annotations.SerializedName

data class SupportedBrand(
        @SerializedName("Brand") val brand: String?,
        @SerializedName("DefaultCountry") val defaultCountry: String
) {
    companion object {

        fun guessDefaultCountryAndCreate(brand: String?): SupportedBrand {
            return SupportedBrand(brand, guessDefaultCountry(brand))
        }

        /**
         * Matching is exact, so a differently cased, unknown or null brand reaches the else branch
         * and yields "US".
         */
        private fun guessDefaultCountry(brand: String?): String {
            return when (brand) {
                "trip.ae"       -> "AE"
                "trip.bg"       -> "BG"
                "trip.kz"       -> "KZ"
                "trip.ru"       -> "RU"
                "trip.ua"       -> "UA"
                "elnovan.gr" -> "GR"
                "avion.ro"      -> "RO"
                else            -> "US"
                }
        }

    }

}
