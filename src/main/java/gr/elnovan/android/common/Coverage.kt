/*
 * Describes one coverage of an add-on. Its display name and tooltip are string resources looked up
 * by a name built from id. getInfo turns the amount, or the unlimited flag, into a short label.
 */
package gr.elnovan.android.common

import android.content.Context

import androidx.annotation.StringDef

import gr.elnovan.android.extensions.context.getString
import gr.elnovan.android.money.Money

abstract class Coverage {

	/**
	 * Unique identifier of this coverage.
	 */
	var id: String? = null

	/**
	 * Whether this coverage is being provided.
	 */
	abstract val isCovered: Boolean

	/**
	 * Whether the maximum amount for this coverage is unlimited
	 */
	abstract val isUnlimited: Boolean

	/**
	 * For id "Cancellation" the resource name looked up is coverage_Cancellation.
	 */
	@CoverageKey
	fun getName(context: Context?) : CharSequence? = context.getString("coverage_$id")

	/**
	 * Subclasses supply the full-precision amount, and amount sets its fractionDigits to 0 on
	 * every read.
	 */
	protected abstract val amountWithFractionDigits: Money?

	val amount get() = amountWithFractionDigits?.apply { fractionDigits = 0 }

	/**
	 * With an amount, the asterisk string is chosen unless the amount is in EUR. With no amount,
	 * an unlimited coverage gets the unlimited label and any other coverage gets an empty string.
	 * That empty string is returned even when context is null.
	 */
	fun getInfo(context: Context?) : CharSequence? = amount.let { amount ->
		if (amount != null) {
			val resId = if (amount.isInEUR()) R.string.up_to_amount else R.string.up_to_amount_asterisk
			context?.getString(resId, amount.format())
		} else if (isUnlimited) context?.getString(R.string.unlimited) else ""
	}

	fun getTooltip(context: Context?) : CharSequence? = context.getString("coverage_tooltip_$id")

	@Retention(AnnotationRetention.SOURCE)
	@StringDef(
		BAGGAGE_LOSS_DAMAGE,
		CANCELLATION,
		CASH_TRANSFER,
		MEDICAL_ASSISTANCE_24,
		MEDICAL_HOSPITALIZATION_EXPENSES,
		PERSONAL_ACCIDENT,
		REPATRIATION_EXPENSES,
		REQUIRED_FOR_VISA
	)
	annotation class CoverageKey
}
