/*
 * Describes a currency code with flags for the features that accept it, and builds a display label
 * once, caching it in a transient field that Gson skips.
 */
package gr.elnovan.android.config

import com.google.gson.annotations.SerializedName

import android.content.Context
import android.os.Build

import gr.elnovan.android.extensions.context.getString

import java.util.Locale

data class SupportedCurrency(
        @SerializedName("Currency") val currency: String,
        @SerializedName("EligibleForFlightsV2") val eligibleForFlightsV2: Boolean = false,
        @SerializedName("EligibleForInsuranceV1") val eligibleForInsuranceV1: Boolean = false,
        @SerializedName("EligibleForExtraPayment") val eligibleForExtraPayment: Boolean = false,
        @SerializedName("EligibleForWebsiteSelection") var eligibleForWebsiteSelection: Boolean = false
) {

    @Transient private var mName: String? = null

    /**
     * Prefers the string resource currency_ plus the code, then the platform display name on
     * KitKat and later, then the bare code, and adds the symbol, so the name Euro with symbol €
     * gives "Euro (€)".
     */
    fun getName(context: Context?): String {
        return mName ?: run {
            // This throws for a code that is not a valid ISO 4217 currency.
            val currency = java.util.Currency.getInstance(this.currency)
            val symbol = currency.symbol
            var name: String? = context.getString("currency_${this.currency}")
            if (name == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                name = currency.getDisplayName(Locale.getDefault())
            }
            val stringBuilder = StringBuilder().append(name ?: this.currency)
            stringBuilder.append(" (").append(symbol).append(')')
            stringBuilder.toString()
                    .also { mName = it }
        }
    }

    companion object {
        /**
         * As a getter, each read builds a fresh EUR instance with all flags set.
         */
        val defaultCurrency
            get() = SupportedCurrency("EUR", true, true, true, true)
    }
}
