/*
 * Fragment form that collects invoice details behind a "want invoice" checkbox and can check the
 * required ones. On the first view creation the fields are filled from stored prefill values, and
 * on every stop the current values are written back. The checkbox state lives in the fragment args
 * under WANT_INVOICE, so it survives recreation. onViewStateRestored applies that state before it
 * attaches the listener. All getters read the live views through requireView, so they may only be
 * called while the view exists.
 */
package gr.elnovan.android.flights

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import gr.elnovan.android.commondata.CountrySpinner
import gr.elnovan.android.extensions.view.trimString
import gr.elnovan.android.extensions.view.isFilled
import gr.elnovan.android.extensions.view.isSelected
import gr.elnovan.android.extensions.view.setVisibleIf
import gr.elnovan.android.forms.FormFragment
import gr.elnovan.android.settings.AbstractPrefill
import gr.elnovan.android.widget.ClearableEditText

/**
 * Prepended to each base key on reads, so invoice-specific stored values can be kept apart from
 * shared ones.
 */
private const val PREFILL_PREFIX = "invoice"

private const val PREFILL_COMPANY_NAME = "name"
private const val PREFILL_TAX_ID_NUMBER = "taxNumber"
private const val PREFILL_TAX_OFFICE = "taxOffice"
private const val PREFILL_PROFESSION = "profession"
private const val PREFILL_ADDRESS = "address"
private const val PREFILL_CITY = "city"
private const val PREFILL_COUNTRY = "country"



/**
 * Args key for the checkbox state; it is written in onCheckedChanged and read in
 * onViewStateRestored.
 */
private const val WANT_INVOICE = "wantInvoice"

class InvoiceInfoForm: FormFragment(), CompoundButton.OnCheckedChangeListener {

    /**
     * Selects the layout this FormFragment uses for its view.
     */
    init {
        layoutId = R.layout.invoice_info
    }

    /**
     * Reads and writes the stored field values through AbstractPrefill, one key constant per
     * field.
     */
    private class Prefill(context: Context?) : AbstractPrefill(context) {

        val companyName get() = getString(PREFILL_COMPANY_NAME)

        val taxIdNum get() = getString(PREFILL_TAX_ID_NUMBER)

        val taxOffice get() = getString(PREFILL_TAX_OFFICE)

        val profession get() = getString(PREFILL_PROFESSION)

        val address get() = getString(PREFILL_ADDRESS)

        val city get() = getString(PREFILL_CITY)

        val countryCode get() = getString(PREFILL_COUNTRY)

        /**
         * Gives the prefixed key first, then the plain one; for "city" the list is "invoicecity",
         * "city".
         */
        override fun getReadKeys(baseKey: String?): List<String> {
            return listOfNotNull("$PREFILL_PREFIX${baseKey}", baseKey)
        }

        fun setCompanyName(companyName: TextView?) = setString(PREFILL_COMPANY_NAME, companyName)

        fun setTaxIdNum(taxIdNum: TextView?) = setString(PREFILL_TAX_ID_NUMBER, taxIdNum)

        fun setTaxOffice(taxOffice: TextView?) = setString(PREFILL_TAX_OFFICE, taxOffice)

        fun setProfession(profession: TextView?) = setString(PREFILL_PROFESSION, profession)

        fun setAddress(address: TextView?) = setString(PREFILL_ADDRESS, address)

        fun setCity(city: TextView?) = setString(PREFILL_CITY, city)

        fun setCountryCode(countryCode: CountrySpinner?) = setString(PREFILL_COUNTRY, countryCode)

    }

    /**
     * Each getter looks the view up again on every call and throws IllegalStateException if the
     * view is not created.
     */
    val wantInvoice get() = requireView().findViewById<CheckBox>(R.id.wantInvoice).isChecked

    val companyName get() = requireView().findViewById<ClearableEditText>(R.id.companyName).trimString

    val taxNumber get() = requireView().findViewById<ClearableEditText>(R.id.taxIdNum).trimString

    val taxOffice get() = requireView().findViewById<ClearableEditText>(R.id.taxOffice).trimString

    val profession get() = requireView().findViewById<ClearableEditText>(R.id.profession).trimString

    val address get() = requireView().findViewById<ClearableEditText>(R.id.address).trimString

    /**
     * Street and street number are both split out of the single address field, not taken from
     * separate inputs.
     */
    val street get() = getStreet(requireView().findViewById<ClearableEditText>(R.id.address))

    val streetNumber get() = getStreetNumber(requireView().findViewById<ClearableEditText>(R.id.address))

    val city get() = requireView().findViewById<ClearableEditText>(R.id.city).trimString

    /**
     * Gives null while the spinner is hidden; onViewCreated makes it visible, so it normally gives
     * the selected code.
     */
    val countryIso2: String? get() =
            if(requireView().findViewById<CountrySpinner>(R.id.country).visibility == View.VISIBLE)
                requireView().findViewById<CountrySpinner>(R.id.country).selectedCountryCode
            else
                null

    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(rootView, savedInstanceState)

        // The tax office field and its label are shown or hidden together, following
        // showTaxOffice().
        val showTaxOffice = showTaxOffice()
        requireView().findViewById<ClearableEditText>(R.id.taxOffice)
                .setVisibleIf(showTaxOffice)
        requireView().findViewById<TextView>(R.id.taxOfficeLabel)
                .setVisibleIf(showTaxOffice)

        /* Country is mandatory and always visible */
        requireView().findViewById<CountrySpinner>(R.id.country)
                .setVisibleIf(true)
        requireView().findViewById<TextView>(R.id.countryLabel)
                .setVisibleIf(true)

    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Prefills only on first creation, so edits restored from saved state are not overwritten
        // by stored values.
        if (isFirstTimeCreated) {
            prefill()
        }

        // Bundle.getBoolean gives false when the key is missing, so on first display the invoice
        // fields start hidden and unchecked.
        val wantInvoice = args.getBoolean(WANT_INVOICE)

        requireView().findViewById<LinearLayout>(R.id.invoiceFields)
                .resizeOrSetVisibleIf(wantInvoice)
        requireView().findViewById<CheckBox>(R.id.wantInvoice).isChecked = wantInvoice
        // The listener is attached only after isChecked is set, so the line above does not fire
        // onCheckedChanged or rewrite the args.
        requireView().findViewById<CheckBox>(R.id.wantInvoice).setOnCheckedChangeListener(this)
    }

    override fun onStop() {
        super.onStop()
        // Saves the current field values on every stop, even when no invoice is wanted, so the
        // next first-time creation can prefill them.
        keepPrefill()
    }

    private fun prefill() {
        val prefill = Prefill(context)
        requireView().findViewById<ClearableEditText>(R.id.companyName).setText(prefill.companyName)
        requireView().findViewById<ClearableEditText>(R.id.taxIdNum).setText(prefill.taxIdNum)
        requireView().findViewById<ClearableEditText>(R.id.taxOffice).setText(prefill.taxOffice)
        requireView().findViewById<ClearableEditText>(R.id.profession).setText(prefill.profession)
        requireView().findViewById<ClearableEditText>(R.id.address).setText(prefill.address)
        requireView().findViewById<ClearableEditText>(R.id.city).setText(prefill.city)
        requireView().findViewById<CountrySpinner>(R.id.country).setSelectedCountry(prefill.countryCode)
    }

    private fun keepPrefill() {
        val prefill = Prefill(context)
        prefill.setCompanyName(requireView().findViewById<ClearableEditText>(R.id.companyName))
        prefill.setTaxIdNum(requireView().findViewById<ClearableEditText>(R.id.taxIdNum))
        prefill.setTaxOffice(requireView().findViewById<ClearableEditText>(R.id.taxOffice))
        prefill.setProfession(requireView().findViewById<ClearableEditText>(R.id.profession))
        prefill.setAddress(requireView().findViewById<ClearableEditText>(R.id.address))
        prefill.setCity(requireView().findViewById<ClearableEditText>(R.id.city))
        prefill.setCountryCode(requireView().findViewById<CountrySpinner>(R.id.country))
    }

    /**
     * Unchecked means nothing to check, so the result is true. Otherwise && stops at the first
     * field that fails and skips later checks. Tax office and profession are never required; each
     * text field needs the length given as 2 to isFilled.
     */
    fun validateInput(): Boolean {
        if (!wantInvoice) return true
        return (requireView().findViewById<TextView>(R.id.companyName).isFilled(R.string.input_mandatory, 2)
                    && requireView().findViewById<TextView>(R.id.taxIdNum).isFilled(R.string.input_mandatory, 2)
                    && requireView().findViewById<TextView>(R.id.address).isFilled(R.string.input_address, 2)
                    && requireView().findViewById<TextView>(R.id.city).isFilled(R.string.input_city, 2)
                    && requireView().findViewById<CountrySpinner>(R.id.country).isSelected(R.string.select_country))
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Compares by identity, so only the wantInvoice checkbox in the current view triggers the
        // toggle.
        if(buttonView === requireView().findViewById<CheckBox>(R.id.wantInvoice)) {
            requireView().findViewById<LinearLayout>(R.id.invoiceFields).resizeOrSetVisibleIf(isChecked)
            // Stores the new state in the args so onViewStateRestored restores the same visibility
            // after recreation.
            args.putBoolean(WANT_INVOICE, isChecked)
        }
    }
}
