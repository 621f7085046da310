/*
 * Keeps the signed-in user's id, authorization token and JSON-serialized User in the store used by
 * AppSettings. A change to any of those three keys becomes one user-changed event for
 * OnAppSettingsChangedListener. All other keys fall through to the parent's country and currency
 * handling.
 */
package gr.elnovan.android.settings

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.reflect.TypeToken
import gr.elnovan.android.json.gson
import gr.elnovan.android.json.toJson
import gr.elnovan.android.my.User

class AppAccountSettings(context: Context?) : AppSettings(context) {

    var user: User?
        get() = getString(USER)?.let { gson.fromJson<User>(it, object : TypeToken<User>() {}.type) }
        set(value) = if (value == null) removeUser() else setString(USER, value.toJson())

    /**
     * True whenever the token key exists, whatever its value.
     */
    val isUserAuthorized: Boolean
        get() = has(AUTHORIZATION_TOKEN)

    var userAuthorizationToken: String?
        get() = getString(AUTHORIZATION_TOKEN)
        set(value) = setString(AUTHORIZATION_TOKEN, value)

    var userId: String?
        get() = getString(USER_ID)
        set(value) = setString(USER_ID, value)

    fun hasUserId() = has(USER_ID)

    fun removeUserId() = remove(USER_ID)

    fun hasUser() = has(USER)

    fun removeUser() = remove(USER)

    fun removeUserAuthorizationToken() = remove(AUTHORIZATION_TOKEN)

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        when (key) {
            USER_ID, USER, AUTHORIZATION_TOKEN -> notifyListeners(UserPostChangedEvent())
            else -> super.onSharedPreferenceChanged(sharedPreferences, key)
        }
    }

    private class UserPostChangedEvent : ListenerEvent<AppSettings.OnAppSettingsChangedListener> {
        override fun getHandledBy(l: AppSettings.OnAppSettingsChangedListener) {
            l.onAppSettingsUserPostChanged()
        }
    }

}
