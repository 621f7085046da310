/*
 * Holds one Gson-parsed price-alert match, with route, dates, airline and direct flag, and exposes
 * its price always labelled EUR.
 */
package gr.elnovan.android.my

import com.google.gson.annotations.SerializedName
import gr.elnovan.android.datetime.Iso8601Date
import gr.elnovan.android.money.Money
import gr.elnovan.android.money.NO_RATE

class PriceAlertResult(
    val from: String? = null,
    val to: String? = null,
    @SerializedName("departure") val departureDate: Iso8601Date? = null,
    @SerializedName("return") val returnDate: Iso8601Date? = null,
    @SerializedName("price") private val rawPrice: Money? = null, // Currency is always in EUR
    val airline: String? = null,
    val direct: Boolean? = null
) {
    /**
     * Returns rawPrice unchanged when it passes hasCustomCurrency("EUR"), otherwise a copy
     * relabelled EUR with NO_RATE; a null rawPrice yields null.
     */
    val price: Money? get() = rawPrice?.takeIf { it.hasCustomCurrency("EUR") }
        ?: rawPrice?.copy(exchangeRate = NO_RATE, currency = "EUR")
}
