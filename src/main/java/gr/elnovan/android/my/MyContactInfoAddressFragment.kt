/*
 * Shows one contact address in editable fields and builds an Address back from them. The address
 * to show is held in originalAddress, set by the secondary constructor or setAddress, and
 * setViewsValues copies it into the spinners and text fields. The parent fragment is told of each
 * edit if it implements the spinner or text listener interfaces. Callers read the result through
 * editedAddress, which needs the view to exist.
 */
package gr.elnovan.android.my

import android.content.Context
import android.os.Bundle
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.Spinner
import androidx.fragment.app.Fragment
import gr.elnovan.android.commondata.CountryManager
import gr.elnovan.android.commondata.CountrySpinner
import gr.elnovan.android.extensions.fragment.persistent
import gr.elnovan.android.extensions.text.toStringOrNullIfEmpty
import gr.elnovan.android.extensions.view.onlyAllowASCII
import gr.elnovan.android.extensions.view.setMargins
import gr.elnovan.android.extensions.view.trimString
import gr.elnovan.android.widget.ClearableEditText

/**
 * Key under which originalAddress is kept by the persistent delegate.
 */
private const val ADDRESS = "address"

class MyContactInfoAddressFragment() : MyContactInfoFragment() {

    /**
     * Runs for both constructors, because the secondary one delegates to this().
     */
    init {
        layoutId = R.layout.my_account_address
    }

    /**
     * Null until an address is given; with no address, the views start empty and editedAddress
     * builds a fresh Address.
     */
    private var originalAddress: Address? by persistent(ADDRESS) { null }

    /**
     * The no-argument primary constructor stays available so Android can recreate the fragment.
     */
    constructor(address: Address?) : this() {
        this.originalAddress = address
    }

    /**
     * Reads the current view contents on each access, so requireView throws if it is read before
     * the view is created or after it is destroyed.
     */
    val editedAddress: Address
        get() {
            val addressType = getTypeCode(requireView().findViewById<View>(R.id.addressType) as Spinner)
            // The selected item is turned into a string, or null if it is empty, and looked up in
            // CountryManager; if nothing matches, country_code ends up null.
            val country = CountryManager.getInstance(
                activity).getItem((requireView().findViewById<View>(R.id.country) as CountrySpinner).selectedItem.toStringOrNullIfEmpty())
            // The first two address fields are left at their existing/default values
            val myAddress: Address = originalAddress?.copy(
                street = requireView().findViewById<ClearableEditText>(R.id.address).trimString,
                city = requireView().findViewById<ClearableEditText>(R.id.city).trimString,
                zip_code = requireView().findViewById<ClearableEditText>(R.id.zipCode).trimString,
                address_type_code = addressType,
                country_code = country?.id
                                ) ?: Address(
                street = requireView().findViewById<ClearableEditText>(R.id.address).trimString,
                city = requireView().findViewById<ClearableEditText>(R.id.city).trimString,
                zip_code = requireView().findViewById<ClearableEditText>(R.id.zipCode).trimString,
                address_type_code = addressType,
                country_code = country?.id
                                            )
            // A fragment that is not visible at read time yields an address flagged toBeDeleted.
            myAddress.toBeDeleted = !isVisible
            return myAddress
        }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
                              ) {
        super.onViewCreated(view, savedInstanceState)
        // Values are loaded before the parent's TextWatcher is attached, so the setText calls made
        // here do not reach it.
        setViewsValues()
        view.setMargins(0, 0, 0, 24)
        // Restricts the three text fields to ASCII input.
        requireView().findViewById<ClearableEditText>(R.id.address).onlyAllowASCII()
        requireView().findViewById<ClearableEditText>(R.id.city).onlyAllowASCII()
        requireView().findViewById<ClearableEditText>(R.id.zipCode).onlyAllowASCII()
        requireView().findViewById<ImageButton>(R.id.removeAddress).setOnClickListener { remove() }
        // The parent may implement either interface, both or neither; each check below is
        // separate.
        var parent: Fragment? = parentFragment
        if (parent is AdapterView.OnItemSelectedListener) {
            val listener: AdapterView.OnItemSelectedListener = parent
            requireView().findViewById<Spinner>(R.id.addressType).onItemSelectedListener = listener
            requireView().findViewById<CountrySpinner>(R.id.country).onItemSelectedListener = listener
        }
        if (parent is TextWatcher) {
            val listener: TextWatcher = parent
            requireView().findViewById<ClearableEditText>(R.id.address).addTextChangedListener(listener)
            requireView().findViewById<ClearableEditText>(R.id.city).addTextChangedListener(listener)
            requireView().findViewById<ClearableEditText>(R.id.zipCode).addTextChangedListener(listener)
        }
    }

    private fun setViewsValues() {
        val addressTypeAdapter = AddressTypeAdapter(activity)
        val addressTypeSpinner: Spinner = requireView().findViewById(R.id.addressType)
        addressTypeSpinner.adapter = addressTypeAdapter
        // With no original address, position -1 leaves no type selected.
        addressTypeSpinner.setSelection(if (originalAddress != null) addressTypeAdapter.getPositionOfType(
            originalAddress!!.address_type_code) else -1)
        requireView().findViewById<ClearableEditText>(R.id.address).setText(originalAddress?.street)
        requireView().findViewById<ClearableEditText>(R.id.city).setText(originalAddress?.city)
        requireView().findViewById<ClearableEditText>(R.id.zipCode).setText(originalAddress?.zip_code)
        requireView().findViewById<CountrySpinner>(R.id.country).setSelectedCountry(originalAddress?.country_code)
    }

    /**
     * Offers the entries of R.array.addressTypes as address types.
     */
    private class AddressTypeAdapter(context: Context?) : ContactInformationTypeAdapter(context,
        R.array.addressTypes)

    fun setAddress(newAddress: Address?) {
        originalAddress = newAddress
        /**
         * Views are refreshed only while the fragment is resumed; otherwise the new value waits
         * for the next onViewCreated.
         */
        if (isResumed) setViewsValues()
    }
}
