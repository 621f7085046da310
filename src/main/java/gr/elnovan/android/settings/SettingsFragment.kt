/*
 * Shows the app's settings screen and fills the country and currency lists from a remote
 * configuration, falling back to local defaults when a request fails. onCreatePreferences loads
 * the preference XML, binds the notification switch and then calls getConfiguration, which sets
 * first-run defaults and then calls setSupportedCountries and setSupportedCurrencies. Each of
 * these three schedules itself again through runOnConnected after a network failure, so a later
 * success replaces lists built from defaults. Summaries follow the settings listener callbacks,
 * and the notification switch is enabled on each resume only while the user is authorized.
 */
package gr.elnovan.android.settings

import android.content.Context
import android.os.Bundle

import androidx.appcompat.app.ActionBar
import androidx.preference.ListPreference
import androidx.preference.SwitchPreferenceCompat

import gr.elnovan.android.ListManager
import gr.elnovan.android.commondata.Country
import gr.elnovan.android.commondata.CountryManager
import gr.elnovan.android.commondata.sortedByName
import gr.elnovan.android.config.Configuration
import gr.elnovan.android.config.ConfigurationUtils
import gr.elnovan.android.config.SupportedCountry
import gr.elnovan.android.config.SupportedCurrency
import gr.elnovan.android.config.sortedByName
import gr.elnovan.android.extensions.context.runOnConnected
import gr.elnovan.android.extensions.exception.isNetworkError
import gr.elnovan.android.my.MyUtils
import gr.elnovan.android.netrequests.Failure
import gr.elnovan.android.netrequests.NetRequestResult
import gr.elnovan.android.netrequests.Success

class SettingsFragment : AbstractSettingsFragment(), AppSettings.OnAppSettingsChangedListener,
    NotificationSettings.OnNotificationSettingsChangedListener {

    /**
     * Resolved on first use, which must come after the preferences resource is added, since the
     * non-null assertion throws when the key is not found.
     */
    private val mCountry: ListPreference by lazy { findPreference("pref_user_country")!! }
    private val mCurrency: ListPreference by lazy { findPreference("pref_user_currency")!! }

    private val mCountryManager: CountryManager by lazy { CountryManager.getInstance(activity) }

    private val mAppSettings: AppAccountSettings by lazy { AppAccountSettings(context) }

    private val mNotificationSettings: NotificationSettings by lazy { NotificationSettings(context) }
    /**
     * Its key is replaced in setupNotificationSettings with the key the notification settings
     * store under.
     */
    private val mNotificationsEnabled: SwitchPreferenceCompat by lazy {
        findPreference(PREF_USER_NOTIFICATIONS_SETTINGS)!!
    }

    private val settingsActivity: SettingsActivity?
        get() = activity as SettingsActivity?

    private val mCountryUpdateListener = object : ListManager.OnUpdateListener<Country> {
        // Country names and ids come from the country manager, so the list is rebuilt whenever
        // that manager reports new data.
        override fun onUpdate(list: List<Country>) {
            setSupportedCountries()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Lets the country and currency summaries follow stored changes through the callbacks
        // below.
        mAppSettings.addListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Paired with the removal in onDestroy so the manager stops calling into a destroyed
        // fragment.
        mCountryManager.addOnUpdateListener(mCountryUpdateListener)
    }

    override fun onDestroy() {
        mCountryManager.removeOnUpdateListener(mCountryUpdateListener)
        super.onDestroy()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Must run first: the lazy preference lookups used by the next two calls need the loaded
        // screen.
        addPreferencesFromResource(R.xml.preferences)

        setupNotificationSettings()

        getConfiguration()
    }

    override fun onResume() {
        super.onResume()

        enableNotificationSettingsOnlyIfSignedIn()
    }

    internal fun getConfiguration() {
        ConfigurationUtils.getConfiguration(activity) { res ->
            // If connection was not successful, then retry later on
            if (res is Failure && res.error.isNetworkError()) {
                // Only schedules a retry; this pass still goes on below with the fallback
                // configuration.
                context.runOnConnected(this::getConfiguration)
            }

            // Any non-success result, network failure or not, uses the local fallback.
            val config = if (res is Success) res.data else ConfigurationUtils.getFallbackConfiguration(context)

            // Set defaults if first time
            if (mCountry.value == null) {
                // Only filled when nothing is stored yet, so a choice the user already made is
                // kept.
                mCountry.value = config.country
            }
            if (mCurrency.value == null) {
                mCurrency.value = config.defaultCurrency
            }

            setSupportedCountries()
            setSupportedCurrencies()
        }
    }

    internal fun setSupportedCountries() {
        ConfigurationUtils.getCountries(context) { res ->
            // Update summary
            setSummary(mCountry)

            // If connection was not successful, then retry later on
            if (res is Failure && res.error.isNetworkError()) {
                // As in getConfiguration, the retry runs later while this pass fills the list from
                // defaults.
                context.runOnConnected(this::setSupportedCountries)
            }

            // Fall back to the default countries if the request failed
            val supportedCountries =
                if (res is Success) {
                    res.data
                } else {
                    ConfigurationUtils.getDefaultCountries(context)
                }

            // Set entries and entry values
            if (res is Success || mCountry.entries == null) {
                // Extract id's and names
                val countries = supportedCountries
                    .mapNotNull { mCountryManager.getCountryByIso2(it.country) }
                    .filter { it.name != null && it.id != null }
                    .sortedByName()
                // Countries lacking a name or id are dropped first, so entries and values stay
                // aligned.
                val entries = countries
                    .mapNotNull { it.name }
                    .toTypedArray()
                // Both arrays come from the same filtered list, so each name's index matches its
                // id's index.
                val values = countries
                    .mapNotNull { it.id }
                    .toTypedArray()

                // A success always replaces the entries, while a failure fills them only when they
                // are still null. For example, a first failed call fills the defaults, and the
                // retry after reconnecting overwrites them with the server list.
                mCountry.entries = entries
                mCountry.entryValues = values
            }
        }
    }

    internal fun setSupportedCurrencies() {
        ConfigurationUtils.getCurrencies(activity) { res ->
            // Update summary
            setSummary(mCurrency)

            // If connection was not successful, then retry later on
            if (res is Failure && res.error.isNetworkError()) {
                // The retry is queued, but this pass still falls back to the default currencies
                // below.
                context.runOnConnected(this::setSupportedCurrencies)
            }

            // Fall back to the default currencies if the request failed
            val supportedCurrencies =
                if (res is Success) res.data
                else ConfigurationUtils.defaultCurrencies

            // Set entries and entry values
            if (res is Success || mCurrency.entries == null) {
                // only get eligible currencies
                val eligibleCurrencies = supportedCurrencies
                    .filter { it.eligibleForWebsiteSelection }
                    .sortedByName(context)

                // Extract id's and names
                val entries = eligibleCurrencies
                    .map { it.getName(context) }
                    .toTypedArray()
                val values = eligibleCurrencies
                    .map { it.currency }
                    .toTypedArray()

                // Same rule as for countries: default currencies never overwrite a list that is
                // already set.
                mCurrency.entries = entries
                mCurrency.entryValues = values
            }
        }
    }

    override fun onAppSettingsCountryChanged() {
        setSummary(mCountry)
    }

    override fun onAppSettingsCurrencyChanged() {
        setSummary(mCurrency)
    }

    override fun onAppSettingsUserPostChanged() {
        // Do nothing
    }

    override fun onNotificationSettingsChanged() {
        // Runs whenever a notification setting changes, including a toggle of the switch bound
        // above.
        MyUtils.updateNotificationsSubscription(context, false)
    }

    private fun setupNotificationSettings() {
        // Bind the switch to the stored notification setting
        mNotificationsEnabled.key = mNotificationSettings.notificationsEnabledKey
        // The key is assigned before the checked state is read, so the switch reads and writes the
        // same stored value.
        mNotificationsEnabled.isChecked = mNotificationSettings.areNotificationsEnabled()

        // Listen for notification setting changes
        mNotificationSettings.addListener(this)
    }

    private fun enableNotificationSettingsOnlyIfSignedIn() {
        // Checked on every resume, so signing in on another screen enables the switch when the
        // user comes back.
        if (mAppSettings.isUserAuthorized) {
            mNotificationsEnabled.isEnabled = true
            // An empty summary clears the sign-in hint set in the other branch.
            mNotificationsEnabled.summary = ""
        } else {
            mNotificationsEnabled.isEnabled = false
            mNotificationsEnabled.setSummary(R.string.signin_to_enable_feature)
        }
    }

    override fun setTitle(actionBar: ActionBar?) {
        actionBar?.setTitle(R.string.settings)
    }

    override fun isTopLevelPage(): Boolean {
        return true
    }
}

// Unique preference keys
private const val PREF_USER_NOTIFICATIONS_SETTINGS = "pref_user_notifications_settings"
