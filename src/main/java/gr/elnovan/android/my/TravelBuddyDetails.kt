/*
 * Shows the form for creating, editing or deleting one travel buddy. The persisted travelBuddy
 * decides the mode: null means create, otherwise the submit button updates it. loadTravelBuddy
 * copies the buddy into the views, and createTravelBuddyFromEditedValues reads the views back into
 * a new TravelBuddy. Every text or radio change compares that result with the stored buddy to
 * enable submit and the reset menu item. Successful network calls replace the stored buddy through
 * setNewTravelBuddy, which reloads the form and marks the buddy list out of date. Pending requests
 * are resumed after the view state is restored.
 */
package gr.elnovan.android.my

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView

import androidx.annotation.IdRes
import androidx.appcompat.app.ActionBar

import gr.elnovan.android.PersistentValue
import gr.elnovan.android.datetime.Iso8601Date
import gr.elnovan.android.datetime.toIso8601Date
import gr.elnovan.android.dialogs.AlertDialogFragment
import gr.elnovan.android.dialogs.DatePickerFragment
import gr.elnovan.android.extensions.fragment.invalidateOptionsMenu
import gr.elnovan.android.extensions.fragment.restorePersisted
import gr.elnovan.android.extensions.fragment.storePersisted
import gr.elnovan.android.extensions.text.toStringOrEmpty
import gr.elnovan.android.extensions.text.toStringOrNullIfEmpty
import gr.elnovan.android.extensions.view.isFilled
import gr.elnovan.android.extensions.view.isSelected
import gr.elnovan.android.extensions.view.onlyAllowASCII
import gr.elnovan.android.extensions.view.onlyAllowLatin
import gr.elnovan.android.ga.trackError
import gr.elnovan.android.ga.trackSubmit
import gr.elnovan.android.netrequests.Failure
import gr.elnovan.android.netrequests.NetRequestResult
import gr.elnovan.android.netrequests.Success
import gr.elnovan.android.widget.ClearableEditText

private const val TRAVEL_BUDDY = "travelBuddy"
private const val EDITED_DOB = "editedDob"
private const val DOB_PICKER = "dobPicker"

class TravelBuddyDetails() : MyFragment(),
        DatePickerFragment.OnDatePickedListener,
        RadioGroup.OnCheckedChangeListener,
        TextWatcher {

    /**
     * Kept across recreation through restorePersisted and storePersisted, starting as null when
     * nothing was stored.
     */
    private var travelBuddy: TravelBuddy? by PersistentValue("travelBuddy",
            { null },
            this::restorePersisted,
            this::storePersisted)

    /**
     * The date picked in this session, saved to the Bundle under "editedDob". When it is null, the
     * stored buddy's date of birth is used instead.
     */
    var mEditedDob: Iso8601Date? = null
        private set

    /**
     * Pass null to open an empty form for creating a new buddy.
     */
    constructor(travelBuddy: TravelBuddy?) : this() {
        this.travelBuddy = travelBuddy
    }

    init {
        layoutId = R.layout.my_travel_buddy_details
    }

    /**
     * Maps the checked radio button to the same strings as GENDER_CODE_MALE and
     * GENDER_CODE_FEMALE, or to null when neither is checked.
     */
    private val genderCode: String?
        get() = when (requireView().findViewById<RadioGroup>(R.id.travelBuddyGender).checkedRadioButtonId) {
            R.id.male -> "Male"
            R.id.female -> "Female"
            else -> null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        travelBuddy?.let { mEditedDob = it.dob.toIso8601Date() }
    }

    override fun setTitle(actionBar: ActionBar?) {
        actionBar?.setTitle(R.string.my_travel_buddies)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Filling the form before the listeners below are attached keeps this first load from
        // running the modified check.
        loadTravelBuddy()

        //Enable submit button/reset menu item if anything is modified
        requireView().findViewById<RadioGroup>(R.id.travelBuddyGender).setOnCheckedChangeListener(this)
        requireView().findViewById<ClearableEditText>(R.id.lastName).addTextChangedListener(this)
        requireView().findViewById<ClearableEditText>(R.id.firstName).addTextChangedListener(this)
        requireView().findViewById<ClearableEditText>(R.id.email).addTextChangedListener(this)
        requireView().findViewById<TextView>(R.id.dateOfBirth).addTextChangedListener(this)

        requireView().findViewById<ClearableEditText>(R.id.lastName)
                .onlyAllowLatin(R.string.lastname_latinonly)
        requireView().findViewById<ClearableEditText>(R.id.firstName)
                .onlyAllowLatin(R.string.firstname_latinonly)
        requireView().findViewById<ClearableEditText>(R.id.email)
                .onlyAllowASCII()

        //Handler for pick date of birth button
        requireView().findViewById<TextView>(R.id.dateOfBirth).setOnClickListener{
            // The tag must equal the one onDatePicked matches, otherwise the picked date is
            // dropped. The picker starts from the stored date of birth, not the edited one.
            DatePickerFragment(travelBuddy?.dob, null, Iso8601Date()).show(childFragmentManager, "dobPicker")
        }

        //Restore edited value via Bundle or set to null
        mEditedDob = savedInstanceState?.getString("editedDob")?.let { Iso8601Date(it) }

        //Handler for submit button
        requireView().findViewById<Button>(R.id.submitButton).setOnClickListener {
            if (! validateInput()) return@setOnClickListener

            // An existing buddy is updated with its id. Otherwise a new one is created.
            if (travelBuddy != null) {
                updateTravelBuddy()
            } else {
                createTravelBuddy()
            }
        }
    }

    override fun onAfterResumeViewStateFullyRestored() {
        super.onAfterResumeViewStateFullyRestored()
        //Continue pending requests if any
        when {
            // At most one request is resumed, checked in the order create, update, delete.
            isRequestPending("createTravelBuddy") -> createTravelBuddy()
            isRequestPending("updateTravelBuddy") -> updateTravelBuddy()
            isRequestPending("deleteTravelBuddy") -> deleteTravelBuddy()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater!!.inflate(R.menu.reset_action, menu)
        inflater.inflate(R.menu.delete_action, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Re-run through invalidateOptionsMenu whenever enableSubmitAndResetIfModified recomputes
        // the submit button state.
        menu!!.findItem(R.id.reset)?.let {
            //Show reset menu option only if submit button is enabled, i.e. we have unsaved changes
            val enabled = requireView().findViewById<Button>(R.id.submitButton).isEnabled
            it.isVisible = enabled
            it.isEnabled = enabled
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item!!.itemId) {
            R.id.reset -> {
                loadTravelBuddy()
                true
            }
            R.id.delete -> {
                // With no saved buddy there is nothing to delete, so the form is simply left.
                travelBuddy?.let { showConfirmDeleteTravelBuddyDialog(it) } ?: navigateToBackPage()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Nothing is written when no date was picked, and onViewCreated then restores null.
        mEditedDob?.let { outState.putString("editedDob", it.toString()) }
    }

    /**
     * Copies travelBuddy into every field. When it is null, the radio selection is cleared with
     * check(-1) and the text fields get null text. Reset also calls this to discard edits.
     */
    private fun loadTravelBuddy() {
        //Set gender radio button
        when {
            travelBuddy?.isMale == true ->
                requireView().findViewById<RadioGroup>(R.id.travelBuddyGender)
                        .check(R.id.male)
            travelBuddy?.isFemale == true ->
                requireView().findViewById<RadioGroup>(R.id.travelBuddyGender)
                        .check(R.id.female)
            else ->
                requireView().findViewById<RadioGroup>(R.id.travelBuddyGender)
                        .check(-1)
        }

        // Dropping any picked date here makes the form and createTravelBuddyFromEditedValues agree
        // with the stored buddy again.
        mEditedDob = travelBuddy?.dob.toIso8601Date()
        requireView().findViewById<ClearableEditText>(R.id.lastName).setText(travelBuddy?.lastName)
        requireView().findViewById<ClearableEditText>(R.id.firstName).setText(travelBuddy?.firstName)
        requireView().findViewById<ClearableEditText>(R.id.email).setText(travelBuddy?.email_address)
        requireView().findViewById<TextView>(R.id.dateOfBirth).setText(travelBuddy?.dob?.formatDMY())
    }

    private fun validateInput(): Boolean {
        // Short-circuits in order: gender, then last name, then first name. Email and date of
        // birth are not checked.
        return requireView().findViewById<RadioGroup>(R.id.travelBuddyGender).isSelected(listOf(R.id.male, R.id.female), R.string.select_gender_travel_buddy) &&
            requireView().findViewById<ClearableEditText>(R.id.lastName).isFilled(R.string.input_lastname_travel_buddy) &&
            requireView().findViewById<ClearableEditText>(R.id.firstName).isFilled(R.string.input_firstname_travel_buddy)
    }

    private fun createTravelBuddy() {
        showProgressDialog("createTravelBuddy")

        // The progress dialog is dismissed before the result is handled, on both success and
        // failure.
        createTravelBuddy(createTravelBuddyFromEditedValues()) { result ->
            dismissProgressDialog("createTravelBuddy")
            when (result) {
            //if success, populate form with the resulting travel buddy and show snackbar
                is Success -> {
                    setNewTravelBuddy(result.data)
                    showSnackBar(R.string.successful_travel_buddy_create)
                }
                is Failure -> showSnackBarAlert(R.string.fail_travel_buddy_create)
            }
        }
    }

    /**
     * Reports the result to analytics before handing it to the caller's callback.
     */
    private fun createTravelBuddy(newTravelBuddy: TravelBuddy, callback: (NetRequestResult<TravelBuddy>) -> Unit) {
        val createTravelBuddyRequest = CreateTravelBuddyRequest(activity, newTravelBuddy)
        createTravelBuddyRequest.execute { result ->
            when (result) {
                is Failure -> createTravelBuddyRequest.trackError(result.error)
                is Success -> "Create Travel Buddy".trackSubmit()
            }
            callback(result)
        }
    }

    private fun updateTravelBuddy() {
        showProgressDialog("updateTravelBuddy")

        val updateTravelBuddyRequest = UpdateTravelBuddyRequest(activity, createTravelBuddyFromEditedValues())
        updateTravelBuddyRequest.execute { result ->
            dismissProgressDialog("updateTravelBuddy")
            when (result) {
            //if success, populate form with the resulting travel buddy and show snackbar
                is Success -> {
                    setNewTravelBuddy(result.data)
                    showSnackBar(R.string.successful_travel_buddy_update)
                }
                is Failure -> {
                    updateTravelBuddyRequest.trackError(result.error)
                    // Unlike create, the error tracking and the alert both happen in this one
                    // callback.
                    showSnackBarAlert(R.string.fail_travel_buddy_update)
                }
            }
        }
    }

    /**
     * Empty names become null, while an empty email stays an empty string. Because TravelBuddy is
     * a data class, this value is compared field by field with travelBuddy to detect edits.
     */
    private fun createTravelBuddyFromEditedValues() =
            TravelBuddy(
                    id = travelBuddy?.id,
                    last_name = requireView().findViewById<ClearableEditText>(R.id.lastName).text.toStringOrNullIfEmpty(),
                    first_name = requireView().findViewById<ClearableEditText>(R.id.firstName).text.toStringOrNullIfEmpty(),
                    date_of_birth = mEditedDob ?: travelBuddy?.dob.toIso8601Date(),
                    email_address = requireView().findViewById<ClearableEditText>(R.id.email).text.toStringOrEmpty(),
                    gender_code = genderCode)

    override fun onClick(dialog: AlertDialogFragment, which: Int) {
        // Clicks that arrive after the state is saved, or with no activity, are ignored.
        if (isStateSavedOrNoActivity()) return

        // Only the delete confirmation is handled here. Other dialogs go to the superclass.
        if (dialog.tag == "confirmDeleteListItemDialog") {
            dialog.dismiss()
            if (which == DialogInterface.BUTTON_POSITIVE) {
                deleteTravelBuddy()
            }
        }
        else super.onClick(dialog, which)
    }

    private fun deleteTravelBuddy() {
        // Only success has an effect, clearing the buddy and leaving the page. A failure leaves
        // the form as it is.
        deleteTravelBuddy(travelBuddy) { result ->
            when(result) {
                is Success -> {
                    setNewTravelBuddy(null)
                    navigateToBackPage()
                }
                else -> {}
            }
        }
    }

    /**
     * Passing null, as after a delete, empties the form.
     */
    private fun setNewTravelBuddy(travelBuddy: TravelBuddy?) {
        //Update current travelBuddy and populate form with it

        this.travelBuddy = travelBuddy
        loadTravelBuddy()
        //Let the travel buddies list know that it can get updated values
        setTravelBuddiesOutOfDate(true)
    }

    override fun onDatePicked(tag: String?, year: Int, month: Int, day: Int) {
        when (tag) {
            "dobPicker" -> {
                val dob = Iso8601Date(year, month, day)
                mEditedDob = dob.toIso8601Date()
                requireView().findViewById<TextView>(R.id.dateOfBirth).text = dob.formatDMY()
            }
        }
    }

    private fun enableSubmitAndResetIfModified() {
        // Example: a saved buddy with first name "Ann" edited to "Anna" gives a different data
        // class value, so submit becomes enabled. With no saved buddy, submit is always enabled.
        val enabled = travelBuddy == null || createTravelBuddyFromEditedValues() != travelBuddy
        with(requireView().findViewById<Button>(R.id.submitButton)) {
            this.isEnabled = enabled
        }
        //Show/enable reset menu item if submit button is enabled, i.e. we have unsaved changes
        invalidateOptionsMenu()
    }

    override fun onCheckedChanged(group: RadioGroup, @IdRes checkedId: Int) {
        // A gender change re-runs the modified check.
        enableSubmitAndResetIfModified()
    }

    override fun afterTextChanged(s: Editable) {
        // Fires for the name, email and date-of-birth views, including the text set by
        // loadTravelBuddy once the listeners are attached.
        enableSubmitAndResetIfModified()
    }

    /**
     * Required by TextWatcher. Only afterTextChanged is used.
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }
}
