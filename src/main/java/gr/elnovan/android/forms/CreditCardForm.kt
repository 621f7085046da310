/*
 * A fragment form that collects a payment card's type, number, CVV, holder, expiry month and year,
 * and, if enabled, a bank name, and then checks them. onViewCreated sets up the type spinner, the
 * input filters, the picker ranges and the bank-name visibility, reading the flag that
 * setBankNameEnabled must first write into args. The fragment is the TextWatcher of the number
 * field. beforeTextChanged records when a group space is deleted, and afterTextChanged then
 * rebuilds the digit groups of four. validateInput checks the fields in order, including a Luhn
 * check and an expiry check, and stops at the first failure.
 */
package gr.elnovan.android.forms

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.Selection
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView

import gr.elnovan.android.common.R
import gr.elnovan.android.datetime.Iso8601Date
import gr.elnovan.android.datetime.Iso8601DateTime
import gr.elnovan.android.datetime.decrMonth
import gr.elnovan.android.extensions.context.getColorCompat
import gr.elnovan.android.extensions.fragment.isViewCreated
import gr.elnovan.android.extensions.text.color
import gr.elnovan.android.extensions.text.relativeSize
import gr.elnovan.android.extensions.text.toStringOrEmpty
import gr.elnovan.android.extensions.view.trimString
import gr.elnovan.android.extensions.view.isSelected
import gr.elnovan.android.extensions.view.isFilled
import gr.elnovan.android.extensions.view.onlyAllowRegex
import gr.elnovan.android.extensions.view.setFieldError
import gr.elnovan.android.extensions.view.setVisibleIf
import gr.elnovan.android.money.Money
import gr.elnovan.android.widget.ClearableEditText
import gr.elnovan.android.widget.HintArrayAdapter
import gr.elnovan.android.widget.NumberPickerSpinner

private const val BANK_NAME_ENABLED = "bankNameEnabled"
private const val GROUP_CHAR = ' '
private const val GROUP_LENGTH = 4
private const val CVV_LENGTH = 3

/**
 * Stores the flag in args, which onViewCreated reads, so it must be called before the view is
 * created. It returns the receiver with its own type so calls can be chained.
 */
fun <T : CreditCardForm> T.setBankNameEnabled(enabled: Boolean): T {
    args.putBoolean(BANK_NAME_ENABLED, enabled)
    return this
}

/**
 * Appends the signed cost in parentheses after two spaces, then colours and shrinks only the text
 * from the old length to the end, so earlier text keeps its style.
 */
fun SpannableStringBuilder.appendOptionCost(cost: Money, context: Context?) = also {
    val start = length
    append("  (${cost.formatWithSignAlways()})")
    color(context.getColorCompat(R.color.hint_color), start)
    relativeSize(0.8f, start)
}

open class CreditCardForm : FormFragment(), TextWatcher {

    interface OnCCTypeSelectedListener {
        fun onCCTypeSelected(ccType: Spinner?, position: Int)
    }

    /**
     * Re-entry guard, because s.replace inside afterTextChanged fires the watcher again on the
     * same field.
     */
    private var mFormatting: Boolean = false
    /**
     * Index of the digit just before a deleted group space, or -1 when there is none;
     * beforeTextChanged sets it and afterTextChanged uses it.
     */
    private var mExtraDeleteCharPos: Int = -1

    internal var mOnCCTypeSelectedListener: OnCCTypeSelectedListener? = null

    open val type: String?
        get() {
            val spinner = requireView().findViewById<Spinner>(R.id.ccType)

            return spinner.selectedItem.toStringOrEmpty()
        }

    val isCcTypeSelected: Boolean
        get() = requireView().findViewById<Spinner>(R.id.ccType).isSelected(0)

    /**
     * Strips the group spaces, so "4111 1111" gives "41111111" for the Luhn check.
     */
    val number: String
        get() = requireView().findViewById<ClearableEditText>(R.id.ccNumber)
            .trimString
            .replace(GROUP_CHAR.toString(), "")

    val cvv: String
        get() = requireView().findViewById<ClearableEditText>(R.id.cvv).trimString


    val holder: String
        get() = requireView().findViewById<ClearableEditText>(R.id.ccHolder).trimString

    val bankName: String
        get() = requireView().findViewById<ClearableEditText>(R.id.ccBankName).trimString

    val expMonth: Int
        get() = requireView().findViewById<NumberPickerSpinner>(R.id.ccExpMonth).getCurrent()

    val expYear: Int
        get() = requireView().findViewById<NumberPickerSpinner>(R.id.ccExpYear).getCurrent()

    // when TEST, the 333 cvv signals 3DS authentication
    val is3DSTestCard: Boolean
        get() = isTestCard && (cvv == "333")

    init {
        layoutId = R.layout.credit_card_form
    }

    /**
     * Open hook so subclasses can supply their own type list; the default list comes from the
     * creditCardTypes string array.
     */
    protected open fun createAdapter(): HintArrayAdapter<*> {
        val context: Context? = activity
        val array = resources.getStringArray(R.array.creditCardTypes).toList()

        return CreditCardAdapter(context, array)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Spinner>(R.id.ccType).adapter = createAdapter()
        requireView().findViewById<Spinner>(R.id.ccType)
            .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            // Passes the spinner itself and the chosen position on to the registered listener, if
            // there is one.
            override fun onItemSelected(parent: AdapterView<*>, v: View?, position: Int, id: Long) {
                mOnCCTypeSelectedListener?.onCCTypeSelected(
                    requireView().findViewById(R.id.ccType),
                    position
                )
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                // no-op
            }
        }

        (requireView().findViewById<ClearableEditText>(R.id.ccNumber)).nextFocusDownId = R.id.cvv
        (requireView().findViewById<ClearableEditText>(R.id.cvv)).nextFocusDownId = R.id.ccHolder
        requireView().findViewById<NumberPickerSpinner>(R.id.ccExpMonth).setRange(1, 12)

        // Taking one month back means that in January the year range starts at the previous year.
        val lastMonth: Iso8601DateTime = now.decrMonth()

        requireView().findViewById<NumberPickerSpinner>(R.id.ccExpMonth).setCurrent(lastMonth.month + 1)
        requireView().findViewById<NumberPickerSpinner>(R.id.ccExpYear)
            .setRange(lastMonth.year, lastMonth.year + 10) // maximum 10 years in advance

        requireView().findViewById<TextView>(R.id.cvvInfo).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                showInfoDialog(R.string.cvv, R.string.cvv_info)
            }
        })

        // allow only digits, optionally separated in groups of 4
        // (the group chars are added by the afterTextChanged method)
        requireView()
            .findViewById<ClearableEditText>(R.id.ccNumber)
            .onlyAllowRegex("^([0-9]{0,4} ?){0,4}[0-9]{0,3}$")
        // This filter allows up to four digits, while validateInput passes CVV_LENGTH to isFilled.
        requireView()
            .findViewById<ClearableEditText>(R.id.cvv)
            .onlyAllowRegex("^[0-9]{0,4}$")
        requireView()
            .findViewById<ClearableEditText>(R.id.ccHolder)
            .onlyAllowRegex("[A-Za-z \\.]+", R.string.latinonly)
        requireView()
            .findViewById<ClearableEditText>(R.id.ccBankName)
            .onlyAllowRegex("[A-Za-z \\.]+", R.string.latinonly)

        // only enable bank name if required
        val bankNameEnabled = args.getBoolean(BANK_NAME_ENABLED)

        requireView().findViewById<ClearableEditText>(R.id.ccBankName).setVisibleIf(bankNameEnabled)
        requireView().findViewById<TextView>(R.id.ccBankNameLabel).setVisibleIf(bankNameEnabled)
        // When the bank name field is shown, the holder field's Done action bits are cleared and
        // Next is set, so the keyboard moves on to the bank name instead of closing.
        if (bankNameEnabled)
            (requireView().findViewById<ClearableEditText>(R.id.ccHolder)).imeOptions = ((requireView().findViewById<ClearableEditText>(R.id.ccHolder)
                .imeOptions and EditorInfo.IME_ACTION_DONE.inv()) or EditorInfo.IME_ACTION_NEXT)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        // The watcher is attached here, after super has restored the view state, rather than in
        // onViewCreated.
        requireView().findViewById<ClearableEditText>(R.id.ccNumber).addTextChangedListener(this)
    }

    fun setOnCCTypeSelectedListener(l: OnCCTypeSelectedListener) {
        mOnCCTypeSelectedListener = l
    }

    /**
     * Checks run in this order: hidden counts as valid, then view and state, type and number,
     * Luhn, CVV and holder, expiry, and last the bank name. Only the first failing branch runs, so
     * only one explicit field error is set per call.
     */
    fun validateInput(): Boolean = when {
        isHidden -> true // always valid if hidden
        !isViewCreated() || isStateSavedOrNoActivity() -> false
        (!requireView().findViewById<Spinner>(R.id.ccType)
            .isSelected(R.string.select_credit_card_type)
                || !requireView().findViewById<ClearableEditText>(R.id.ccNumber)
            .isFilled(R.string.input_cardnumber)) -> false
        !isValidCreditCardNumber(number) -> {
            requireView().findViewById<ClearableEditText>(R.id.ccNumber)
                .setFieldError(R.string.invalid_cardnumber)
            false
        }
        (!requireView().findViewById<ClearableEditText>(R.id.cvv).isFilled(R.string.input_cardcvv, CVV_LENGTH)
                || !requireView().findViewById<ClearableEditText>(R.id.ccHolder)
            .isFilled(R.string.input_cardholder)) -> false
        !isValidExpirationDate -> {
            requireView().findViewById<NumberPickerSpinner>(R.id.ccExpYear)
                .setFieldError(R.string.card_expiration_in_past)
            false
        }
        else -> {
            requireView().findViewById<ClearableEditText>(R.id.ccBankName)
                .isFilled(R.string.input_bankname)
        }
    }

    /**
     * Luhn check, walking from the rightmost digit and doubling every second one. A doubled value
     * above 9 becomes digit % 10 + 1, so 14 becomes 5. "79927398713" sums to 70, which passes. An
     * empty string sums to 0 and also passes, but isFilled is checked earlier in validateInput.
     */
    private fun isValidCreditCardNumber(number: String): Boolean {
        if (isTestCard) return true

        val length = number.length
        // Nineteen digits is also the most the number field's regex allows.
        if (length > 19) return false

        var sum = 0
        var multiplier = 1
        for (n in 0 until length) {
            val digit =
                Character.getNumericValue(number[length - n - 1]) * multiplier

            sum += if (digit > 9) {
                (digit % 10) + 1
            } else digit
            multiplier = if (multiplier == 1) 2 else 1
        }

        return sum % 10 == 0
    }

    internal val isValidExpirationDate: Boolean
        get() {
            // Passes only when the date built from the two picker values is after the current
            // moment.
            return Iso8601Date(expYear, expMonth).after(now)
        }

    /**
     * Fixed at false here, so the Luhn check always runs and is3DSTestCard is always false.
     */
    val isTestCard: Boolean
        get() = false

    /**
     * A new instance on each read, so it gives the time of that read.
     */
    internal val now: Iso8601DateTime
        get() = Iso8601DateTime()

    override fun afterTextChanged(s: Editable) {
        // strip spaces when adding or removing characters
        if (!mFormatting) {
            // Set before any edit so that the nested call made by s.replace skips all formatting.
            mFormatting = true

            // this is the cloned Editable where
            // we will operate in order not to jumble the cursor selection
            val newEditable: Editable = Editable.Factory.getInstance().newEditable(s)

            // this is used for backward cursor movement (delete char)
            if (mExtraDeleteCharPos > -1) newEditable.delete(mExtraDeleteCharPos, mExtraDeleteCharPos + 1)

            // first remove all group chars from the editable
            // (repeat for paste actions while form is focused)
            var index = newEditable.length - 1
            // Walking backwards keeps the lower indices valid while spaces are deleted.
            while (index >= 0) {
                if (newEditable[index] == GROUP_CHAR)
                    newEditable.delete(index, index + 1)
                index--
            }

            // then re-add group chars
            index = newEditable.length - 1
            // Spaces go in before digit indices 4, 8, 12 and 16, still walking backwards, so
            // nineteen digits become "1234 5678 9012 3456 789". The test index >= 1 keeps a space
            // from being added at the start.
            while (index >= 1) {
                if (index % GROUP_LENGTH == 0)
                    newEditable.insert(index, GROUP_CHAR.toString())
                index--
            }

            // if the original Editable was amended, sync its contents with the cloned Editable
            if (s != newEditable) {
                // sync the contents
                var selection = Selection.getSelectionEnd(s)

                // if a char is inserted (cursor moves left to right)
                // the group char addition will move the selection to the right
                val left = selection - 1

                // After deleting a space, for example backspacing past the space in "1234 5", the
                // digit "4" at index 3 is also removed, giving "1235", and the cursor goes to 3.
                // Otherwise the cursor is clamped to the new length. If a space now sits to the
                // left of the cursor, the cursor moves past it. For example, typing "5" after
                // "1234" gives "1234 5", and the cursor goes from 5 to 6.
                if (mExtraDeleteCharPos > -1)
                    selection = mExtraDeleteCharPos
                else if (selection > newEditable.length)
                    selection = newEditable.length
                else if (left > -1 && newEditable[left] == GROUP_CHAR)
                    selection++

                s.replace(0, s.length, newEditable, 0, newEditable.length)
                // A negative selection end means s had no cursor, so none is set.
                if (selection > -1)
                    Selection.setSelection(s, selection)
            }

            mFormatting = false
        }
    }

    override fun beforeTextChanged(sequence: CharSequence, start: Int, count: Int, after: Int) {
        // when a single group char is deleted,
        // remember to also delete the char before it
        mExtraDeleteCharPos = if (count == 1 && after == 0) {
            // This case fires only when exactly one character is deleted and nothing is inserted,
            // as with a single backspace over a group space.
            if (sequence[start] == GROUP_CHAR && start != sequence.length)
              start - 1 else -1
        } else -1
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // no-op
    }

    /**
     * Spinner adapter with R.string.select as its hint. Both the closed view and the dropdown rows
     * show the item's text in itemText.
     */
    private class CreditCardAdapter(
        context: Context?,
        list: List<String>
    ) : HintArrayAdapter<String>(context, R.string.select, list) {

        override fun setView(view: View, position: Int) {
            view.findViewById<TextView>(R.id.itemText).text = getItem(position)
        }

        override fun setDropDownView(view: View, position: Int) = setView(view, position)
    }
}
