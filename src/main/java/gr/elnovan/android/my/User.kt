/*
 * Holds a user record whose fields default to null or false, plus derived getters that pick one
 * email, phone or address from the sets. Each single-value getter reads the last element of its
 * set, so its result follows the set's iteration order. Counts fall back to 0 and phone lists to
 * null when a set is missing.
 */
package gr.elnovan.android.my

import gr.elnovan.android.datetime.Iso8601DateTimeZone

data class User (
    val id: String? = null,

    val type: String? = null,

    val first_name: String? = null,
    val last_name: String? = null,
    val middle_name: String? = null,

    val verified: Boolean = false,

    val reset_password_token: String? = null,
    val reset_password_token_created_at: Iso8601DateTimeZone? = null,

    val has_password: Boolean = false,

    val created_at: Iso8601DateTimeZone? = null,

    val affiliate_id: String? = null,
    val gender_code: String? = null,

    val localization_settings: LocalizationSettings? = null,

    val emails: MutableSet<Email>? = null,
    val emails_attributes: MutableSet<Email>? = null,

    val phones: MutableSet<Phone>? = null,
    val phones_attributes: MutableSet<Phone>? = null,

    val addresses: MutableSet<Address>? = null,
    val addresses_attributes: MutableSet<Address>? = null,

    val roles: MutableSet<UserRole>? = null,

    val account_creation_info: AccountCreationInfo? = null
) {
    val email: String? get() = emails?.lastOrNull()?.email

    /**
     * Needs both first and last name and leaves out middle_name; "Ann" with a null last name gives
     * null, not a partial name.
     */
    val name: String? get() = if (first_name != null && last_name != null) "$first_name $last_name" else null

    val phone: String? get() = phones?.lastOrNull()?.phone
    fun getPhoneList(): List<String>? = phones?.map { it.phone }
    /**
     * Matches by equality, so a null type selects phones whose phone_type_code is null.
     */
    fun getPhoneList(type: String?): List<String>? = phones?.filter { it.phone_type_code == type }?.map{ it.phone }

    val street: String? get() = activeAddress?.street
    val zipCode: String? get() = activeAddress?.zip_code
    val city: String? get() = activeAddress?.city
    val country: String? get() = activeAddress?.country_code

    /**
     * Shared by street, zipCode, city and country so all four read the same address.
     */
    private val activeAddress: Address?
        get() = addresses?.lastOrNull()

    fun getPhoneCount(): Int = phones?.size ?: 0
    fun getAddressCount(): Int = addresses?.size ?: 0
}
