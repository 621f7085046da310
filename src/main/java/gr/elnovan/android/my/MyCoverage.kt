/*
 * Holds a coverage record whose fields are filled by Gson, with the JSON "amount" field stored in
 * amount_string, and exposes it through Coverage's properties.
 */
package gr.elnovan.android.my

import com.google.gson.annotations.SerializedName
import gr.elnovan.android.common.Coverage
import gr.elnovan.android.money.Money

data class MyCoverage(

		private val is_covered: Boolean = false,
		@SerializedName("amount") private val amount_string: String? = null,
		private val amount_currency_code: String? = null,
		private val is_unlimited: Boolean = false)
	: Coverage() {

	override val isCovered: Boolean get() = is_covered

	override val isUnlimited: Boolean get() = is_unlimited

	override val amountWithFractionDigits: Money?
		get() {
			// An amount is returned only when both the amount and the currency are present.
			// Otherwise it is null, even when is_covered is true.
			if (amount_string != null && amount_currency_code != null) {
				return Money(amount_string, amount_currency_code)
			}
			return null
		}
}
