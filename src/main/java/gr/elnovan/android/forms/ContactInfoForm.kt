/*
 * Collects a contact's name, email, mobile phone, street address, city, zip code, country and,
 * optionally, state. It saves the entries to a prefill store between sessions and fills the fields
 * from the signed-in user's account. onAttach creates the store. onViewCreated wires the country
 * listener, hides the state row and sets character filters. onViewStateRestored loads stored
 * values on first creation. onStart then lays account data over them.
 * onAfterResumeViewStateFullyRestored attaches lists of the user's saved phones and addresses, and
 * onStop writes the fields back. The getters read live views, and the top-level
 * getPrefillContactInfo merges stored values into a User whose email matches.
 */
package gr.elnovan.android.forms

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.TextView
import gr.elnovan.android.common.R
import gr.elnovan.android.commondata.CountrySpinner
import gr.elnovan.android.commondata.CountryStateSpinner
import gr.elnovan.android.extensions.text.fromHtml
import gr.elnovan.android.extensions.view.trimString
import gr.elnovan.android.extensions.view.isFilled
import gr.elnovan.android.extensions.view.isSelected
import gr.elnovan.android.extensions.view.onlyAllowASCII
import gr.elnovan.android.extensions.view.onlyAllowLatin
import gr.elnovan.android.extensions.view.onlyAllowRegex
import gr.elnovan.android.extensions.view.setVisibleIf
import gr.elnovan.android.my.AccountUsingFragment
import gr.elnovan.android.my.Address
import gr.elnovan.android.my.Email
import gr.elnovan.android.my.Phone
import gr.elnovan.android.my.SpeedBookingListAdapter
import gr.elnovan.android.my.SpeedBookingListTextView
import gr.elnovan.android.my.StringSpeedBookingListAdapter
import gr.elnovan.android.my.User
import gr.elnovan.android.settings.AbstractPrefill
import gr.elnovan.android.widget.ZeroThresAutoCompleteTextView

/**
 * Listens for item selection only on the country spinner, which onViewCreated registers, so that
 * the state spinner can be shown, filled and preselected for the chosen country.
 */
open class ContactInfoForm() : AccountUsingFragment(), AdapterView.OnItemSelectedListener {
    /**
     * Stays null until onAttach; every use goes through a safe call, so prefill and keepPrefill do
     * nothing before the fragment is attached.
     */
    private var mPrefill: Prefill? = null
    /**
     * Chooses between the name filters in setAllowedCharactersInFields; false keeps
     * onlyAllowLatin.
     */
    private var mAllowSpacesInNames: Boolean = false

    init {
        // Set in init so that both constructors inflate the same layout.
        layoutId = R.layout.contact_info
    }

    /**
     * Stores the flag that onItemSelected reads; with the no-argument constructor the key is never
     * put, so the state row stays hidden.
     */
    constructor(enableCountryState: Boolean = false) : this() {
        args.putBoolean("enableCountryState", enableCountryState)
    }

    private val mobileType: String
        get() {
            // Takes the second entry of the resource array, so the array must have at least two
            // entries; the elvis gives a fallback only when that entry is null.
            val answer = resources.getStringArray(R.array.phoneTypeMobile)[1]
            return answer ?: "Mobile"
        }

    private val emailType: String
        get() {
            val answer = resources.getStringArray(R.array.emailTypeHome)[1]
            return answer ?: "Home"
        }

    private val addressType: String
        get() {
            val answer = resources.getStringArray(R.array.addressTypeHome)[1]
            return answer ?: "Home"
        }

    /**
     * Each getter looks the view up again and returns its trimmed text; requireView throws when
     * there is no view, so read these only while the view exists.
     */
    val mLastName: String
        get() = requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.lastName).trimString

    val mFirstName: String
        get() = requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.firstName).trimString

    val mEmail: String
        get() = requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.email).trimString

    val mMobile: String
        get() = requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.mobilePhone).trimString

    val mAddress: String
        get() = requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.address).trimString

    /**
     * Both street parts are derived from the same address field that mAddress returns whole.
     */
    val mStreet: String?
        get() = getStreet(requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.address))

    val mStreetNumber: String?
        get() = getStreetNumber(requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.address))

    val mCity: String
        get() = requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.city).trimString

    val mZipCode: String
        get() = requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.zipCode).trimString

    /**
     * The setter moves the country spinner, which fires onItemSelected and so may show the state
     * row.
     */
    var mCountryIso2: String?
        get() = requireView().findViewById<CountrySpinner>(R.id.country).selectedCountryCode
        set(value) = requireView().findViewById<CountrySpinner>(R.id.country).setSelectedCountry(value)


    /**
     * Returns null while the state spinner is hidden, so a selection left over from a country
     * without states is not reported.
     */
    val mStateIso2: String?
        get() = if (requireView().findViewById<CountryStateSpinner>(R.id.state).visibility == View.VISIBLE)
            requireView().findViewById<CountryStateSpinner>(R.id.state).selectedStateCode
        else
            null

    /**
     * True only when every text field is hidden or blank and both spinners are hidden or at
     * position 0 or INVALID_POSITION; the speed-booking adapters use it to decide whether the
     * clear button shows.
     */
    private val isFormEmpty: Boolean
        get() = isHiddenOrEmpty(requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.lastName)) &&
                isHiddenOrEmpty(requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.firstName)) &&
                isHiddenOrEmpty(requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.email)) &&
                isHiddenOrEmpty(requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.mobilePhone)) &&
                isHiddenOrEmpty(requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.address)) &&
                isHiddenOrEmpty(requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.city)) &&
                isHiddenOrEmpty(requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.zipCode)) &&
                isHiddenOrUnselected(requireView().findViewById(R.id.country)) &&
                isHiddenOrUnselected(requireView().findViewById(R.id.state))

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Created here because onViewStateRestored calls prefill and needs the store to exist by
        // then.
        mPrefill = Prefill(context)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<CountrySpinner>(R.id.country).onItemSelectedListener = this
        // The state spinner and its label start gone; only onItemSelected makes them visible, and
        // only for a country that has states.
        requireView().findViewById<CountryStateSpinner>(R.id.state).resizeOrSetVisibility(View.GONE)
        requireView().findViewById<TextView>(R.id.stateLabel).resizeOrSetVisibility(View.GONE)

        setAllowedCharactersInFields()

        // The button hides itself after clearing; the adapters show it again when an item is
        // clicked or the form is no longer empty.
        requireView().findViewById<Button>(R.id.clearForm).setOnClickListener {
            clearForm()
            requireView().findViewById<Button>(R.id.clearForm).setVisibleIf(false)
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // On later restorations the saved view state is kept instead of being overwritten with
        // stored values.
        if (isFirstTimeCreated)
            prefill()
    }

    override fun onStart() {
        super.onStart()
        // Runs after onViewStateRestored, so account data overrides the stored prefill wherever
        // prefillWithContactInfoIfSignedIn writes.
        prefillWithContactInfoIfSignedIn()
    }

    override fun onAfterResumeViewStateFullyRestored() {
        super.onAfterResumeViewStateFullyRestored()

        // Only a signed-in user has saved phones and addresses to offer, and a list that reports
        // itself always hidden gets no adapter.
        user?.let { u ->
            if (!requireView().findViewById<SpeedBookingListTextView>(R.id.mobilePhoneSBItems).isAlwaysHidden())
                addSpeedBooking(requireView().findViewById(R.id.mobilePhone),
                    requireView().findViewById(R.id.mobilePhoneSBItems),
                    u.getPhoneList(mobileType))

            if (!requireView().findViewById<SpeedBookingListTextView>(R.id.addressSBItems).isAlwaysHidden())
                requireView().findViewById<SpeedBookingListTextView>(R.id.addressSBItems).adapter = AddressSpeedBookingListAdapter().setItems(u.addresses)
        }
    }

    override fun onStop() {
        super.onStop()
        // Saving on every stop lets the next first-time creation start from the last entries.
        keepPrefill()
    }

    /**
     * The state is not set here; selecting the country fires onItemSelected, which restores the
     * state stored for that country.
     */
    fun prefill() {
        requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.lastName).setText(mPrefill?.lastName)
        requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.firstName).setText(mPrefill?.firstName)

        requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.email).setText(mPrefill?.email)
        requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.mobilePhone).setText(mPrefill?.mobile)

        requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.address).setText(mPrefill?.address)
        requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.city).setText(mPrefill?.city)
        requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.zipCode).setText(mPrefill?.zipCode)
        requireView().findViewById<CountrySpinner>(R.id.country).setSelectedCountry(mPrefill?.countryCode)
    }

    private fun keepPrefill() {
        mPrefill?.setLastName(requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.lastName))
        mPrefill?.setFirstName(requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.firstName))

        mPrefill?.setEmail(requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.email))
        mPrefill?.setMobile(requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.mobilePhone))

        mPrefill?.setAddress(requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.address))
        mPrefill?.setCity(requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.city))
        mPrefill?.setZipCode(requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.zipCode))
        mPrefill?.setCountryCode(requireView().findViewById(R.id.country))
        // The state is stored under the country code plus "state". For example, a selected country
        // "GR" writes the key "GRstate", so each country keeps its own state.
        mPrefill?.setStateCode(requireView().findViewById(R.id.country), requireView().findViewById(R.id.state))
    }

    private fun addSpeedBooking(textView: TextView, speedBookingView: SpeedBookingListTextView,
                                speedBookingItems: List<String>?) {
        speedBookingView.adapter = MyStringSpeedBookingListAdapter(textView).setItems(speedBookingItems)
    }

    /**
     * Skipped once the state is saved or there is no activity. The update is sent only when the
     * rebuilt user differs from the account and the two emails match ignoring case.
     */
    fun updateMyContactInfoIfSignedIn() {
        user?.also { u ->
            if (!isStateSavedOrNoActivity()) {
                val updatedUser = createUpdatedUser(u)
                if (u != updatedUser && u.email.equals(updatedUser.email, ignoreCase = true))
                    updateMyContactInfo(updatedUser)
            }
        }
    }

    /**
     * Account names win, and form names fill only empty ones. The contact lists become mutable
     * sets, so adding an entry equal to one already present leaves the set unchanged.
     */
    private fun createUpdatedUser(originalUser: User): User {
        val lastName = if (originalUser.last_name.isNullOrEmpty()) mLastName else originalUser.last_name
        val firstName = if (originalUser.first_name.isNullOrEmpty()) mFirstName else originalUser.first_name

        val emails = originalUser.emails?.toMutableSet() ?: mutableSetOf()
        emails.add(Email(email = mEmail, email_type_code = emailType))

        val phones = originalUser.phones?.toMutableSet() ?: mutableSetOf()
        phones.add(Phone(phone = mMobile, phone_type_code = mobileType))

        val addresses = originalUser.addresses?.toMutableSet() ?: mutableSetOf()
        addresses.add(createAddressFromFields())

        return originalUser.copy(last_name = lastName, first_name = firstName,
            emails = emails, phones = phones, addresses = addresses)
    }

    /**
     * The whole address field goes into street, and the country may be null when none is selected.
     */
    private fun createAddressFromFields(): Address =
        Address(street = mAddress, city = mCity, zip_code = mZipCode, address_type_code = addressType, country_code = mCountryIso2)

    private fun prefillWithContactInfoIfSignedIn() {
        user?.also { user ->
            if (mEmail.isBlank())
                requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.email).setText(user.email)

            if (isFirstTimeCreated) {
                requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.lastName).setText(user.last_name)
                requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.firstName).setText(user.first_name)

                user.getPhoneList(mobileType)?.also { phones ->
                    if (phones.size == 1)
                        requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.mobilePhone).setText(phones[0])
                }

                user.addresses?.also { addresses ->
                    if (addresses.size == 1)
                        setAddressFieldsTo(addresses.elementAtOrNull(0))
                }
            }
        }
    }

    /**
     * Passing null clears the address, city and zip fields and the country selection.
     */
    private fun setAddressFieldsTo(address: Address?) {
        requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.address).setText(address?.street)
        requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.city).setText(address?.city)
        requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.zipCode).setText(address?.zip_code)
        requireView().findViewById<CountrySpinner>(R.id.country).setSelectedCountry(address?.country_code)
        // An invalid position clears the state selection, because a state kept from the previous
        // country would not belong to the new one.
        requireView().findViewById<CountryStateSpinner>(R.id.state).setSelection(AdapterView.INVALID_POSITION)
    }

    /**
     * The && chain stops at the first field that fails, so later fields are not checked. The state
     * spinner is checked last.
     */
    fun validateInput(): Boolean =
        requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.lastName).isFilled(R.string.input_lastname) &&
                requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.firstName).isFilled(R.string.input_firstname) &&
                isEmail(requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.email), R.string.input_email) &&
                requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.mobilePhone).isFilled(R.string.input_mobile) &&
                requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.address).isFilled(R.string.input_address) &&
                requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.city).isFilled(R.string.input_city) &&
                requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.zipCode).isFilled(R.string.input_zipcode) &&
                requireView().findViewById<CountrySpinner>(R.id.country).isSelected(R.string.select_country) &&
                requireView().findViewById<CountryStateSpinner>(R.id.state).isSelected(R.string.input_mandatory)

    /**
     * Safe to call before the view exists; the choice is stored and applied in onViewCreated, and
     * reapplied at once if a view is present.
     */
    fun allowSpacesInNames(allow: Boolean) {
        mAllowSpacesInNames = allow
        if (view != null)
            setAllowedCharactersInFields()
    }

    private fun setAllowedCharactersInFields() {
        val lastNameErrorMsg = R.string.lastname_latinonly
        val firstNameErrorMsg = R.string.firstname_latinonly

        if (mAllowSpacesInNames) {
            // Allows ASCII letters, spaces and periods, so a name such as "St. John" passes.
            requireView().findViewById<TextView>(R.id.lastName).onlyAllowRegex("[A-Za-z \\.]+", lastNameErrorMsg)
            requireView().findViewById<TextView>(R.id.firstName).onlyAllowRegex("[A-Za-z \\.]+", firstNameErrorMsg)
        } else {
            requireView().findViewById<TextView>(R.id.lastName).onlyAllowLatin(lastNameErrorMsg)
            requireView().findViewById<TextView>(R.id.firstName).onlyAllowLatin(firstNameErrorMsg)
        }

        requireView().findViewById<TextView>(R.id.email).onlyAllowASCII()
        requireView().findViewById<TextView>(R.id.address).onlyAllowASCII()
        requireView().findViewById<TextView>(R.id.city).onlyAllowASCII()
        requireView().findViewById<TextView>(R.id.zipCode).onlyAllowASCII()
    }

    override fun onItemSelected(parent: AdapterView<*>, v: View?, pos: Int, l: Long) {
        // With the flag off, country changes never show the state row, and mStateIso2 stays null.
        if (!args.getBoolean("enableCountryState")) {
            return
        }

        if (parent === requireView().findViewById<CountrySpinner>(R.id.country)) {
            var visibility = View.GONE
            val country = requireView().findViewById<CountrySpinner>(R.id.country).selectedCountryCode
            // For a country with states, the spinner is set up for that country and then
            // preselected from the state stored under that country's key; otherwise the row is
            // hidden.
            if (hasStates(country)) {
                visibility = View.VISIBLE
                requireView().findViewById<CountryStateSpinner>(R.id.state).setup(country)
                requireView().findViewById<CountryStateSpinner>(R.id.state).setSelectedState(mPrefill?.getStateCode(country))
            }
            requireView().findViewById<CountryStateSpinner>(R.id.state).resizeOrSetVisibility(visibility)
            requireView().findViewById<TextView>(R.id.stateLabel).resizeOrSetVisibility(visibility)
        }
    }

    fun setCountryEnabled(enabled: Boolean) {
        requireView().findViewById<CountrySpinner>(R.id.country).isEnabled = enabled
    }

    override fun onNothingSelected(parent: AdapterView<*>) {
        // Do nothing.
    }

    /**
     * Clearing the address goes through setAddressFieldsTo(null), which also resets country and
     * state. The adapters are then told, in case a clicked item was edited.
     */
    private fun clearForm() {
        requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.lastName).setText(null)
        requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.firstName).setText(null)
        requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.email).setText(null)
        requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.mobilePhone).setText(null)

        setAddressFieldsTo(null)

        notifySpeedBookingAdapter(requireView().findViewById(R.id.mobilePhoneSBItems))
        notifySpeedBookingAdapter(requireView().findViewById(R.id.addressSBItems))
    }

    private fun notifySpeedBookingAdapter(speedBookingView: SpeedBookingListTextView) {
        speedBookingView.adapter?.notifyIfClickedItemWasEdited()
    }

    /**
     * Position 0 counts as unselected, the same as INVALID_POSITION.
     */
    private fun isHiddenOrUnselected(adapterView: AdapterView<*>?):Boolean =
        adapterView==null||adapterView.visibility!=View.VISIBLE||
                adapterView.selectedItemPosition==AdapterView.INVALID_POSITION||adapterView.selectedItemPosition==0

    private fun isHiddenOrEmpty(textView: TextView?) =
        (textView == null) || (textView.visibility != View.VISIBLE) ||
                (textView.text==null) || textView.text.isBlank();

    /**
     * Keeps each field under a fixed key. getReadKeys reads only the given key, and a null key
     * gives an empty list.
     */
    open class Prefill(context: Context) : AbstractPrefill(context) {
        val email: String?
            get() = getString("email")
        val lastName: String?
            get() = getString("lastName")
        val firstName: String?
            get() = getString("firstName")
        val mobile: String?
            get() = getString("mobile")
        val address: String?
            get() = getString("address")
        val city: String?
            get() = getString("city")
        val zipCode: String?
            get() = getString("zipCode")
        val countryCode: String?
            get() = getString("country")

        override fun getReadKeys(baseKey: String?): List<String> = listOfNotNull(baseKey)

        fun setEmail(textView: TextView?) = setString("email", textView)
        fun setLastName(textView: TextView?) = setString("lastName", textView)
        fun setFirstName(textView: TextView?) = setString("firstName", textView)
        fun setMobile(textView: TextView?) = setString("mobile", textView)
        fun setAddress(textView: TextView?) = setString("address", textView)
        fun setCity(textView: TextView?) = setString("city", textView)
        fun setZipCode(textView: TextView?) = setString("zipCode", textView)
        fun setCountryCode(countrySpinner: CountrySpinner?) = setString("country", countrySpinner)

        /**
         * The key is the country code plus "state". A null country gives "nullstate", the same key
         * setStateCode writes when no country is selected.
         */
        fun getStateCode(countryCode: String?): String? = getString(countryCode + "state")
        fun setStateCode(countrySpinner: CountrySpinner?, stateSpinner: CountryStateSpinner?) =
            setString(countrySpinner?.selectedCountryCode+"state", stateSpinner)
    }

    /**
     * Shows the clear button when a phone is picked. After data changes, the button shows only if
     * the form is not empty; view!! throws if the view is gone.
     */
    private inner class MyStringSpeedBookingListAdapter(field: TextView?) : StringSpeedBookingListAdapter(field) {
        override fun onItemClick(position: Int) {
            super.onItemClick(position)
            view!!.findViewById<Button>(R.id.clearForm).setVisibleIf(true)
        }

        override fun notifyDataSetChanged() {
            super.notifyDataSetChanged()
            view!!.findViewById<Button>(R.id.clearForm).setVisibleIf(!isFormEmpty)
        }
    }

    private inner class AddressSpeedBookingListAdapter : SpeedBookingListAdapter<Address>() {

        /**
         * Spaces become non-breaking before the HTML is parsed, so a street shows as one unbroken
         * entry.
         */
        override fun getClickableText(item: Address): CharSequence? {
            return item.street.replace(" ", "&nbsp;").fromHtml()
        }

        override fun fillItemToFields(item: Address?) {
            setAddressFieldsTo(item)
        }

        /**
         * Rebuilt from the fields on every read and compared with the list items by plain equality
         * in filledValueEqualsItem.
         */
        override val filledValue: Address?
            get() = createAddressFromFields()

        /**
         * Watches address, city, zip and country; the state spinner is not part of an address
         * item.
         */
        override fun monitorFields() {
            monitorFields(
                requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.address),
                requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.city),
                requireView().findViewById<ZeroThresAutoCompleteTextView>(R.id.zipCode),
                requireView().findViewById<CountrySpinner>(R.id.country)
            )
        }

        override fun filledValueEqualsItem(filledValue: Address?, item: Address?): Boolean {
            return filledValue == item
        }

        override fun onItemClick(position: Int) {
            super.onItemClick(position)
            requireView().findViewById<Button>(R.id.clearForm).setVisibleIf(true)
        }

        override fun notifyDataSetChanged() {
            super.notifyDataSetChanged()
            requireView().findViewById<Button>(R.id.clearForm).setVisibleIf(!isFormEmpty)
        }
    }
}


/**
 * These values are the same literals the class above passes to Bundle and Prefill; PREFILL_STATE
 * is the suffix after the country code.
 */
private const val ENABLE_COUNTRY_STATE = "enableCountryState"

private const val PREFILL_COUNTRY = "country"
private const val PREFILL_STATE = "state"
private const val PREFILL_EMAIL = "email"
private const val PREFILL_FIRST_NAME = "firstName"
private const val PREFILL_LAST_NAME = "lastName"
private const val PREFILL_MOBILE = "mobile"
private const val PREFILL_ADDRESS = "address"
private const val PREFILL_CITY = "city"
private const val PREFILL_ZIP_CODE = "zipCode"

/**
 * Returns null unless the stored email equals the user's email ignoring case, so entries saved
 * under another account are never merged.
 */
fun getPrefillContactInfo(context: Context, user: User): User? {
    val prefill = ContactInfoForm.Prefill(context)

    return if (!user.email.equals(prefill.email, true))
        null
    else {
        user.run {
            copy(
                first_name = if (first_name.isNullOrEmpty()) prefill.firstName else first_name,
                last_name = if (last_name.isNullOrEmpty()) prefill.lastName else last_name,

                phones = phones.orEmpty().toMutableSet().apply {
                    val mobile = prefill.mobile
                    // A stored mobile is added as a phone of the mobile type; the set drops it if
                    // an equal phone is already there.
                    if (mobile != null) {
                        add(
                            Phone(
                                phone = mobile,
                                phone_type_code = context.resources.getStringArray(R.array.phoneTypeMobile)[1]
                            )
                        )
                    }
                },

                addresses = addresses.orEmpty().toMutableSet().apply {
                    val address = prefill.address
                    val city = prefill.city
                    val zipCode = prefill.zipCode
                    // An address is added only when street, city and zip are all stored; country
                    // may still be null.
                    if (address != null && city != null && zipCode != null) {
                        add(
                            Address(
                                street = address,
                                city = city,
                                zip_code = zipCode,
                                address_type_code =
                                context.resources.getStringArray(R.array.addressTypeHome)[1],
                                country_code = prefill.countryCode
                            )
                        )
                    }
                }
            )
        }
    }
}
