/*
 * Base for settings screens hosted by SettingsActivity. On start it lets the page set the action
 * bar title and shows the up arrow. Up navigation returns false for top-level pages; otherwise it
 * asks the activity to go back and reports the event as handled. The navigation helpers forward to
 * the activity, and they do nothing when the fragment is detached or hosted by another activity.
 */
package gr.elnovan.android.settings

import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import gr.elnovan.android.common.AppPage

abstract class AbstractSettingsFragment : PreferenceFragmentCompat(), AppPage {

    override fun isTopLevelPage(): Boolean {
        return false
    }

    override val fragment: Fragment
        get() = this

    private val supportActionBar: ActionBar?
        get() = settingsActivity?.supportActionBar

    private val settingsActivity: SettingsActivity?
        get() = activity as? SettingsActivity

    override fun onStart() {
        super.onStart()

        supportActionBar?.let {
            setTitle(it)
            it.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onBackPressed(): Boolean {
        return false
    }

    override fun onNavigationUp(): Boolean {
        return if (isTopLevelPage()) {
            false
        } else {
            navigateToBackScreen()
            true
        }
    }

    fun navigateToSubscreen(page: AppPage) {
        settingsActivity?.navigateToSubscreen(page)
    }

    protected fun navigateToBackScreen() {
        settingsActivity?.navigateToBackScreen()
    }

    protected fun setSummary(preference: ListPreference) {
        // Shows the label of the selected entry, and falls back to the raw stored value when no
        // entry matches it.
        preference.summary = preference.entry ?: preference.value
    }

    /**
     * Recurses into nested groups, so every descendant gets the same enabled state, not just the
     * direct children.
     */
    protected fun setPreferencesEnabled(preferenceGroup: PreferenceGroup, enabled: Boolean) {
        (0 until preferenceGroup.preferenceCount).forEach {
            with(preferenceGroup.getPreference(it)) {
                isEnabled = enabled
                if (this is PreferenceGroup) {
                    setPreferencesEnabled(this, enabled)
                }
            }
        }
    }
}
