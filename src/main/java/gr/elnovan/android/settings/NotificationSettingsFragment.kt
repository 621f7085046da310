/*
 * Notification settings screen. It loads the preference XML, rewrites each key to its per-user
 * form with the stored state, and adds a master switch to the options menu. Between onAttach and
 * onDetach it listens to NotificationSettings, and each store change under a notification key
 * triggers a subscription update through MyUtils. If the user is not authorized when the screen
 * starts, it navigates back. Toggling the master switch stores the new value and enables or
 * disables every preference on the screen.
 */
package gr.elnovan.android.settings

import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.widget.CompoundButton
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.SwitchCompat
import androidx.preference.SwitchPreferenceCompat
import gr.elnovan.android.my.MyUtils

class NotificationSettingsFragment : AbstractSettingsFragment(), CompoundButton.OnCheckedChangeListener,
    NotificationSettings.OnNotificationSettingsChangedListener {

    /**
     * Lazy, so the context is first read in onAttach, where it is already set.
     */
    private val mSettings: NotificationSettings by lazy { NotificationSettings(context) }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mSettings.addListener(this)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.preferences_notifications)
        setPreferenceKeysPerUser()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
    }

    override fun onStart() {
        super.onStart()

        // Checked on every start, so the screen is also left when authorization is lost while it
        // is in the background.
        if (!AppAccountSettings(context).isUserAuthorized) {
            navigateToBackScreen()
        }
    }

    override fun onDetach() {
        super.onDetach()

        mSettings.removeListener(this)
    }

    override fun setTitle(actionBar: ActionBar?) {
        actionBar?.setTitle(R.string.notifications)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater!!.inflate(R.menu.notifications_general_switch, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // The listener is attached before the stored state is applied. If that state differs from
        // the switch, onCheckedChanged runs and re-applies the same value and enabled states.
        val switch = menu!!.findItem(R.id.notifications_general_switch).actionView as SwitchCompat
        switch.setOnCheckedChangeListener(this)
        switch.isChecked = mSettings.areNotificationsEnabled()
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (buttonView.id) {
            R.id.notifications_general_switch -> {
                mSettings.setNotificationsEnabled(isChecked)
                // Only greys out the type switches; their stored values stay unchanged.
                setAllNotificationTypesEnabled(isChecked)
            }
        }
    }

    private fun setAllNotificationTypesEnabled(enabled: Boolean) {
        setPreferencesEnabled(preferenceScreen, enabled)
    }

    override fun onNotificationSettingsChanged() {
        MyUtils.updateNotificationsSubscription(context, false)
    }

    // The keys in the preferences xml are the same for every user, so each key gets the current
    // user id appended and the switch state is loaded from that per-user key.
    private fun setPreferenceKeysPerUser() {
        for (i in 0 until preferenceScreen.preferenceCount) {
            val pref = preferenceScreen.getPreference(i)

            val key = pref.key
            val keyForUser = mSettings.getKeyForUser(key)

            // Set before the state is loaded, so later toggles persist under the per-user key.
            pref.key = keyForUser

            // The cast throws if any top-level preference on the screen is not a
            // SwitchPreferenceCompat.
            val switchPreference = pref as SwitchPreferenceCompat
            switchPreference.isChecked = mSettings.isNotificationTypeEnabledForKey(keyForUser)
        }
    }

}
