/*
 * Keys and defaults for NotificationSettings. A type's key is NOTIFICATION_TYPE_PREFIX plus the
 * type name, followed by the user suffix.
 */
@file:JvmName("NotificationSettingsKt")

package gr.elnovan.android.settings

internal val NOTIFICATION_TYPES = listOf("allFlightTicketsIssued")

internal const val PREF_USER_NOTIFICATIONS_ENABLED = "pref_user_notifications_enabled"

internal const val NOTIFICATION_TYPE_PREFIX = "pref_user_notification_type_"
internal const val NOTIFICATION_TYPE_DEFAULT_VALUE = true
