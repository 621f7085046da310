package gr.elnovan.android.forms

import android.content.Context

import gr.elnovan.android.common.R
import gr.elnovan.android.my.Address
import gr.elnovan.android.my.Phone
import gr.elnovan.android.my.User

private const val ENABLE_COUNTRY_STATE = "enableCountryState"

private const val PREFILL_COUNTRY = "country"
private const val PREFILL_STATE = "state"
private const val PREFILL_EMAIL = "email"
private const val PREFILL_FIRST_NAME = "firstName"
private const val PREFILL_LAST_NAME = "lastName"
private const val PREFILL_MOBILE = "mobile"
private const val PREFILL_ADDRESS = "address"
private const val PREFILL_CITY = "city"
private const val PREFILL_ZIP_CODE = "zipCode"

fun getPrefillContactInfo(context: Context, user: User): User? {
    val prefill = ContactInfoForm.Prefill(context)

    // Prefill applies only when its email matches the user's email, ignoring case; otherwise null
    // is returned and nothing is merged.
    return if (!user.email.equals(prefill.email, true))
        null
    else {
        // Returns a copy of the user, keeping the existing names and only filling first and last
        // name when they are null or empty.
        user.run {
            copy(
                first_name = if (first_name.isNullOrEmpty()) prefill.firstName else first_name,
                last_name = if (last_name.isNullOrEmpty()) prefill.lastName else last_name,

                phones = phones.orEmpty().toMutableSet().apply {
                    // The prefill mobile is added to a set, so a phone equal to one already held
                    // is not duplicated.
                    val mobile = prefill.mobile
                    if (mobile != null) {
                        add(
                            Phone(
                                phone = mobile,
                                type = context.resources.getStringArray(R.array.phoneTypeMobile)[1]
                            )
                        )
                    }
                },

                addresses = addresses.orEmpty().toMutableSet().apply {
                    val address = prefill.address
                    val city = prefill.city
                    val zipCode = prefill.zipCode
                    // An address is added only when address, city and zip code are all present;
                    // the country may still be null.
                    if (address != null && city != null && zipCode != null) {
                        add(
                            Address(
                                address = address,
                                city = city,
                                zip_code = zipCode,
                                type =
                                context.resources.getStringArray(R.array.addressTypeHome)[1],
                                country = prefill.countryCode
                            )
                        )
                    }
                }
            )
        }
    }
}
