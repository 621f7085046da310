/*
 * Key under which the older store kept the user's currency.
 */
@file:JvmName("LegacyAppSettingsKt")

package gr.elnovan.android.settings

internal const val USER_CURRENCY_LEGACY = "userPrefCurrency"
