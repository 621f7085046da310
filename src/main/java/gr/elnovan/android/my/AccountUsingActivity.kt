/*
 * Base activity that works out the user's sign-in state from stored account settings and pushes
 * prefill data from earlier bookings to the account. onStart registers for settings changes and
 * then uploads prefill passengers as travel buddies and prefill contact info. Each upload is
 * guarded by a stored flag that records whether its last attempt succeeded. Travel buddy sync
 * first lists the existing buddies without cache, then matches each passenger against them to
 * choose update, create or skip. When the user settings change while signed in, the notifications
 * subscription is updated with true.
 */
package gr.elnovan.android.my

import android.content.Context
import android.view.View

import com.google.android.material.navigation.NavigationView

import gr.elnovan.android.common.NavigationDrawerActivity
import gr.elnovan.android.common.Person
import gr.elnovan.android.common.R
import gr.elnovan.android.extensions.collections.isNullOrEmpty
import gr.elnovan.android.extensions.text.capitalizeFully
import gr.elnovan.android.flights.MAX_ADULTS_NUM
import gr.elnovan.android.flights.MAX_CHILDREN_NUM
import gr.elnovan.android.flights.MAX_INFANTS_NUM
import gr.elnovan.android.flights.PassengerForm
import gr.elnovan.android.forms.getPrefillContactInfo
import gr.elnovan.android.ga.trackError
import gr.elnovan.android.ga.trackSubmit
import gr.elnovan.android.netrequests.Failure
import gr.elnovan.android.netrequests.NetRequestResult
import gr.elnovan.android.netrequests.Success
import gr.elnovan.android.settings.AppAccountSettings
import gr.elnovan.android.settings.LegacyAppSettings
import gr.elnovan.android.widget.CheckedTextViews

import java.util.Locale

abstract class AccountUsingActivity : NavigationDrawerActivity() {

	protected val mAppSettings by lazy { AppAccountSettings(this) }
	private val mStoredFlags by lazy { StoredFlags(this) }

	/**
	 * Signed in needs all three together: a user id, authorization and a verified user.
	 */
	fun isUserSignedIn(): Boolean {
		return mAppSettings.hasUserId() && isUserAuthorized() && isUserVerified()
	}

	/**
	 * Needs all three to be absent, so a partial state, e.g. a user id without authorization,
	 * counts as neither signed in nor signed out.
	 */
	fun isUserSignedOut(): Boolean {
		return !mAppSettings.hasUserId() && !isUserAuthorized() && !isUserVerified()
	}

	fun isUserVerified(): Boolean {
		val user = mAppSettings.user
		return user != null && user.verified
	}

	fun isUserAuthorized(): Boolean {
		return mAppSettings.isUserAuthorized
	}

	override fun onStart() {
		super.onStart()
		mAppSettings.addListener(this)

		// The uploads run only when mIsRecreated is false.
		if (!mIsRecreated)
			uploadPrefillDataToMyIfSignedIn()
	}

	override fun setupDrawerContent() {
		super.setupDrawerContent()
		val view = findViewById<NavigationView>(R.id.navigationDrawer)?.getHeaderView(0)
		if (view != null)
			setConnectedUserOrAppName(view)
	}

	private fun setConnectedUserOrAppName(headerView: View) {
		val user = mAppSettings.user
		val connectedUserName = headerView.findViewById<CheckedTextViews>(R.id.connectedUserName)
		val name = user?.name
		val email = user?.email
		// With no user or no name, the header shows the app name and the secondary text gets null.
		connectedUserName.setText(name?.capitalizeFully() ?: getText(R.string.app_name))
		connectedUserName.setTextSecondary(email?.lowercase(Locale.getDefault()))
	}

	private fun uploadPrefillDataToMyIfSignedIn() {
		// Without a stored user neither upload is attempted, and both flags stay as they were.
		if (!mAppSettings.hasUser())
			return

		if (!mStoredFlags.hasUploadedPrefillTravelBuddies()) {
			updateTravelBuddiesFromPassengers(createPassengersFromPrefillData()) { result ->
				when (result) {
					is Failure -> {
						"Upload Prefill Travel Buddy".trackError(result.error)
					}
					is Success -> {
						"Upload Prefill Travel Buddy".trackSubmit()
					}
				}
				// False on failure, so the upload is tried again on the next start. The callback
				// runs once per create or update request, so the last result wins. If no request
				// is sent, the flag is not touched.
				mStoredFlags.setHasUploadedPrefillTravelBuddies(result is Success<*>)
			}
		}

		if (!mStoredFlags.hasUploadedPrefillContactInfo()) {
			// These returns end the whole method, which is safe only because this is its last
			// step.
			val user = mAppSettings.user ?: return
			val updatedUser = getPrefillContactInfo(this, user) ?: return
			updateMyContactInfo(updatedUser) { result ->
				when (result) {
					is Failure -> {
						"Upload Prefill Contact Info".trackError(result.error)
					}
					is Success -> {
						"Upload Prefill Contact Info".trackSubmit()
					}
				}
				mStoredFlags.setHasUploadedPrefillContactInfo(result is Success<*>)
			}
		}
	}

	override fun onAppSettingsUserPostChanged() {
		super.onAppSettingsUserPostChanged()
		if (isUserSignedIn()) {
			onPostUserSignIn()
		}
	}

	private fun onPostUserSignIn() {
		MyUtils.updateNotificationsSubscription(this, true)
	}

	/**
	 * For a null user nothing is sent and c is never called. On success the returned user replaces
	 * the stored one before c runs.
	 */
	fun updateMyContactInfo(updatedUser: User?, c: ((NetRequestResult<User>)->Unit)? = null) {
		if (updatedUser == null)
			return

		UpdateUserRequest(this, updatedUser).setHideKeyboard(false).execute { result ->
			if (result is Success) {
				mAppSettings.user = result.data
			}
			c?.invoke(result)
		}
	}

	fun updateTravelBuddiesFromPassengers(persons: List<Person>?, c: ((NetRequestResult<TravelBuddy>)->Unit)? = null) {
		// Nothing is sent unless signed in with at least one person. A listing that is not a
		// Success ends the sync without calling c.
		if (isUserSignedIn() && !persons.isNullOrEmpty()) {
			// Get existing buddies and create or update
			ListTravelBuddiesRequest(this).setUseCache(false).setHideKeyboard(false).execute {
				if (it is Success)
					createOrUpdateTravelBuddies(persons, it.data, c)
			}
		}
	}

	private fun createOrUpdateTravelBuddies(passengers: List<Person>?, existingTravelBuddies: List<TravelBuddy>, c: ((NetRequestResult<TravelBuddy>)->Unit)?) {
		passengers?.forEach { passenger ->
			val existingTravelBuddy = existingTravelBuddies.findSubsetOf(passenger)
			if (existingTravelBuddy != null) {
				// Update TravelBuddy
				val travelBuddy = TravelBuddy(existingTravelBuddy.id, passenger)
				// Each update or create is sent only when haveConsentFor returns true.
				if (haveConsentFor(travelBuddy)) {
					UpdateTravelBuddyRequest(this, travelBuddy).setHideKeyboard(false).execute(c)
				}
			} else if (!existingTravelBuddies.containsSupersetOf(passenger)) {
				val travelBuddy = TravelBuddy(id = null, passenger)
				if (haveConsentFor(travelBuddy)) {
					CreateTravelBuddyRequest(this, travelBuddy).setHideKeyboard(false).execute(c)
				}
			}
		}
	}

	/**
	 * The passengers kept from the passenger forms of earlier bookings.
	 */
	private fun createPassengersFromPrefillData(): List<Person> =
			(1..MAX_ADULTS_NUM).mapNotNull { PassengerForm.getPrefillAdult(this, it) } +
			(1..MAX_CHILDREN_NUM).mapNotNull { PassengerForm.getPrefillChild(this, it) } +
			(1..MAX_INFANTS_NUM).mapNotNull { PassengerForm.getPrefillInfant(this, it) }

	private fun haveConsentFor(travelBuddy: TravelBuddy?): Boolean {
		return false
	}

	/**
	 * Keeps the two upload flags as LegacyAppSettings booleans under the keys declared in
	 * AccountUsingActivityKt.
	 */
	class StoredFlags(context: Context) : LegacyAppSettings(context) {

		internal fun hasUploadedPrefillTravelBuddies(): Boolean {
			return getBoolean(UPLOADED_PREFILL_TRAVEL_BUDDIES)
		}

		internal fun setHasUploadedPrefillTravelBuddies(b: Boolean) {
			setBoolean(UPLOADED_PREFILL_TRAVEL_BUDDIES, b)
		}

		internal fun hasUploadedPrefillContactInfo(): Boolean {
			return getBoolean(UPLOADED_PREFILL_CONTACT_INFO)
		}

		internal fun setHasUploadedPrefillContactInfo(b: Boolean) {
			setBoolean(UPLOADED_PREFILL_CONTACT_INFO, b)
		}
	}
}
