/*
 * Builds and checks one passenger's entry in a flight booking: gender, names, date of birth,
 * frequent flyer number, an optional travel document and a baggage choice for each trip. In
 * onCreate, the form's index among the search's passengers sets its type (adult, child or infant),
 * its number within that type and its date-of-birth range. The view callbacks then show or hide
 * fields according to the selected journey's requirements. Entered values persist through Prefill
 * and TravelDocumentPrefill, whose keys combine a type suffix, the type number and, for documents,
 * the document type. Dates and baggage spinner positions are written to a Bundle on stop and on
 * instance saving, and are read back whenever the view is not being created for the first time.
 */
package gr.elnovan.android.flights

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.IdRes
import gr.elnovan.android.common.Person
import gr.elnovan.android.commondata.Airport
import gr.elnovan.android.commondata.CommonDataUtils
import gr.elnovan.android.commondata.CountrySpinner
import gr.elnovan.android.datetime.DateTime
import gr.elnovan.android.datetime.Iso8601Date
import gr.elnovan.android.datetime.setMonth
import gr.elnovan.android.datetime.setYear
import gr.elnovan.android.datetime.toIso8601Date
import gr.elnovan.android.datetime.toIso8601DateTime
import gr.elnovan.android.dialogs.DatePickerFragment
import gr.elnovan.android.extensions.context.extraBaggageMaxSavings
import gr.elnovan.android.extensions.context.getString
import gr.elnovan.android.extensions.fragment.getColor
import gr.elnovan.android.extensions.fragment.getDrawable
import gr.elnovan.android.extensions.fragment.getQuantityString
import gr.elnovan.android.extensions.fragment.intInArgs
import gr.elnovan.android.extensions.fragment.isViewCreated
import gr.elnovan.android.extensions.text.color
import gr.elnovan.android.extensions.text.localeFormat
import gr.elnovan.android.extensions.text.relativeSize
import gr.elnovan.android.extensions.text.toStringOrEmpty
import gr.elnovan.android.extensions.view.isFilled
import gr.elnovan.android.extensions.view.isSelected
import gr.elnovan.android.extensions.view.onlyAllowLatin
import gr.elnovan.android.extensions.view.onlyAllowRegex
import gr.elnovan.android.extensions.view.reuseOrNew
import gr.elnovan.android.extensions.view.selectFirstChoice
import gr.elnovan.android.extensions.view.setFieldError
import gr.elnovan.android.extensions.view.setTextFmt
import gr.elnovan.android.extensions.view.setVisibleIf
import gr.elnovan.android.extensions.view.isVisible
import gr.elnovan.android.money.Money
import gr.elnovan.android.money.isNotZero
import gr.elnovan.android.my.TravelBuddy
import gr.elnovan.android.my.TravelBuddySpeedBookingListAdapter
import gr.elnovan.android.netrequests.Success
import gr.elnovan.android.settings.AbstractPrefill
import gr.elnovan.android.widget.HintArrayAdapter
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.android.synthetic.main.flights_passenger_form.*
import kotlinx.android.synthetic.main.flights_passenger_form.docExpDate as docExpDateView
import kotlinx.android.synthetic.main.flights_passenger_form.docIssueDate as docIssueDateView
import kotlinx.android.synthetic.main.flights_passenger_form.firstName as firstname
import kotlinx.android.synthetic.main.flights_passenger_form.lastName as lastname

/**
 * Serves as the Person for its passenger, so firstName, lastName, dob, isMale and isFemale are
 * read live from the form's views and fields. It also receives date picker results through
 * onDatePicked, one branch per picker tag.
 */
class PassengerForm() : FlightsFragment(), Person, DatePickerFragment.OnDatePickedListener {

    // Passenger ids begin from zero, passenger types' from one.

    private var mId by intInArgs("passengerId", 0)

    /**
     * Both are taken from the host in onCreate. When search is null, onCreate returns early and
     * type, mTypeId and the date-of-birth range stay unset.
     */
    private var mJourney: Journey? = null
    private var mSearch: Search? = null

    var type: String? = null
    private var mTypeId = 0
    /**
     * Lazy, so it must first be touched after onCreate has set type and mTypeId. If touched
     * earlier, it would be built with a null type, which falls to the adult branch, and mTypeId 0,
     * and it would keep that choice.
     */
    private val mPrefill by lazy {
        when (type) {
            "CHD" -> Prefill.child(context, mTypeId)
            "INF" -> Prefill.infant(context, mTypeId)
            else  -> Prefill.adult(context, mTypeId)
        }
    }
    /**
     * Localized type name, looked up under the key flights_ followed by the type, and shown with
     * mTypeId in the form's hint.
     */
    private var typeL10n: CharSequence? = null
    /**
     * Bounds of the allowed birth date for this type, taken from the journey. They limit the
     * date-of-birth picker, validateInput and the travel buddy filter in isMyType.
     */
    private var mDobFrom: DateTime? = null
    private var mDobTo: DateTime? = null
    /**
     * Set in onViewCreated before any call to showFieldAndLabel, which searches label text for it.
     */
    private var mOptionalStr: CharSequence? = null
    /**
     * Icons chosen by setBaggageIcon. They are loaded in onViewCreated before setTripBaggage first
     * calls it.
     */
    private var mBaggageIncluded: Drawable? = null
    private var mBaggageNotIncluded: Drawable? = null
    private var mBaggageUnknown: Drawable? = null

    // The following private variables of this form need saving to bundle.

    private var mDob: DateTime? = null
    /**
     * onCreate starts both dates at TODAY. prefillTravelDocument replaces them with whatever the
     * store returns for the selected document type, null included.
     */
    private var mDocIssueDate: DateTime? = null
    private var mDocExpDate: DateTime? = null
    /**
     * The document type picked in docType, or null. Each document getter below,
     * setVisibilityOfTravelDocumentFields and validateInput read its per-field requirement
     * strings.
     */
    var mTravelDoc: JourneyTravelDocument? = null

    /**
     * A copy-on-write set. Adding the same listener twice keeps one entry and returns false, and a
     * listener may add or remove listeners while notifyBaggageOptionListeners iterates.
     */
    private var mBaggageOptionListeners: MutableSet<BaggageOptionListener> = CopyOnWriteArraySet()

    init {
        // Every instance uses the flights_passenger_form layout, whose views are reached through
        // the synthetic imports above.
        layoutId = R.layout.flights_passenger_form
    }

    /**
     * Sets the passenger index before the fragment is attached; onCreate reads it to pick the
     * type.
     */
    constructor(id: Int) : this() {
        mId = id
    }

    private val isInfant: Boolean
        get() = "INF" == type

    val gender: String?
        get() {
            // Null when the view is gone or no radio button is checked. getGender maps the id to M
            // or F and anything else to null.
            val genderId: Int? = passengerGender?.checkedRadioButtonId
            return getGender(genderId)
        }

    val freqFlyerNo: String?
        get() = getValue(frequentFlyerNumber)

    val mDocType: String?
        get() = mTravelDoc?.Type

    val mDocNumber: String?
        get() {
            // Each document getter returns its value only when a document is selected and its
            // requirement for that field is not disallowed. With mTravelDoc null, the safe call
            // yields null, the comparison with false fails, and the getter returns null.
            if (mTravelDoc?.Number?.isDisallowed() == false) {
                return getValue(docNumber)
            }
            return null
        }

    val docIssueDate: DateTime?
        get() {
            if (mTravelDoc?.IssuingDate?.isDisallowed() == false) {
                return mDocIssueDate
            }
            return null
        }

    val docExpDate: DateTime?
        get() {
            if (mTravelDoc?.ExpirationDate?.isDisallowed() == false) {
                return mDocExpDate
            }
            return null
        }

    val mDocCountry: String?
        get() {
            return if (mTravelDoc?.IssuingCountry?.isDisallowed() == false) {
                docCountry?.selectedCountryCode
            } else null
        }

    val mDocNation: String?
        get() {
            return if (mTravelDoc?.Nationality?.isDisallowed() == false) {
                docNationality?.selectedCountryCode
            } else null
        }

    // Children and infants always need a date of birth.
    val isDobRequired: Boolean
        get() {
            // Any type other than ADT counts, a null type included. An adult needs a date only
            // when the journey or the selected document marks it required.
            return "ADT" != type
                    || mJourney?.BirthDateRequirement?.isRequired() == true
                    || mTravelDoc?.BirthDate?.isRequired() == true
        }

    /**
     * Accepted means the field is shown as optional. showFieldAndLabel uses this together with
     * isDobRequired.
     */
    private val isDobAccepted: Boolean
        get() = mJourney?.BirthDateRequirement?.isAccepted() == true || mTravelDoc?.BirthDate?.isAccepted() == true

    val isTravelDocRequired: Boolean
        get() {
            // Only the journey-level requirement decides here. Once this is true, validateInput
            // checks the per-field requirements of the chosen document.
            return mJourney?.TravelDocumentRequirement?.isRequired() == true
        }

    private val speedBookingAdapter: PassengerSpeedBookingListAdapter?
        get() = speedBookingItems?.adapter as PassengerSpeedBookingListAdapter?

    private val isFormEmpty: Boolean
        get() {
            // The speed booking adapter uses this to hide the clear button. It looks only at
            // gender, names and date of birth, not at document or frequent flyer fields.
            val radioGroup = passengerGender
            val selected = radioGroup.isSelected
            return !selected
                    && lastname?.text.isNullOrEmpty()
                    && firstname?.text.isNullOrEmpty()
                    && dateOfBirth?.text.isNullOrEmpty()
        }

    val extraBaggageCost: Money
        get() {
            // Adds the price of the option selected in each trip's spinner. A trip with no
            // spinner, no selection or no price adds an empty Money().
            return getExtraBaggageCost(outTripBaggage).plus(getExtraBaggageCost(retTripBaggage))
        }

    val outBaggageOption: Option?
        get() = getBaggageOption(outTripBaggage)

    val retBaggageOption: Option?
        get() = getBaggageOption(retTripBaggage)

    override val firstName: String?
        get() = getValue(firstname)

    override val lastName: String?
        get() = getValue(lastname)

    override val dob: DateTime?
        get() = mDob

    override val isMale: Boolean
        get() = "M" == gender

    override val isFemale: Boolean
        get() = "F" == gender

    /**
     * Appends the passenger index, so each form persists under its own subdirectory; for example,
     * index 2 gives the parent's path followed by 2.
     */
    override val persistSubdirectory: String
        get() = super.persistSubdirectory + mId

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mJourney = selectedJourney
        mSearch = search
        if (mSearch == null)
            return
        // Example with 2 adults and 1 child: mId 0 and 1 become ADT 1 and 2, mId 2 becomes CHD 1,
        // and mId 3 becomes INF 1. A missing adult count is taken as 1 and a missing child count
        // as 0.
        val adtCount = mSearch?.adultCount ?: 1
        val chdCount = mSearch?.childrenCount ?: 0
        if (mId < adtCount) {
            type = "ADT"
            mTypeId = mId + 1
            mDobFrom = mJourney?.AdultDoBFromDate
            mDobTo = mJourney?.AdultDoBToDate
            // Adults start from this fixed date. Children and infants get none here and fall
            // through to the range start below.
            mDob = Iso8601Date(1985, 0, 1)
        } else if (mId < adtCount + chdCount) {
            type = "CHD"
            mTypeId = mId - adtCount + 1
            mDobFrom = mJourney?.ChildDoBFromDate
            mDobTo = mJourney?.ChildDoBToDate
        } else {
            type = "INF"
            mTypeId = mId - adtCount - chdCount + 1
            mDobFrom = mJourney?.InfantDoBFromDate
            mDobTo = mJourney?.InfantDoBToDate
        }
        if (mDob == null) {
            // For children and infants, the starting date is the earliest allowed birth date;
            // prefill can replace it later.
            mDob = mDobFrom.toIso8601Date()
        }
        typeL10n = activity.getString("flights_$type")
        // TODAY is a single companion value created once, so every form starts both document dates
        // from that same date until a picker or prefill changes them.
        mDocIssueDate = Iso8601Date(TODAY)
        mDocExpDate = Iso8601Date(TODAY)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must come before the showFieldAndLabel calls below, which look for this text in labels.
        mOptionalStr = getText(R.string.optional)
        mBaggageIncluded = getDrawable(R.drawable.ic_baggage_yes_24dp)
        mBaggageNotIncluded = getDrawable(R.drawable.ic_baggage_no_24dp)
        mBaggageUnknown = getDrawable(R.drawable.ic_baggage_unknown_24dp)
        // Formats as the type name followed by its number, for example the localized child label
        // and 2 for the second child.
        passengerTypeAndId.hint = "%s %d".localeFormat(typeL10n ?: "", mTypeId)
        // Names accept Latin letters only and the document number accepts letters and digits only;
        // each has its own error text.
        firstname.onlyAllowLatin(R.string.firstname_latinonly)
        lastname.onlyAllowLatin(R.string.lastname_latinonly)
        docNumber.onlyAllowRegex("[A-Za-z0-9]+", R.string.travel_doc_number_error)
        // The disclaimer shows only when both a date of birth and a travel document are required.
        info_required_by_airline_disclaimer.setVisibleIf(isDobRequired && isTravelDocRequired)
        showFieldAndLabel(dateOfBirth, dobLabel, isDobRequired, isDobAccepted)
        // Once the date field is hidden, mDob is dropped, so dob returns null instead of the
        // default set in onCreate.
        if (!dateOfBirth.isVisible())
            mDob = null
        showFieldAndLabel(docType, docTypeLabel, mJourney?.TravelDocumentRequirement)
        showFieldAndLabel(frequentFlyerNumber, frequentFlyerNumberLabel, false, mJourney?.ShowFrequentFlyerNumber == true)
        if (mJourney?.AvailableTravelDocuments != null) {
            val docTypeAdapter = TravelDocumentAdapter(mJourney?.AvailableTravelDocuments)
            docType?.setAdapter(docTypeAdapter)
            // With a single document type available, it is preselected only when the journey
            // requires a travel document.
            if (docTypeAdapter.hasOnlyOneChoice()) {
                if (mJourney?.TravelDocumentRequirement?.isRequired() == true) {
                    docType?.selectFirstChoice()
                }
            }
        }
        speedBookingItems.adapter = PassengerSpeedBookingListAdapter()
        // fillForm(null) empties gender, names and date of birth. The clear button then hides, and
        // the adapter's notifyIfClickedItemWasEdited runs because the fields changed after an item
        // was used.
        clearForm.setOnClickListener {
            fillForm(null)
            clearForm.setVisibleIf(false)
            val adapter = speedBookingAdapter
            adapter?.notifyIfClickedItemWasEdited()
        }
        setTripBaggage(outTripBaggage, mJourney?.outTrip)
        setTripBaggage(retTripBaggage, mJourney?.retTrip)
        val promoMessage = baggagePromoMessage
        // The fraction digits are zeroed before formatting, so the promo shows a whole amount.
        val extraBaggageMaxSavings = promoMessage.context.extraBaggageMaxSavings.copy(fractionDigits = 0)
        if (!isInfant) {
            promoMessage.setTextFmt(R.string.add_baggage_now_and_save, extraBaggageMaxSavings.format())
        } else {
            promoMessage.setHint(R.string.no_extra_baggage_for_infant)
        }
        // The && binds tighter than the ||. The promo therefore shows when savings are non-zero
        // and this type can buy extra baggage, or when the passenger is an infant and the journey
        // offers extra baggage at all. For example, an infant with zero savings still sees the
        // no-extra-baggage hint.
        val extraBaggageSavingsDefined = extraBaggageMaxSavings.isNotZero
        val extraBaggageAvailableForType = mJourney?.isExtraBaggageAvailableFor(type) == true
        val extraBaggageAvailableForInfants = mJourney?.isExtraBaggageAvailable == true && isInfant
        promoMessage.setVisibleIf(extraBaggageSavingsDefined &&
                                                    extraBaggageAvailableForType ||
                                                    extraBaggageAvailableForInfants)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Reads whichever document the spinner holds, such as the single choice preselected in
        // onViewCreated, so the field visibility below matches it.
        mTravelDoc = docType?.selectedItem as JourneyTravelDocument?
        setVisibilityOfTravelDocumentFields()
        // A first creation loads stored prefill values. Otherwise state comes from the saved
        // Bundle or, when none is given, from the arguments that onStop wrote into.
        if (isFirstTimeCreated) {
            prefill()
        } else {
            restoreState(savedInstanceState ?: args)
        }
        if (mJourney?.AvailableTravelDocuments != null) {
            docType?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, l: Long) {
                    // The outgoing document's values are stored under its own type before
                    // mTravelDoc switches, and then the new type's stored values are loaded. In
                    // the reverse order, the fields would be saved under the new type.
                    if (mTravelDoc != null) {
                        keepPrefillTravelDocument()
                    }
                    mTravelDoc = docType?.getItemAtPosition(position) as JourneyTravelDocument?
                    setVisibilityOfTravelDocumentFields()
                    prefillTravelDocument()
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                    mTravelDoc = null
                    setVisibilityOfTravelDocumentFields()
                }
            }
        }
        dateOfBirth?.setOnClickListener {
            // The date-of-birth picker is bounded by this type's range. The tag given to show must
            // match a branch in onDatePicked.
            val picker = DatePickerFragment(mDob, mDobFrom, mDobTo)
            picker.show(childFragmentManager, "dobPicker")
        }
        docIssueDateView?.setOnClickListener {
            // An issue date can be picked up to TODAY, with no lower bound.
            val picker = DatePickerFragment(mDocIssueDate, null, TODAY)
            picker.show(childFragmentManager, "issueDatePicker")
        }
        docExpDateView?.setOnClickListener {
            // An expiry date can be picked no earlier than the journey's end, which matches the
            // check in validateInput.
            val picker = DatePickerFragment(mDocExpDate, mJourney?.endDate.toIso8601Date(), null)
            picker.show(childFragmentManager, "expDatePicker")
        }
    }

    override fun onAfterResumeViewStateFullyRestored() {
        super.onAfterResumeViewStateFullyRestored()
        // On a Success result, the buddies are filtered by birth date and given to the speed
        // booking adapter; other results leave the list as it was.
        getCachedAndRefreshTravelBuddies { result ->
            if (result is Success) {
                setupSpeedBookingAdapter(result.data)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Writing to the arguments lets restoreState use them when the view is rebuilt without a
        // saved Bundle. keepPrefill then stores the entered values for later prefill.
        saveState(args)
        keepPrefill()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveState(outState)
    }

    private fun saveState(state: Bundle) {
        // Null dates are skipped, so their keys stay absent and restoreDate reads them back as
        // null with an empty view. Dates are stored as epoch milliseconds.
        saveDate(state, "dateOfBirth", mDob)
        saveDate(state, "issueDate", mDocIssueDate)
        saveDate(state, "expDate", mDocExpDate)
        saveBaggageOption(state, "outBaggageOption", outTripBaggage)
        saveBaggageOption(state, "retBaggageOption", retTripBaggage)
    }

    private fun restoreState(state: Bundle) {
        // Each date view is refilled or cleared to match its key. Baggage spinners get back their
        // saved positions.
        mDob = restoreDate(state, "dateOfBirth", dateOfBirth)
        mDocIssueDate = restoreDate(state, "issueDate", docIssueDateView)
        mDocExpDate = restoreDate(state, "expDate", docExpDateView)
        restoreBaggageOption(state, "outBaggageOption", outTripBaggage)
        restoreBaggageOption(state, "retBaggageOption", retTripBaggage)
    }

    override fun onDatePicked(tag: String?, year: Int, month: Int, day: Int) {
        // Each branch creates the date if none exists, then sets year, month and day in that order
        // on the same object and shows it as day-month-year. Any other tag is ignored.
        when (tag) {
            "dobPicker"        -> {
                if (mDob == null) mDob = Iso8601Date()
                mDob?.setYear(year)?.setMonth(month)?.dayOfMonth = day
                dateOfBirth?.text = mDob?.formatDMY()
            }
            "issueDatePicker"  -> {
                if (mDocIssueDate == null) mDocIssueDate = Iso8601Date()
                mDocIssueDate?.setYear(year)?.setMonth(month)?.dayOfMonth = day
                docIssueDateView?.text = mDocIssueDate?.formatDMY()
            }
            "expDatePicker"    -> {
                if (mDocExpDate == null) mDocExpDate = Iso8601Date()
                mDocExpDate?.setYear(year)?.setMonth(month)?.dayOfMonth = day
                docExpDateView?.text = mDocExpDate?.formatDMY()
            }
        }
    }

    private fun saveDate(state: Bundle, key: String, date: DateTime?) {
        if (date != null)
            // Stores epoch milliseconds; a null date writes nothing.
            state.putLong(key, date.timeInMillis)
    }

    private fun restoreDate(state: Bundle, key: String, dateView: TextView?): DateTime? {
        if (state.containsKey(key)) {
            // Rebuilds the date from the saved milliseconds and shows it in the view. A missing
            // key clears the view and yields null.
            val date = Iso8601Date(state.getLong(key))
            dateView?.text = date.formatDMY()
            return date
        } else {
            dateView?.text = ""
            return null
        }
    }

    private fun prefill() {
        // The stored radio button id is checked directly. A stored birth date replaces mDob only
        // when present; otherwise the default from onCreate stays.
        passengerGender?.check(mPrefill.getGenderId())
        lastname?.setText(mPrefill.getLastName())
        firstname?.setText(mPrefill.getFirstName())
        frequentFlyerNumber?.setText(mPrefill.getFreqFlyerNo())
        val prefilledDob = mPrefill.getDob()
        if (prefilledDob != null) {
            mDob = prefilledDob
            dateOfBirth?.text = mDob?.formatDMY()
        }
        prefillTravelDocument()
    }

    private fun keepPrefill() {
        // Saves gender, names, date of birth and frequent flyer number, then the current
        // document's fields under its type.
        mPrefill.setGenderId(passengerGender)
        mPrefill.setLastName(lastname)
        mPrefill.setFirstName(firstname)
        mPrefill.setDob(mDob)
        mPrefill.setFreqFlyerNo(frequentFlyerNumber)
        keepPrefillTravelDocument()
    }

    private fun keepPrefillTravelDocument() {
        // Does nothing without a selected document. Document fields are keyed by document type, so
        // each type keeps its own number, dates and countries.
        if (mTravelDoc == null) return
        val prefillDoc = mPrefill.document(context, mTravelDoc?.Type)
        prefillDoc.setDocNumber(docNumber)
        prefillDoc.setIssueDate(mDocIssueDate)
        prefillDoc.setExpirationDate(mDocExpDate)
        prefillDoc.setCountryCode(docCountry)
        prefillDoc.setNationalityCode(docNationality)
    }

    private fun prefillTravelDocument() {
        if (mTravelDoc == null) return
        val prefillDoc = mPrefill.document(context, mTravelDoc?.Type)
        // Overwrites both dates even when the store returns null; in that case the date views are
        // set to null text and show empty.
        docNumber?.setText(prefillDoc.getDocNumber())
        docCountry?.setSelectedCountry(prefillDoc.getCountryCode())
        docNationality?.setSelectedCountry(prefillDoc.getNationalityCode())
        mDocIssueDate = prefillDoc.getIssueDate()
        docIssueDateView?.text = mDocIssueDate?.formatDMY()
        mDocExpDate = prefillDoc.getExpirationDate()
        docExpDateView?.text = mDocExpDate?.formatDMY()
    }

    private fun setVisibilityOfTravelDocumentFields() {
        // Runs whenever mTravelDoc changes. With no document, every per-field requirement is null,
        // so showFieldAndLabel gets false for both required and accepted on each detail field.
        docType.setVisibleIf(mJourney?.AvailableTravelDocuments != null)
        showFieldAndLabel(docNumber, docNumberLabel, mTravelDoc?.Number)
        showFieldAndLabel(docIssueDateView, docIssueDateLabel, mTravelDoc?.IssuingDate)
        showFieldAndLabel(docExpDateView, docExpDateLabel, mTravelDoc?.ExpirationDate)
        showFieldAndLabel(docCountry, docCountryLabel, mTravelDoc?.IssuingCountry)
        showFieldAndLabel(docNationality, docNationalityLabel, mTravelDoc?.Nationality)
    }

    private fun getValue(tv: TextView?): String? {
        val text = tv?.text
        // Turns empty text into null, so an unfilled field reads as absent.
        if (text.isNullOrEmpty()) {
            return null
        }
        return text.toString()
    }

    fun validateInput(): Boolean {
        // Checks run in a fixed order and stop at the first failure, so only the first failing
        // field is flagged.
        val genderOk = passengerGender.isSelected(listOf(R.id.male, R.id.female), R.string.select_gender)
        if (!genderOk) return false
        val lastNameOk = lastname.isFilled(R.string.input_lastname)
        if (!lastNameOk) return false
        val firstNameOk = firstname.isFilled(R.string.input_firstname)
        if (!firstNameOk) return false
        if (isDobRequired) {
            if (!dateOfBirth.isFilled(R.string.input_dob)) {
                return false
            }
            // Both range ends are allowed: a date equal to mDobFrom or mDobTo passes. The message
            // follows the type, and anything other than ADT or CHD gets the infant message.
            val dobOk = if (mDob?.before(mDobFrom) == true || mDob?.after(mDobTo) == true) {
                val errMsg = when (type) {
                    "ADT" -> R.string.adults_twelve_yo
                    "CHD" -> R.string.children_two_to_eleven
                    else -> R.string.infants_under_two
                }
                dateOfBirth.setFieldError(errMsg)
                false
            } else true
            if (!dobOk) return false
        }
        if (isTravelDocRequired) {
            // The document field checks run only when a document is required, and each one only
            // when its own requirement says required.
            val docTypeOk = docType.isSelected(R.string.travel_doc_type_not_selected)
            if (!docTypeOk) return false
            if (mTravelDoc?.Number?.isRequired() == true) {
                val docNumberOk = docNumber.isFilled(R.string.travel_doc_number_error)
                if (!docNumberOk) return false
            }
            if (mTravelDoc?.IssuingDate?.isRequired() == true) {
                val issueDateOk = docIssueDateView.isFilled(R.string.travel_doc_issuing_date_missing)
                if (!issueDateOk) return false
            }
            if (mTravelDoc?.ExpirationDate?.isRequired() == true) {
                val expirationDateOk = docExpDateView.isFilled(R.string.travel_doc_exp_date_missing)
                if (!expirationDateOk) return false
                val tripEndDate = mJourney?.endDate.toIso8601Date()
                // An expiry date equal to the journey's end passes; only an earlier one fails.
                if (mDocExpDate?.before(tripEndDate) == true) {
                    docExpDateView.setFieldError(R.string.travel_doc_expires_early)
                    return false
                }
            }
            if (mTravelDoc?.IssuingCountry?.isRequired() == true) {
                val countryOk = docCountry.isSelected(R.string.select_country)
                if (!countryOk) return false
            }
            if (mTravelDoc?.Nationality?.isRequired() == true) {
                val countryOk = docNationality.isSelected(R.string.travel_doc_nationality_missing)
                if (!countryOk) return false
            }
        }
        return true
    }

    private fun showFieldAndLabel(field: View, label: TextView, requirement: String?) {
        showFieldAndLabel(field, label, requirement?.isRequired() == true, requirement?.isAccepted() == true)
    }

    private fun showFieldAndLabel(field: View, label: TextView, required: Boolean, accepted: Boolean) {
        // The field and its label are shown when the field is either required or accepted.
        label.resizeOrSetVisibleIf(required || accepted)
        field.resizeOrSetVisibleIf(required || accepted)
        val text = label.text.toStringOrEmpty()
        val optionalLabelPosition = text.indexOf(mOptionalStr.toString())
        // Example: for the label Passport number and the optional text optional, an accepted field
        // becomes Passport number (optional). The position check stops a second call from
        // appending it twice.
        if (accepted && optionalLabelPosition < 0) {
            label.text = "$text ($mOptionalStr)"
        } else if (required && optionalLabelPosition > -1) {
            label.text = text.subSequence(0, optionalLabelPosition)
        }
    }

    fun handleError(passengerErrors: CreateReservationRequest.ValidationErrorResponse.PassengerFormError?) {
        // Only last name and first name errors are mapped onto fields; a null response does
        // nothing.
        if (passengerErrors == null) {
            return
        }
        if (passengerErrors.isLastNameInvalid()) {
            lastname?.error = getText(R.string.input_valid_lastname)
        }
        if (passengerErrors.isFirstNameInvalid()) {
            firstname?.error = getText(R.string.input_valid_firstname)
        }
    }

    private fun setupSpeedBookingAdapter(travelBuddies: List<TravelBuddy>) {
        // Buddies with no birth date are kept for every type; the others must fall within this
        // form's range.
        val filteredAdapterItems = travelBuddies.filter { it.dob == null || isMyType(it) }
        speedBookingAdapter?.setItems(filteredAdapterItems)
    }

    private fun isMyType(travelBuddy: TravelBuddy?): Boolean {
        val dob = travelBuddy?.dob ?: return false
        // Accepts dates from mDobFrom inclusive up to mDobTo exclusive, so a buddy born exactly on
        // mDobTo is left out. A buddy without a date returns false.
        return (dob.after(mDobFrom) || dob == mDobFrom) && dob.before(mDobTo)
    }

    fun addPeer(passengerForm: PassengerForm) {
        val myAdapter = speedBookingAdapter
        // Links the other form's speed booking adapter to this one; nothing happens while this
        // form's adapter is not yet installed.
        myAdapter?.addPeer(passengerForm.speedBookingAdapter)
    }

    fun removePeer(passengerForm: PassengerForm) {
        // Returns early when the other form has no adapter to unlink.
        val removedAdapter = passengerForm.speedBookingAdapter ?: return
        val myAdapter = speedBookingAdapter
        myAdapter?.removePeer(removedAdapter)
    }

    private fun fillForm(travelBuddy: TravelBuddy?) {
        // A null buddy, or one that is neither male nor female, gives -1, which clears the radio
        // group's check. Null names and date clear their fields as well.
        val genderId = if (travelBuddy?.isMale == true) R.id.male else if (travelBuddy?.isFemale == true) R.id.female else -1
        passengerGender?.check(genderId)
        lastname?.setText(travelBuddy?.lastName)
        firstname?.setText(travelBuddy?.firstName)
        val dob = travelBuddy?.dob
        dateOfBirth?.text = dob?.formatDMY()
        mDob = dob
    }

    private inner class TravelDocumentAdapter(availableDocs: List<JourneyTravelDocument>?) :
            HintArrayAdapter<JourneyTravelDocument>(activity, R.string.select_type, availableDocs) {

        /**
         * Each available document type is rendered by getType(context), both in the closed spinner
         * and in its dropdown, under a select_type hint.
         */
        override fun setView(view: View, position: Int) {
            val item = getItem(position)
            val textView: TextView = view.findViewById(R.id.itemText)
            textView.text = item?.getType(context)
        }

        override fun setDropDownView(view: View, position: Int) {
            setView(view, position)
        }
    }

    private fun setTripBaggage(rootView: View, trip: Trip?) {
        val tripCities = rootView.findViewById<TextView>(R.id.tripCities)
        // The whole trip section is hidden when there is no trip, for example the return trip of a
        // one-way journey.
        rootView.setVisibleIf(trip != null)
        if (trip == null) return
        val departureAirport = trip.departureAirport
        val arrivalAirport = trip.arrivalAirport
        // Shows airport codes at first, with empty text for a missing code.
        tripCities.setTextFmt(R.string.from_to_oneway, departureAirport ?: "", arrivalAirport ?: "")
        // Replace the airport codes with city names once the airports are known.
        CommonDataUtils.getAirportsByIata(context, trip) { airportsByIata: Map<String, Airport>?, _ ->
            if (airportsByIata != null && this@PassengerForm.isViewCreated()) {
                // The callback may arrive after the view is gone, hence the isViewCreated check.
                // An airport missing from the map keeps its code.
                val departureCity = airportsByIata[departureAirport]?.cityName ?: departureAirport
                val arrivalCity = airportsByIata[arrivalAirport]?.cityName ?: arrivalAirport
                tripCities.setTextFmt(R.string.from_to_oneway, departureCity ?: "", arrivalCity ?: "")
            }
        }
        val baggageOptions = rootView.findViewById<Spinner>(R.id.baggageOptions)
        if (baggageOptions != null) {
            baggageOptions.adapter = BaggageOptionsAdapter(trip)
            // A count of 1 means only the default option is present, so there is nothing to
            // choose.
            if (baggageOptions.count == 1) {
                baggageOptions.isEnabled = false
            }
            // Sets the icon for the default option before any selection event arrives.
            setBaggageIcon(0, trip, rootView)
            baggageOptions.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, l: Long) {
                    setBaggageIcon(position, trip, rootView)
                    // The listener reports every selection, including reselecting the default, to
                    // all registered baggage listeners.
                    val selectedOption = baggageOptions.selectedItem as Option
                    notifyBaggageOptionListeners(selectedOption)
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }
        }
        val tooltipButton = rootView.findViewById<ImageView>(R.id.tooltipButton)
        if (tooltipButton != null) {
            // The tooltip is shown only when the free allowance differs between legs; tapping it
            // shows the allowance text for this type.
            tooltipButton.setVisibleIf(!trip.hasSameFbaInEachLeg(type))
            tooltipButton.setOnClickListener {
                Toast.makeText(tooltipButton.context, trip.formatFbaFor(resources, type), Toast.LENGTH_LONG).show()
            }
        }
    }

    fun setBaggageIcon(position: Int, trip: Trip?, rootView: View?) {
        // Only position 0, the default option, can show the unknown or not-included icon, and
        // unknown is checked first. Any extra option shows the included icon.
        val icon: Drawable? = if (position == 0 && trip?.isFbaUnknown(type) == true) {
            mBaggageUnknown
        } else if (position == 0 && trip?.isBaggageIncludedInAllLegs == false) {
            mBaggageNotIncluded
        } else {
            mBaggageIncluded
        }
        rootView?.findViewById<ImageView>(R.id.baggageIcon)?.setImageDrawable(icon)
    }

    fun addBaggageOptionListener(l: BaggageOptionListener): Boolean {
        // Returns false when the listener was already registered.
        return mBaggageOptionListeners.add(l)
    }

    fun removeBaggageOptionListener(l: BaggageOptionListener): Boolean {
        return mBaggageOptionListeners.remove(l)
    }

    private fun notifyBaggageOptionListeners(baggageOption: Option) {
        // Listeners are called in the set's insertion order, each with the option just selected.
        for (baggageOptionListener in mBaggageOptionListeners) {
            baggageOptionListener.onBaggageOptionSelected(baggageOption)
        }
    }

    private fun getExtraBaggageCost(rootView: View): Money {
        // A missing spinner, no selection or a null price all give an empty Money().
        return getBaggageOption(rootView)?.price ?: Money()
    }

    private fun getBaggageOption(rootView: View): Option? {
        return (rootView.findViewById<Spinner>(R.id.baggageOptions))?.selectedItem as Option?
    }

    private fun saveBaggageOption(state: Bundle, key: String, rootView: View?) {
        if (rootView != null) {
            val spinner = rootView.findViewById<Spinner>(R.id.baggageOptions)
            if (spinner != null)
                // Saves the selected position, which can be AdapterView.INVALID_POSITION when
                // nothing is selected.
                state.putInt(key, spinner.selectedItemPosition)
        }
    }

    private fun restoreBaggageOption(state: Bundle, key: String, rootView: View) {
        // A missing key yields INVALID_POSITION, which is passed to setSelection unchanged.
        val restoredPosition = state.getInt(key, AdapterView.INVALID_POSITION)
        rootView.findViewById<Spinner>(R.id.baggageOptions)?.setSelection(restoredPosition)
    }

    /**
     * Stores one passenger's values through AbstractPrefill under keys built from a type suffix
     * and the type number. Instances are created through adult, child and infant.
     */
    open class Prefill protected constructor(context: Context?, private val mTypeId: Int, private val mTypeSuffix: String) :
            AbstractPrefill(context) {

        fun getLastName(): String? = getString("lastName")
        fun getFirstName(): String? = getString("firstName")
        fun getDob(): DateTime? = getDate("dateOfBirth")
        fun setDob(dob: DateTime?) = setDate("dateOfBirth", dob)
        @IdRes
        fun getGenderId(): Int = getInt("gender")
        fun getFreqFlyerNo(): String? = getString("frequentFlyerNumber")

        override fun getReadKeys(baseKey: String?): List<String> {
            val list = mutableListOf<String>()
            // Example: baseKey lastName for the second child gives lastName_child_2. Type numbers
            // from onCreate start at one, so the unsuffixed fallback applies only when 0 is passed
            // in, as the companion helpers allow.
            list.add(baseKey + mTypeSuffix + mTypeId)
            // The first adult also falls back to the unsuffixed key.
            if (mTypeId == 0 && baseKey != null && mTypeSuffix == "_adult_") list.add(baseKey)
            return list
        }

        fun setLastName(lastName: TextView?) = setString("lastName", lastName)
        fun setFirstName(firstName: TextView?) = setString("firstName", firstName)
        fun setGenderId(gender: RadioGroup?) = setInt("gender", gender)
        fun setFreqFlyerNo(freqFlyerNo: TextView?) = setString("frequentFlyerNumber", freqFlyerNo)

        /**
         * Shares this passenger's suffix and number and adds the document type.
         */
        fun document(c: Context?, docType: String?) = TravelDocumentPrefill(c, mTypeId, mTypeSuffix, docType)

        companion object {
            fun adult(c: Context?, i: Int) = Prefill(c, i, "_adult_")

            fun child(c: Context?, i: Int) = Prefill(c, i, "_child_")

            fun infant(c: Context?, i: Int) = Prefill(c, i, "_infant_")
        }
    }

    /**
     * Keys for one document type of one passenger. getReadKeys prefixes the type to each key from
     * Prefill, and a null type becomes the text null in front.
     */
    class TravelDocumentPrefill(context: Context?, typeId: Int, typeSuffix: String, private val mDocType: String?) :
            PassengerForm.Prefill(context, typeId, typeSuffix) {

        fun getDocNumber() = getString("Number")
        fun getIssueDate() = getDate("IssueDate")
        fun setIssueDate(docIssueDate: DateTime?) = setDate("IssueDate", docIssueDate)
        fun getExpirationDate() = getDate("ExpDate")
        fun setExpirationDate(docExpDate: DateTime?) = setDate("ExpDate", docExpDate)
        fun getCountryCode() = getString("Country")
        fun getNationalityCode() = getString("Nationality")

        override fun getReadKeys(baseKey: String?) = super.getReadKeys(baseKey).map {
            mDocType + it
        }

        fun setDocNumber(docNumber: TextView?) = setString("Number", docNumber)
        fun setCountryCode(countrySpinner: CountrySpinner?) = setString("Country", countrySpinner)
        fun setNationalityCode(countrySpinner: CountrySpinner?) = setString("Nationality", countrySpinner)
    }

    private inner class PassengerSpeedBookingListAdapter : TravelBuddySpeedBookingListAdapter() {

        /**
         * Choosing a buddy copies its gender, names and date of birth into this form.
         */
        override fun fillItemToFields(item: TravelBuddy?) {
            this@PassengerForm.fillForm(item)
        }

        /**
         * Builds a new TravelBuddy from this form as a Person each time it is read.
         */
        override val filledValue: TravelBuddy?
            get() = TravelBuddy(null, this@PassengerForm)

        override fun monitorFields() {
            // Watches the four fields that fillForm writes, so edits after a buddy was used can be
            // detected.
            monitorFields(lastname, firstname, passengerGender, dateOfBirth)
        }

        /**
         * Shows the clear button once a buddy has filled the form, if the view still exists.
         */
        override fun onItemClick(position: Int) {
            super.onItemClick(position)
            if (this@PassengerForm.isViewCreated()) {
                this@PassengerForm.clearForm.setVisibleIf(true)
            }
        }

        /**
         * After any data change, the clear button shows only while the form holds some value.
         */
        override fun notifyDataSetChanged() {
            super.notifyDataSetChanged()
            if (this@PassengerForm.isViewCreated()) {
                this@PassengerForm.clearForm.setVisibleIf(!this@PassengerForm.isFormEmpty)
            }
        }
    }

    /**
     * Position 0 always holds a default Option that shows the free allowance text. The trip's
     * options for this passenger type follow, in the trip's order, and only when extra baggage is
     * available for the type.
     */
    internal inner class BaggageOptionsAdapter(trip: Trip) :
            ArrayAdapter<Option?>(activity, R.layout.ellipsized_item, R.id.itemText) {
        internal var mIsBaggageIncluded = false
        internal var mFbaText: String? = null

        init {
            // Computed once per adapter, so the option texts stay fixed for this trip.
            mIsBaggageIncluded = trip.isBaggageIncludedInAllLegs
            mFbaText = resources.let { trip.formatFbaFor(it, type) }
            addDefaultOption()
            if (trip.isExtraBaggageAvailableFor(type)) {
                trip.Ancillaries?.Baggages?.filter {
                    it.PassengerType == type
                }?.forEach {
                    it.Options?.let { options ->
                        addAll(options)
                    }
                }
            }
        }

        private fun addDefaultOption() {
            add(Option())
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            return parent.reuseOrNew(convertView, R.layout.ellipsized_item) {
                it.setOptionText(position)
            }
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View? {
            return parent.reuseOrNew(convertView, R.layout.dropdown_item) {
                it.setOptionText(position)
            }
        }

        /**
         * Example: a non-default option with count 2 and a non-zero price shows the plural text,
         * two spaces, then the price with its sign, tinted in the hint colour at 80% size from the
         * price start. The plural switches to the extra-baggage form when baggage is already
         * included on all legs.
         */
        fun View.setOptionText(position: Int) {
            val item = getItem(position) ?: return
            val text = item.run {
                if (isDefault) {
                    mFbaText
                } else {
                    // count is passed twice: once to pick the plural form and once as the format
                    // argument.
                    val optionText = getQuantityString(if (mIsBaggageIncluded) R.plurals.count_extra_baggage else R.plurals.count_baggage, count, count)
                    val optionWithPrice = SpannableStringBuilder(optionText)
                    val priceStart = optionWithPrice.length
                    if (price.isNotZero) {
                        optionWithPrice.append("  ").append(price?.formatWithSignAlways())
                        optionWithPrice.color(getColor(R.color.hint_color), priceStart)
                                        .relativeSize(0.8f, priceStart)
                    }
                    optionWithPrice
                }
            }
            findViewById<TextView>(R.id.itemText).text = text
        }
    }

    /**
     * Implemented by whoever registers through addBaggageOptionListener; it is called on each
     * spinner selection.
     */
    interface BaggageOptionListener {
        fun onBaggageOptionSelected(baggageOption: Option)
    }

    companion object {
        /**
         * Created once when the companion object is first used; it serves as the start value for
         * document dates and as the issue date picker's upper bound.
         */
        private val TODAY = Iso8601Date()

        fun getPrefillAdult(context: Context, i: Int): Passenger? {
            return getPrefillPassenger(Prefill.adult(context, i))
        }

        fun getPrefillChild(context: Context, i: Int): Passenger? {
            return getPrefillPassenger(Prefill.child(context, i))
        }

        fun getPrefillInfant(context: Context, i: Int): Passenger? {
            return getPrefillPassenger(Prefill.infant(context, i))
        }

        /**
         * Returns null unless both names are stored. The birth date may be null, and gender is
         * mapped through getGender.
         */
        private fun getPrefillPassenger(prefill: Prefill): Passenger? {
            val passenger = Passenger()
            passenger.BirthDate = prefill.getDob().toIso8601DateTime()
            passenger.Gender = getGender(prefill.getGenderId())
            passenger.Surname = prefill.getLastName()
            passenger.Firstname = prefill.getFirstName()
            if (passenger.Surname.isNullOrEmpty() || passenger.Firstname.isNullOrEmpty()) {
                return null
            }
            return passenger
        }

        fun getGender(@IdRes radioButtonId: Int?): String? {
            // Only the male and female radio ids map to a code; null or any other id gives null.
            return when (radioButtonId) {
                R.id.male   -> "M"
                R.id.female -> "F"
                else        -> null
            }
        }
    }
}
