/*
 * Lets the signed-in user view and edit their names, emails, phones and addresses, then send the
 * result to the server. Each email, phone and address is shown by its own child fragment inside a
 * container, tagged by its index, such as "phone0" or "phone1". Loading the stored user fills
 * these fragments. Every edit, add, hide or removal reruns one check that rebuilds a user from the
 * form and compares it with the stored user; that result enables the submit button and the reset
 * menu item. Submitting sends the rebuilt user, and on success the server's copy replaces the
 * stored user and the form is reloaded.
 */
package gr.elnovan.android.my

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.IdRes
import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment

import gr.elnovan.android.extensions.fragment.findChildFragmentByTag
import gr.elnovan.android.extensions.fragment.invalidateOptionsMenu
import gr.elnovan.android.extensions.fragment.isViewCreated
import gr.elnovan.android.extensions.fragment.post
import gr.elnovan.android.extensions.view.trimString
import gr.elnovan.android.extensions.view.onlyAllowLatin
import gr.elnovan.android.extensions.view.setVisibleIf
import gr.elnovan.android.ga.trackError
import gr.elnovan.android.ga.trackSubmit
import gr.elnovan.android.netrequests.Failure
import gr.elnovan.android.netrequests.Success
import gr.elnovan.android.widget.ClearableEditText

/**
 * Listens to its own name fields as a TextWatcher; any selection or check change reported to this
 * page reruns the same modified-user check as a text edit.
 */
class MyContactInfoPage : MyFragment(),
    MyContactInfoFragment.RemoveManager,
    TextWatcher,
    AdapterView.OnItemSelectedListener,
    CompoundButton.OnCheckedChangeListener {

    /**
     * Sets the base class's layout and tracking page before any lifecycle callback reads them.
     */
    init {
        layoutId = R.layout.my_contact_information
        gaPageUrl = "/my/contact information"
    }

    /**
     * Hide, remove and show requests from a child go through the refreshing variants, so the
     * submit state follows the change.
     */
    override fun hideChild(fragment: Fragment?) {
        hideChildAndRefresh(fragment)
    }

    override fun removeChild(fragment: Fragment?) {
        removeChildAndRefresh(fragment)
    }

    override fun showChild(fragment: Fragment?) {
        showChildAndRefresh(fragment)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, the reset and refresh actions from onCreateOptionsMenu would never be
        // added to the menu.
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only the first and last names are limited to Latin letters, each with its own message;
        // the middle name only gets the change listener.
        requireView().findViewById<ClearableEditText>(R.id.firstName).onlyAllowLatin(R.string.firstname_latinonly)
        requireView().findViewById<ClearableEditText>(R.id.lastName).onlyAllowLatin(R.string.lastname_latinonly)

        requireView().findViewById<ClearableEditText>(R.id.firstName).addTextChangedListener(this)
        requireView().findViewById<ClearableEditText>(R.id.middleName).addTextChangedListener(this)
        requireView().findViewById<ClearableEditText>(R.id.lastName).addTextChangedListener(this)
        // Both add links append an empty entry whose tag index equals the container's current
        // child count.
        requireView().findViewById<TextView>(R.id.addPhone).setOnClickListener { addPhone() }
        requireView().findViewById<TextView>(R.id.addAddress).setOnClickListener { addAddress() }
        requireView().findViewById<Button>(R.id.submitButton).setOnClickListener { updateUser() }
    }

    override fun onAfterResumeViewStateFullyRestored() {
        super.onAfterResumeViewStateFullyRestored()
        // A pending "updateUser" request is sent again. If this is not the first creation and no
        // refresh is pending, the form is rebuilt from the stored user with no network call.
        // Otherwise the user is fetched from the server.
        when {
            isRequestPending("updateUser") -> updateUser()
            !isFirstTimeCreated && !isRequestPending("refresh") -> loadUserInfo()
            else -> refreshUserInfo()
        }
    }

    override fun setTitle(actionBar: ActionBar?) {
        actionBar?.setTitle(R.string.contact_information)
    }

    /**
     * Does nothing to the fields when no user is stored, but still reruns the modified check so
     * the submit button and menu follow the form.
     */
    private fun loadUserInfo() {
        user?.let {
            setNames(it)
            setEmails(it)
            setPhones(it)
            setAddresses(it)
        }
        enableSubmitAndResetIfUserIsModified()
    }

    private fun setNames(user: User) {
        requireView().findViewById<ClearableEditText>(R.id.firstName).setText(user.first_name)
        requireView().findViewById<ClearableEditText>(R.id.middleName).setText(user.middle_name)
        requireView().findViewById<ClearableEditText>(R.id.lastName).setText(user.last_name)
    }

    private fun setEmails(user: User) {
        // A null list and an empty list both hide the email label and container. The method then
        // returns without removing any email fragments already present.
        val hasEmails = user.emails?.isNotEmpty() == true
        requireView().findViewById<TextView>(R.id.emailContainerLabel).setVisibleIf(hasEmails)
        requireView().findViewById<LinearLayout>(R.id.emailContainer).setVisibleIf(hasEmails)
        if (!hasEmails) {
            return
        }

        val emailsSize = user.emails?.size ?: 0
        // Reuses the fragment tagged with this index or creates one, then loads it with the email.
        // A hidden fragment is shown again only while the page is interacting with the user.
        for (i in 0 until emailsSize) {
            user.emails?.elementAt(i)?.run {
                val emailTag = getEmailTag(i)
                (findOrAddChild(R.id.emailContainer, emailTag) { MyContactInfoEmailFragment(this) }
                    ?.apply {
                        setEmail(this@run)
                        if (this@MyContactInfoPage.isInteractingWithUser() && isHidden) {
                            showChildAndRefresh(this)
                        }
                    })
            }
        }

        // Drop the email fragments left over beyond the user's current emails
        with(requireView().findViewById<LinearLayout>(R.id.emailContainer)) {
            // Example: with 2 emails and 4 children, the fragments tagged email2 and email3 are
            // removed, on the rule that children carry tags email0 up to the count minus 1.
            val emailsChildCount = childCount
            for (i in emailsSize until emailsChildCount) {
                removeChildAndRefresh(findChildFragmentByTag(getEmailTag(i)))
            }
        }
    }

    private fun getEmailTag(i: Int) = "email$i"

    private fun setPhones(user: User) {
        // Only a non-null empty list returns here, keeping any existing phone fragments. A null
        // list gives a size of 0, so the removal loop below drops every tagged phone fragment.
        if (user.phones?.isEmpty() == true) {
            return
        }

        val phonesSize = user.phones?.size ?: 0
        for (i in 0 until phonesSize) {
            user.phones?.elementAt(i).let {
                val phoneTag = getPhoneTag(i)
                // An existing fragment is updated in place. A missing one is added with the phone
                // already set, through the addChild override below.
                findChildFragmentByTag<MyContactInfoPhoneFragment>(phoneTag)
                    ?.apply {
                        setPhone(it)
                        if (this@MyContactInfoPage.isInteractingWithUser() && isHidden) {
                            showChildAndRefresh(this)
                        }
                    } ?: run {
                    addPhone(it, phoneTag)
                }
            }
        }

        // Drop the phone fragments left over beyond the user's current phones
        with(requireView().findViewById<LinearLayout>(R.id.phoneContainer)) {
            for (i in phonesSize until this.childCount) {
                removeChildAndRefresh(findChildFragmentByTag(getPhoneTag(i)))
            }
        }
    }

    /**
     * Example: with 3 phone children, the new entry gets the tag phone3. This relies on the
     * children being tagged phone0 to phone2.
     */
    private fun addPhone() {
        addPhone(
            null,
            getPhoneTag(requireView().findViewById<LinearLayout>(R.id.phoneContainer).childCount)
        )
    }

    private fun addPhone(phone: Phone?, tag: String) {
        addChild(R.id.phoneContainer, tag) {
            MyContactInfoPhoneFragment(phone)
        }
    }

    private fun getPhoneTag(i: Int) = "phone$i"

    /**
     * Follows the same steps as setPhones: update or add by index, then remove the extra tags,
     * with the same empty versus null behaviour.
     */
    private fun setAddresses(user: User) {
        if (user.addresses?.isEmpty() == true) {
            return
        }

        val addressesSize = user.addresses?.size ?: 0
        for (i in 0 until addressesSize) {
            user.addresses?.elementAt(i).let {
                val addressTag = getAddressTag(i)
                findChildFragmentByTag<MyContactInfoAddressFragment>(addressTag)
                    ?.apply {
                        setAddress(it)
                        if (this@MyContactInfoPage.isInteractingWithUser() && isHidden) {
                            showChildAndRefresh(this)
                        }
                    } ?: run {
                    addAddress(it, addressTag)
                }
            }
        }

        // Drop the address fragments left over beyond the user's current addresses
        with(requireView().findViewById<LinearLayout>(R.id.addressContainer)) {
            for (i in addressesSize until this.childCount) {
                removeChildAndRefresh(findChildFragmentByTag(getAddressTag(i)))
            }
        }
    }

    private fun getAddressTag(i: Int) = "address$i"

    private fun addAddress() {
        addAddress(
            null,
            getAddressTag(requireView().findViewById<LinearLayout>(R.id.addressContainer).childCount)
        )
    }

    private fun addAddress(address: Address?, tag: String) {
        addChild(R.id.addressContainer, tag) {
            MyContactInfoAddressFragment(address)
        }
    }

    /**
     * The progress dialog tag "refresh" is the key that onAfterResumeViewStateFullyRestored
     * checks. On success the fetched user replaces the stored one before the form is refilled from
     * it.
     */
    private fun refreshUserInfo() {
        showProgressDialog("refresh")
        getUser(userId) { result ->
            dismissProgressDialog("refresh")
            when (result) {
                is Failure -> onAnyRequestFailure(result.error)
                is Success -> {
                    user = result.data
                    loadUserInfo()
                }
            }
        }
    }

    /**
     * Adds the child as the base class does, then reruns the modified check, so adding an entry
     * can enable submit.
     */
    override fun <T : Fragment> addChild(
        @IdRes containerId: Int,
        tag: String?,
        createFragment: () -> T?
    ): T? {
        val child = super.addChild(containerId, tag, createFragment)
        enableSubmitAndResetIfUserIsModified()
        return child
    }

    fun removeChildAndRefresh(fragment: Fragment?) {
        super.removeChild(fragment)
        enableSubmitAndResetIfUserIsModified()
    }

    fun hideChildAndRefresh(fragment: Fragment?) {
        super.hideChild(fragment)
        enableSubmitAndResetIfUserIsModified()
    }

    fun showChildAndRefresh(fragment: Fragment?) {
        super.showChild(fragment)
        enableSubmitAndResetIfUserIsModified()
    }

    /**
     * A removal request from a child only hides it. The hidden fragment keeps its tag and is still
     * visited by the create*FromEditedValues loops.
     */
    override fun remove(f: MyContactInfoFragment) {
        hideChildAndRefresh(f)
    }

    /**
     * Returns quietly if the view is gone or no user is stored. Otherwise it compares a form-built
     * copy with the stored user using equals. The submit button is enabled only when they differ,
     * and the menu is invalidated so the reset item follows it.
     */
    private fun enableSubmitAndResetIfUserIsModified() =
        post {
            if (!isViewCreated()) {
                return@post
            }

            val user = user ?: return@post
            val userToCompare = createUserToCompare(user)
            val hasUserBeenModified = userToCompare != user
            requireView().findViewById<Button>(R.id.submitButton).isEnabled = hasUserBeenModified
            invalidateOptionsMenu()
        }

    /**
     * Builds the user that is sent, keeping every field the form does not edit from the original.
     * The names use trimString, unlike the null-for-blank rule used for comparison.
     */
    private fun createUserToUpdate(originalUser: User) =
        originalUser.copy(
            first_name = requireView().findViewById<ClearableEditText>(R.id.firstName).trimString,
            last_name = requireView().findViewById<ClearableEditText>(R.id.lastName).trimString,
            middle_name = requireView().findViewById<ClearableEditText>(R.id.middleName).trimString,
            emails = createEmailsFromEditedValues(),
            phones = createPhonesFromEditedValues(),
            addresses = createAddressesFromEditedValues()
        )

    // Blank names count as null so that an untouched form equals the stored user
    private fun createUserToCompare(originalUser: User) =
        originalUser.copy(
            first_name = requireView().findViewById<ClearableEditText>(R.id.firstName).getTextOrNullIfEmpty(),
            last_name = requireView().findViewById<ClearableEditText>(R.id.lastName).getTextOrNullIfEmpty(),
            middle_name = requireView().findViewById<ClearableEditText>(R.id.middleName).getTextOrNullIfEmpty(),
            emails = createEmailsFromEditedValues(),
            phones = createPhonesFromEditedValues(),
            addresses = createAddressesFromEditedValues()
        )

    /**
     * Trims surrounding whitespace first: "  " gives null, and " Ann " gives "Ann".
     */
    private fun TextView.getTextOrNullIfEmpty(): String? {
        val string = text.trim()
        return when {
            string.isEmpty() -> null
            else -> string.toString()
        }
    }

    /**
     * Walks the tags email0 to the child count minus 1 and skips tags with no fragment. Entries
     * whose edited email is null are dropped. The result is a set, so order does not matter and
     * duplicates merge.
     */
    private fun createEmailsFromEditedValues() =
        with(requireView().findViewById<LinearLayout>(R.id.emailContainer)) {
            mutableListOf<MyContactInfoEmailFragment>().also { list ->
                for (i in 0 until this.childCount) {
                    findChildFragmentByTag<MyContactInfoEmailFragment>(getEmailTag(i))
                        ?.apply { list.add(this) }
                }
            }.mapNotNull { it.editedEmail }
        }.toMutableSet()

    /**
     * Each phone fragment gives its edited phone. Phones flagged isToBeAddedAndToBeDeleted are
     * left out before building the set.
     */
    private fun createPhonesFromEditedValues() =
        with(requireView().findViewById<LinearLayout>(R.id.phoneContainer)) {
            mutableListOf<MyContactInfoPhoneFragment>().also { list ->
                for (i in 0 until this.childCount) {
                    findChildFragmentByTag<MyContactInfoPhoneFragment>(getPhoneTag(i))
                        ?.apply { list.add(this) }
                }
            }.map { it.editedPhone }
        }.filterNot { it.isToBeAddedAndToBeDeleted }.toMutableSet()

    /**
     * Builds the addresses by the same walk and filter as the phones.
     */
    private fun createAddressesFromEditedValues() =
        with(requireView().findViewById<LinearLayout>(R.id.addressContainer)) {
            mutableListOf<MyContactInfoAddressFragment>().also { list ->
                for (i in 0 until this.childCount) {
                    findChildFragmentByTag<MyContactInfoAddressFragment>(getAddressTag(i))
                        ?.apply { list.add(this) }
                }
            }.map { it.editedAddress }
        }.filterNot { it.isToBeAddedAndToBeDeleted }.toMutableSet()

    /**
     * Does nothing if no user is stored. The "updateUser" dialog tag is what lets a resumed page
     * send the request again.
     */
    private fun updateUser() {
        user?.let { user ->
            showProgressDialog("updateUser")
            val updatedUser = createUserToUpdate(user)

            UpdateUserRequest(activity, updatedUser).execute { result ->
                dismissProgressDialog("updateUser")
                when (result) {
                    is Failure -> {
                        val error = result.error
                        "Update User Info".trackError(error)
                        onAnyRequestFailure(error)
                    }
                    is Success -> {
                        // After a success the stored user is replaced before loadUserInfo, so the
                        // form is rebuilt from the server's data. The modified check then finds no
                        // difference and turns submit off.
                        val updatedUserFromServer = result.data
                        "Update User Info".trackSubmit()
                        this.user = updatedUserFromServer

                        loadUserInfo()

                        showSnackBar(R.string.successful_contact_information_update)
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.reset_action, menu)
        inflater?.inflate(R.menu.refresh_action, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // The reset item is shown and enabled exactly when the submit button is enabled.
        // enableSubmitAndResetIfUserIsModified keeps the two in step through
        // invalidateOptionsMenu.
        menu?.findItem(R.id.reset)
            ?.apply {
                val isEnabled = requireView().findViewById<Button>(R.id.submitButton).isEnabled
                isVisible = isEnabled
                this.isEnabled = isEnabled
            }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item?.itemId) {
        // Reset drops unsaved edits by refilling the form from the stored user. Refresh fetches
        // the user from the server again.
        R.id.reset -> {
            loadUserInfo()
            true
        }
        R.id.refresh -> {
            refreshUserInfo()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Only the completed text matters, so the other two TextWatcher callbacks are left empty.
     */
    override fun afterTextChanged(s: Editable) {
        enableSubmitAndResetIfUserIsModified()
    }

    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        enableSubmitAndResetIfUserIsModified()
    }

    override fun onNothingSelected(parent: AdapterView<*>) {
        enableSubmitAndResetIfUserIsModified()
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        enableSubmitAndResetIfUserIsModified()
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }
}
