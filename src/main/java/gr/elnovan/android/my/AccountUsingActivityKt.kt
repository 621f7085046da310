/*
 * Preference keys under which StoredFlags records whether each prefill upload last succeeded.
 */
@file:JvmName("AccountUsingActivityKt")

package gr.elnovan.android.my

internal const val UPLOADED_PREFILL_TRAVEL_BUDDIES = "uploadedPrefillTravelBuddies"

internal const val UPLOADED_PREFILL_CONTACT_INFO = "uploadedPrefillContactInfo"
