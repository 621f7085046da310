package gr.elnovan.android.forms

import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.CompoundButton
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import gr.elnovan.android.common.PDFragment
import gr.elnovan.android.common.R
import gr.elnovan.android.extensions.view.trimString
import gr.elnovan.android.extensions.view.isFilled
import gr.elnovan.android.extensions.view.setFieldError

/**
 * Provides support aids for forms
 */
abstract class FormFragment : PDFragment() {
    /**
     * Labels are applied before hiding so a view that is both relabelled and hidden still ends up
     * GONE with its custom text set.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        doSetLabelTexts()
        doHide()
    }

    /**
     * Sets the text of a label.
     *
     * @param viewId ID of the label view
     * @param textId ID of the string resource
     */
    fun setLabelText(@IdRes viewId: Int, @StringRes textId: Int) {
        // Views and strings live in two parallel lists in the fragment arguments; entries pair up
        // by index, so each call must add to both.
        var labelViews = args.getIntegerArrayList(CUSTOM_LABEL_VIEWS)
        var labelStrings = args.getIntegerArrayList(CUSTOM_LABEL_STRINGS)
        if (labelViews == null) {
            labelViews = ArrayList()
            args.putIntegerArrayList(CUSTOM_LABEL_VIEWS, labelViews)
        }
        if (labelStrings == null) {
            labelStrings = ArrayList()
            args.putIntegerArrayList(CUSTOM_LABEL_STRINGS, labelStrings)
        }

        // Calling twice for the same view adds a second pair; the later entry is applied last and
        // wins.
        labelViews.add(viewId)
        labelStrings.add(textId)
    }

    /**
     * Sets the text of any labels registered with [setLabelText].
     */
    private fun doSetLabelTexts() {
        val labelViews = args.getIntegerArrayList(CUSTOM_LABEL_VIEWS)
        val labelStrings = args.getIntegerArrayList(CUSTOM_LABEL_STRINGS)

        if (labelViews != null && labelStrings != null) {
            // Looks up views through the current view, so nothing happens if no view is inflated
            // yet.
            labelViews.forEachIndexed { i, viewId ->
                view?.findViewById<TextView>(viewId)?.setText(labelStrings[i])
            }
        }
    }

    /**
     * Hides the views registered with [hide]. The "visibility" of the views can later be changed
     * normally.
     */
    fun doHide() {
        // Only one array is stored, so a later call to hide replaces earlier IDs rather than
        // adding to them.
        val hiddenViews = args.getIntArray(HIDDEN_VIEWS)
        hiddenViews?.forEach { viewId ->
            view?.findViewById<View?>(viewId)?.apply { visibility = View.GONE }
        }
    }

    /**
     * Returns true if this view is one of the views registered with [hide].
     */
    fun View?.isAlwaysHidden(): Boolean {
        if (this == null) {
            return false
        }
        // Compares against the registered IDs, not current visibility, so a view made visible
        // again still counts.
        val hiddenViews = args.getIntArray(HIDDEN_VIEWS)
        hiddenViews?.forEach {
            if (this.id == it)
                return true
        }
        return false
    }


    /**
     * Get the street name from an address field.
     *
     * If the field ends with a token starting with digits, that token is assumed to be a street
     * number. In that case, the text before it is returned, trimmed. Otherwise the whole text is
     * returned as the street name.
     *
     * Example transformations:
     * - "Street" → "Street"
     * - "Street 123" → "Street"
     * - "Street name 123" → "Street name"
     * - "Street name, 123" → "Street name,"
     */
    protected fun getStreet(addressField: TextView?): String? {
        // For "Street name 123" group 1 is "Street name " and group 2 is "123"; trimming drops the
        // trailing space.
        var address: String? = addressField.trimString
        val matcher = splitAddressPattern.matcher(address)

        // A text with no digits, such as "Street", does not match and is returned whole.
        if (matcher.matches()) {
            address = matcher.group(1)
        }

        return address?.trim()
    }

    /**
     * Get the street number from an address field, or "0" if the address has none.
     */
    protected fun getStreetNumber(addressField: TextView?): String? {
        var address: String? = addressField.trimString
        val matcher = splitAddressPattern.matcher(address)

        // Without a match there is no number, so "0" is returned instead of null.
        address = if (matcher.matches()) {
            matcher.group(2)
        } else {
            "0"
        }

        return address?.trim()
    }

    /**
     * Check if an AutoCompleteTextView has an automatically chosen value from the available list.
     *
     * @param autoCompleteTextView field
     * @param errMsgId message to show in case of error
     */
    fun isAutoCompleted(
        autoCompleteTextView: AutoCompleteTextView?,
        @StringRes errMsgId: Int
    ): Boolean {
        val adapter = autoCompleteTextView?.adapter
        // A null field gives the text "null", and the missing adapter gives an empty list, so the
        // check fails.
        val value = autoCompleteTextView?.text.toString()
        val list = (0 until (adapter?.count ?: 0)).map {
            adapter?.getItem(it)
        }
        // Compares the exact text with each item's toString, so case or spacing differences count
        // as not chosen.
        if (!list.any { it?.toString() == value }) {
            autoCompleteTextView.setFieldError(errMsgId)
            return false
        }
        return true
    }

    /**
     * check for valid email address format using [Patterns.EMAIL_ADDRESS]
     *
     * Missing or not visible fields are accepted.
     *
     * @param emailAddress input field to check for email address string
     * @param errMsgId message to show if the field is empty
     * @return true for valid input, false for invalid input (not email address)
     */
    fun isEmail(emailAddress: TextView?, @StringRes errMsgId: Int): Boolean {
        return when {
            // Hidden or missing fields are skipped so forms that hide optional inputs still
            // validate.
            emailAddress == null || emailAddress.visibility != View.VISIBLE -> true
            // An empty field shows errMsgId via isFilled; the generic email message is only for
            // malformed input.
            !emailAddress.isFilled(errMsgId) -> false
            !Patterns.EMAIL_ADDRESS.matcher(emailAddress.trimString)
                .matches() || emailAddress.trimString.isBlank() -> {
                emailAddress.setFieldError(R.string.input_email)
                return false
            }
            else -> true
        }
    }

    /**
     * Missing or hidden buttons pass; a visible unchecked one gets errMsgId and fails.
     */
    fun isChecked(field: CompoundButton?, @StringRes errMsgId: Int): Boolean {
        return when {
            field == null || field.visibility != View.VISIBLE -> true
            !field.isChecked -> {
                field.setFieldError(errMsgId)
                false
            }
            else -> {
                true
            }
        }
    }
}
