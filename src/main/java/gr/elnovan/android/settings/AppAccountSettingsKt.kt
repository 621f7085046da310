/*
 * Preference keys for the user id, the serialized user and the authorization token, matched in
 * AppAccountSettings.onSharedPreferenceChanged.
 */
@file:JvmName("AppAccountSettingsKt")

package gr.elnovan.android.settings

internal const val USER_ID = "userId"
internal const val USER = "user"
internal const val AUTHORIZATION_TOKEN = "authorizationToken"
