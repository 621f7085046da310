/*
 * Holds a customer's contact details; the form constructor uses the form's mobile number for both
 * phone fields and leaves the street fields and mailing-list flag at their defaults.
 */
package gr.elnovan.android.flights

import gr.elnovan.android.forms.ContactInfoForm

data class ContactInfo(
    private val PhoneNumber: String? = null,
    private val MobilePhoneNumber: String? = null,
    val Email: String? = null,
    val Street: String? = null,
    val StreetNumber: String? = null,
    val Address: String? = null,
    private val ZipCode: String? = null,
    val City: String? = null,
    val Country: String? = null,
    val SubscribeMailingList: Boolean = false,
) {
    constructor(form: ContactInfoForm?) : this(
        PhoneNumber = form?.mMobile,
        MobilePhoneNumber = form?.mMobile,
        Email = form?.mEmail,
        Address = form?.mAddress,
        ZipCode = form?.mZipCode,
        City = form?.mCity,
        Country = form?.mCountryIso2,
    )
}
