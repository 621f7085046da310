package gr.elnovan.android.config

import android.content.Context
import android.os.Build

import gr.elnovan.android.extensions.context.getString

import java.util.Locale

data class SupportedCurrency(
        val Currency: String,
        val EligibleForFlightsV2: Boolean = false,
        val EligibleForInsuranceV1: Boolean = false,
        val EligibleForExtraPayment: Boolean = false,
        var EligibleForWebsiteSelection: Boolean = false
) {

    @Transient private var mName: String? = null

    /**
     * Builds "name (symbol)" once, e.g. "Euro (€)"; later calls return the cached text even with
     * another context.
     */
    fun getName(context: Context?): String {
        return mName ?: run {
            // Throws IllegalArgumentException when the code is not an ISO 4217 currency.
            val currency = java.util.Currency.getInstance(Currency)
            val symbol = currency.symbol
            var name: String? = getString(context, "currency_$Currency")
            if (name == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                name = currency.getDisplayName(Locale.getDefault())
            }
            // Without a resource or display name, the raw code is used, e.g. "EUR (€)".
            val stringBuilder = StringBuilder().append(name ?: Currency)
            stringBuilder.append(" (").append(symbol).append(')')
            stringBuilder.toString()
                    .also { mName = it }
        }
    }

    companion object {
        /**
         * A getter, so each read returns a new instance with every flag set.
         */
        val defaultCurrency
            get() = SupportedCurrency("EUR", true, true, true, true)
    }
}
