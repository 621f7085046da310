/*
 * Shows SettingsFragment in page_container on first creation, then replaces it with subscreens and
 * puts each on the back stack. Back and Up go first to the visible AppPage. If the page does not
 * handle them, the activity falls back to the default handling or finishes. Preferences that name
 * a fragment class open it through onPreferenceStartFragment.
 */
package gr.elnovan.android.settings

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import gr.elnovan.android.common.AppPage

/**
 * Hosts the settings screens: SettingsFragment first, then its subscreens.
 */
class SettingsActivity : AppCompatActivity(), PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /**
     * Null when the container is empty or its fragment is not an AppPage.
     */
    private val currentScreen: AppPage?
        get() = supportFragmentManager.findFragmentById(R.id.page_container) as? AppPage

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pd_activity)
        // After recreation the fragment manager restores the screen, so adding it again would
        // create a second copy.
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction()
                    .replace(R.id.page_container, SettingsFragment())
                    .commit()
    }

    fun navigateToSubscreen(page: AppPage) {
        // A commit after the state is saved would throw, so the request is dropped.
        if (supportFragmentManager.isStateSaved)
            return
        supportFragmentManager.beginTransaction()
                .replace(R.id.page_container, page.fragment)
                .addToBackStack(null)
                .commit()
    }

    /**
     * A preference that names a screen (the notification types) opens it as a subscreen.
     */
    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
        // The !! throws if the preference names no fragment class, and the cast throws if that
        // fragment is not an AppPage.
        navigateToSubscreen(supportFragmentManager.fragmentFactory.instantiate(classLoader, pref.fragment!!) as AppPage)
        return true
    }

    fun navigateToBackScreen() {
        if (supportFragmentManager.isStateSaved)
            return
        // With no subscreen on the stack, going back from the first screen closes the activity.
        if (supportFragmentManager.backStackEntryCount > 0)
            supportFragmentManager.popBackStack()
        else
            finish()
    }

    override fun onBackPressed() {
        // The default Back handling runs only when there is no AppPage or the page returns false.
        if (currentScreen?.onBackPressed() != true)
            super.onBackPressed()
    }

    /**
     * Up from the first screen leaves the settings.
     */
    override fun onSupportNavigateUp(): Boolean {
        // The activity finishes only when neither the page nor the superclass handles Up. Up is
        // always reported as handled.
        if (currentScreen?.onNavigationUp() != true && !super.onSupportNavigateUp())
            finish()
        return true
    }
}
