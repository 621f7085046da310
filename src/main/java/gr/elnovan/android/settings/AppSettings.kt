/*
 * Typed string accessors for the user's country and currency in the store supplied by
 * AbstractAppSettings. onSharedPreferenceChanged maps a changed key to an event object whose
 * getHandledBy calls one listener method, and unknown keys go to the parent. The class is open so
 * that AppAccountSettings can check its own keys before this dispatch runs.
 */
package gr.elnovan.android.settings

import android.content.Context
import android.content.SharedPreferences

open class AppSettings(context: Context?) : AbstractAppSettings<AppSettings.OnAppSettingsChangedListener>(context) {

    var country: String?
        get() = getString(PREF_USER_COUNTRY)
        set(value) = setString(PREF_USER_COUNTRY, value)

    var currency: String?
        get() = getString(PREF_USER_CURRENCY)
        set(value) = setString(PREF_USER_CURRENCY, value)

    fun hasCountry() = hasNonEmpty(PREF_USER_COUNTRY)

    fun hasCurrency() = hasNonEmpty(PREF_USER_CURRENCY)

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        when (key) {
            PREF_USER_COUNTRY -> notifyListeners(CountryChangedEvent())
            PREF_USER_CURRENCY -> notifyListeners(CurrencyChangedEvent())
            else -> super.onSharedPreferenceChanged(sharedPreferences, key)
        }
    }

    private class CountryChangedEvent : ListenerEvent<OnAppSettingsChangedListener> {
        override fun getHandledBy(l: OnAppSettingsChangedListener) {
            l.onAppSettingsCountryChanged()
        }
    }

    private class CurrencyChangedEvent : ListenerEvent<OnAppSettingsChangedListener> {
        override fun getHandledBy(l: OnAppSettingsChangedListener) {
            l.onAppSettingsCurrencyChanged()
        }
    }


    /**
     * Each method matches one event class. The user-changed callback is raised only by
     * AppAccountSettings.
     */
    interface OnAppSettingsChangedListener {
        fun onAppSettingsUserPostChanged()
        fun onAppSettingsCountryChanged()
        fun onAppSettingsCurrencyChanged()
    }

}
