/*
 * Describes one payment choice with nullable fields, plus helpers that classify PaymentType and
 * match currency or card type.
 */
package gr.elnovan.android.flights

import android.content.Context

import gr.elnovan.android.extensions.context.getString
import gr.elnovan.android.money.Money

data class PaymentOption(
  val Currency: String? = null,
  val PaymentType: String? = null,
  val PaymentOptionCost: Money.Cents? = null,
  val CardType: String? = null,
  val CardClearanceFee: Money.Cents? = null,
  val Group : String? = null
)
{
	/**
	 * Transient keeps this cached label out of Gson (de)serialization, and as a body property it
	 * is also outside the data class equals.
	 */
	@Transient
	private var mCardType: String? = null

	fun getCardType(context: Context?): String?
	{
		// The label is looked up only until a non-null value is cached. For example, CardType
		// "VISA" looks up the string "credit_card_type_VISA" and falls back to "VISA" when no such
		// string is found.
		if (mCardType == null)
		{
			mCardType = context.getString("credit_card_type_$CardType") ?: CardType
		}

		return mCardType
	}

	val isPaymentTypeCC: Boolean
		get() = PaymentType == "CreditCard"

	val isPaymentTypeBankDeposit: Boolean
		get() = PaymentType == "Cash"

	val isPaymentTypeRapida: Boolean
		get() = PaymentType == "Rapida"

	val isPaymentTypePaypal: Boolean
		get() = PaymentType == "Paypal"


	val isPaymentTypeSofort: Boolean
		get() = PaymentType == "Sofort"


	infix fun hasCurrency(currency: String): Boolean
	{
		return Currency == currency
	}

	infix fun hasCardType(type: String): Boolean
	{
		return CardType == type
	}
}
