/*
 * Keys for country and currency, shared by the accessors and the change dispatch in AppSettings.
 */
@file:JvmName("AppSettingsKt")

package gr.elnovan.android.settings

const val PREF_USER_COUNTRY = "pref_user_country"
const val PREF_USER_CURRENCY = "pref_user_currency"
