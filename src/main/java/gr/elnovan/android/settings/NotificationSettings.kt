/*
 * Stores a master notifications switch and one switch per notification type. Every key is suffixed
 * with the user id read from AppAccountSettings when the object is built.
 * notificationTypesDisabled checks each name in NOTIFICATION_TYPES against its per-user key, and
 * both kinds of switch default to true when unset. Changes under either key prefix are reported to
 * OnNotificationSettingsChangedListener.
 */
package gr.elnovan.android.settings

import android.content.Context
import android.content.SharedPreferences

class NotificationSettings(context: Context?) :
    AbstractAppSettings<NotificationSettings.OnNotificationSettingsChangedListener>(context) {

    /**
     * Read once, so the keys of this instance keep the user id that was current at construction.
     */
    private val mUserId: String? = AppAccountSettings(context).userId

    fun areNotificationsEnabled(): Boolean {
        return getBoolean(notificationsEnabledKey, true)
    }

    val notificationsEnabledKey: String
        get() = getKeyForUser(PREF_USER_NOTIFICATIONS_ENABLED)

    val notificationTypesDisabled: List<String>
        get() {
            val list = ArrayList<String>()
            NOTIFICATION_TYPES.forEach {
                if (!isNotificationTypeEnabled(it)) {
                    list.add(it)
                }
            }
            return list
        }

    fun setNotificationsEnabled(enabled: Boolean) {
        setBoolean(notificationsEnabledKey, enabled)
    }

    private fun isNotificationTypeEnabled(notificationType: String): Boolean {
        return isNotificationTypeEnabledForKey(getKeyForUser(NOTIFICATION_TYPE_PREFIX + notificationType))
    }

    fun isNotificationTypeEnabledForKey(key: String): Boolean {
        return getBoolean(key, NOTIFICATION_TYPE_DEFAULT_VALUE)
    }

    /**
     * Example: "pref_user_notifications_enabled" with user id 42 becomes
     * "pref_user_notifications_enabled_42".
     */
    fun getKeyForUser(key: String): String {
        return "${key}_$mUserId"
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        when {
            // Matches by prefix because stored keys carry the user suffix, so a change under any
            // user's key raises the event.
            key.startsWith(PREF_USER_NOTIFICATIONS_ENABLED) || key.startsWith(NOTIFICATION_TYPE_PREFIX) -> {
                notifyListeners(NotificationSettingsChangedEvent())
            }
            else -> super.onSharedPreferenceChanged(sharedPreferences, key)
        }
    }


    private inner class NotificationSettingsChangedEvent :
        ListenerEvent<OnNotificationSettingsChangedListener> {
        override fun getHandledBy(l: OnNotificationSettingsChangedListener) {
            l.onNotificationSettingsChanged()
        }
    }


    interface OnNotificationSettingsChangedListener {
        fun onNotificationSettingsChanged()
    }

}
