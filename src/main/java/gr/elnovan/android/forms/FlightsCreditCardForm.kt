/*
 * Fills the credit-card form's card-type spinner from a list of payment options and reports the
 * selected option, its card type and a card fee shared by all card options. The option list is
 * kept through PersistentValue, so it outlives recreation of the form. createAdapter builds a
 * PaymentOptionAdapter only when that list is non-null. The adapter keeps card options in the
 * global currency, falling back to EUR, and shows each row with its extra cost.
 * updatePaymentOptions rebuilds the rows and tries to keep the previous card type selected,
 * clearing the selection otherwise.
 */
package gr.elnovan.android.forms

import android.content.Context
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import gr.elnovan.android.PersistentValue
import gr.elnovan.android.extensions.fragment.isLayoutDirectionRTL
import gr.elnovan.android.extensions.fragment.restorePersisted
import gr.elnovan.android.extensions.fragment.storePersisted
import gr.elnovan.android.extensions.text.toStringOrEmpty
import gr.elnovan.android.extensions.view.selectNone
import gr.elnovan.android.flights.PaymentOption
import gr.elnovan.android.flights.R
import gr.elnovan.android.money.Money
import gr.elnovan.android.money.globalCurrency
import gr.elnovan.android.money.isZero
import gr.elnovan.android.money.plus
import gr.elnovan.android.money.whenNotZero
import gr.elnovan.android.widget.HintArrayAdapter
import java.text.Bidi

private const val PAYMENT_OPTIONS = "ccTypes"

@Suppress("unused")
class FlightsCreditCardForm() : CreditCardForm() {

    /**
     * Read and written through restorePersisted/storePersisted; null makes createAdapter fall back
     * to the base adapter.
     */
    private var paymentOptions: List<PaymentOption>? by PersistentValue(PAYMENT_OPTIONS,
            defaultValueProvider = { null },
            persistGet = { restorePersisted(it) },
            persistSet = { key, value -> storePersisted(key, value) }
    )

    /**
     * The assignment goes through the delegate, so the list is persisted as well as held.
     */
    constructor(paymentOptions: List<PaymentOption>?) : this() {
        this.paymentOptions = paymentOptions
    }

    override val type: String?
        get() {
            val ccTypesSpinner = view!!.findViewById<Spinner>(R.id.ccType)
            val type = ccTypesSpinner.selectedItem
            // Only a PaymentOption is mapped to its card type; any other selected item goes
            // through toStringOrEmpty.
            return if (type is PaymentOption) type.getCardType(activity) else type.toStringOrEmpty()
        }

    val selectedPaymentOption: PaymentOption?
        get() {
            // Yields null when the layout has no ccType spinner; a null view still throws here.
            view!!.findViewById<Spinner>(R.id.ccType) ?: return null
            val ccTypesSpinner = view!!.findViewById<Spinner>(R.id.ccType)
            val type = ccTypesSpinner.selectedItem
            return type as? PaymentOption
        }

    fun getCommonOBFeeOrZero(): Money {
        // Zero Money when the spinner is missing or holds an adapter other than
        // PaymentOptionAdapter.
        view!!.findViewById<Spinner>(R.id.ccType) ?: return Money()
        var commonObFees: Money? = null
        val ccTypesSpinner = view!!.findViewById<Spinner>(R.id.ccType)
        val adapter = ccTypesSpinner.adapter
        if (adapter is PaymentOptionAdapter) {
            commonObFees = adapter.getCommonOBFeeOrZero()
        }
        return commonObFees ?: Money()
    }

    override fun createAdapter(): HintArrayAdapter<*> {
        return paymentOptions?.let { PaymentOptionAdapter(activity, it) } ?: super.createAdapter()
    }

    fun updatePaymentOptions() {
        val ccTypesSpinner = view!!.findViewById<Spinner>(R.id.ccType)
        val oldAdapter = ccTypesSpinner.adapter
        if (oldAdapter is PaymentOptionAdapter) {
            val currentActivity = activity
            // Captured before update() clears and refills the adapter, since positions may then
            // hold different options.
            val selectedPaymentOption = selectedPaymentOption
            val selectedCardType = selectedPaymentOption?.getCardType(currentActivity)
            // Every matching entry is visited; the last match stays selected
            val isOldCardTypeFound = oldAdapter.apply { update() }
                .let { adapter ->
                    (0 until adapter.count).count {
                        val paymentOption = adapter.getItem(it)
                        if (paymentOption != null && paymentOption.getCardType(currentActivity) == selectedCardType) {
                            view!!.findViewById<Spinner>(R.id.ccType).setSelection(it)
                            true
                        } else
                            false
                    } > 0
                }
            // No row has the old card type, so the selection is cleared rather than left on an
            // unrelated row.
            if (!isOldCardTypeFound) {
                view!!.findViewById<Spinner>(R.id.ccType).selectNone()
            }
        }
    }

    inner class PaymentOptionAdapter(context: Context?,
                                     private val mAllPaymentOptions: List<PaymentOption>) : HintArrayAdapter<PaymentOption>(context, R.string.select) {
        /**
         * True only when there is no single common card cost; rows then add the option cost to the
         * clearance fee.
         */
        private var mShowSum: Boolean

        init {
            update()
            // Computed once here; later update() calls do not refresh it.
            mShowSum = getCommonOBFeeOrZero().isZero
        }

        /**
         * Looks at every card option, not only the displayed currency; costs 2.00 and 2.00 give
         * 2.00, while 2.00 and 3.00, or no costs, give zero Money.
         */
        fun getCommonOBFeeOrZero(): Money {
            return mAllPaymentOptions
                    .filter { it.isPaymentTypeCC }
                    .mapNotNull { it.PaymentOptionCost }
                    .distinct()
                    .takeIf { it.size == 1 }
                    ?.get(0) ?: Money()
        }

        fun update() {
            // Adds then raise no per-item notification; the single notifyDataSetChanged at the end
            // refreshes the spinner.
            setNotifyOnChange(false)
            clear()
            // 1. Try currency
            addPaymentOptionsForCurrency(globalCurrency.currencyCode)
            // EUR options are added only when the global currency produced none.
            if (!hasChoices()) {
                // 2. Try EUR
                addPaymentOptionsForCurrency("EUR")
            }
            notifyDataSetChanged()
        }

        private fun addPaymentOptionsForCurrency(currency: String) {
            mAllPaymentOptions
                    .filter { it.isPaymentTypeCC && it.hasCurrency(currency) }
                    .sortedBy { it.getCardType(activity) }
                    .forEach {
                        add(it)
                    }
        }

        override fun setView(view: View, position: Int) {
            getItem(position)?.let {
                val cardType = it.getCardType(context)
                val spannable = SpannableStringBuilder(cardType)
                // Zero costs leave the row as the bare card type.
                getDropDownAdditionalCost(it).whenNotZero { money ->
                    val bidi = Bidi(cardType, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)
                    if (bidi.baseIsLeftToRight()) {
                        // A left-to-right card name in a right-to-left layout gets a leading
                        // right-to-left mark, so the name and the appended cost follow RTL order.
                        if (isLayoutDirectionRTL) {
                            val mark = "\u200F" // RLM
                            spannable.insert(0, mark)
                        }
                    }
                    spannable.appendOptionCost(money, context)
                }
                view.findViewById<TextView>(R.id.itemText).text = spannable
            }
        }

        override fun setDropDownView(view: View, position: Int) {
            // Dropdown rows share the closed-spinner rendering.
            setView(view, position)
        }

        fun getDropDownAdditionalCost(option: PaymentOption): Money? {
            return if (mShowSum) {
                // With clearance fee 1.00 and option cost 2.00, a row shows 3.00; otherwise it
                // shows 1.00.
                option.CardClearanceFee.plus(option.PaymentOptionCost)
            } else {
                option.CardClearanceFee
            }
        }
    }
}
