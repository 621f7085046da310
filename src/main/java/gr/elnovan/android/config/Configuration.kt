/*
 * Holds brand and market settings read from JSON through Gson's SerializedName keys, covering
 * contact details, partner feature flags and URLs, regional defaults, support hours, bank accounts
 * and ad campaigns. Most members are plain fields, and the few methods derive display or filtered
 * values from them. Support hours and the office address are localized by looking up a string
 * through the Context, keyed by a prefix plus the raw field, and fall back to the raw field. The
 * nested types model the entries of the JSON lists, and the outer class filters bank accounts by
 * currency and campaigns by type.
 */
package gr.elnovan.android.config

import android.content.Context
import com.google.gson.annotations.SerializedName
import gr.elnovan.android.datetime.Iso8601Date
import gr.elnovan.android.datetime.setDayOfWeek
import gr.elnovan.android.extensions.collections.isNullOrEmpty
import gr.elnovan.android.extensions.context.getString
import gr.elnovan.android.extensions.text.localeDigits

/**
 * Every constructor parameter has a default, so on the JVM the class also gets a no-argument
 * constructor, and a key missing from the JSON leaves its field at the default shown.
 */
class Configuration(

    @SerializedName("Country") val country: String? = null,

    @SerializedName("Brand") val brand: String? = null,
    @SerializedName("Language") val language: String = "en",
    @SerializedName("BrandName") val brandName: String? = null,
    @SerializedName("DefaultCountry") val defaultCountry: String? = null,
    @SerializedName("JalverenKey") val jalverenKey: String? = null,
    @SerializedName("TermsAndConditionsUrl") val termsAndConditionsUrl: String? = null,
    @SerializedName("PrivacyPolicyUrl") val privacyPolicyUrl: String? = null,
    @SerializedName("FaqUrl") val faqUrl: String? = null,
    @SerializedName("CompanyProfileUrl") val companyProfileUrl: String? = null,
    @SerializedName("CompanyJobsUrl") val companyJobsUrl: String? = null,

    @SerializedName("InfoEmail") val infoEmail: String? = null,
    @SerializedName("FlightsEmail") val flightsEmail: String? = null,
    @SerializedName("HotelsEmail") val hotelsEmail: String? = null,
    @SerializedName("CarsEmail") val carsEmail: String? = null,

    @SerializedName("HotelsCombinedAffiliateID") val hotelsCombinedAffiliateID: String? = null,
    @SerializedName("HotelsCombinedFeatureEnabled") val hotelsCombinedFeatureEnabled: Boolean = false,
    @SerializedName("HotelsCombinedDeeplinkUrl") val hotelsCombinedDeeplinkUrl: String? = null,
    @SerializedName("HotelsCombinedSearchPageUrl") val hotelsCombinedSearchPageUrl: String? = null,
    @SerializedName("HotelsCombinedReferringLanguageCode") val hotelsCombinedReferringLanguageCode: String? = null,
    @SerializedName("HotelsCombinedAccountID") val hotelsCombinedAccountID: String? = null,
    @SerializedName("HotelsCombinedLabelPrefix") val hotelsCombinedLabelPrefix: String? = null,

    @SerializedName("HotelsComFeatureEnabled") val hotelsComFeatureEnabled: Boolean = false,

    @SerializedName("DefaultContinent") val defaultContinent: String? = null,
    @SerializedName("DefaultLanguage") val defaultLanguage: String? = null,
    @SerializedName("DefaultCurrency") val defaultCurrency: String = "EUR",
    @SerializedName("DefaultTimezone") val defaultTimezone: String? = null,
    @SerializedName("DefaultOriginAirport") val defaultOriginAirport: String? = null,
    @SerializedName("TopCarriers") val topCarriers: List<String>? = null,
    @SerializedName("TopCustomerOriginCountries") val topCustomerOriginCountries: List<String>? = null,

    @SerializedName("SupportPhoneNumber") val supportPhoneNumber: String? = null,
    @SerializedName("SecondarySupportPhoneNumbers") val secondarySupportPhoneNumbers: List<List<String>>? = null,
    @SerializedName("SupportWorkingHours") val supportWorkingHours: List<WorkHours>? = null,
    @SerializedName("SupportWorkingHoursTimezone") val supportWorkingHoursTimezone: String? = null,
    @SerializedName("AndroidSignInUrl") val androidSignInUrl: String? = null,
    @SerializedName("AndroidSignInBounceUrl") val androidSignInBounceUrl: String? = null,
    @SerializedName("AndroidCaseGeneratorLookUpUrl") val androidCaseGeneratorLookUpUrl: String? = null,
    @SerializedName("AndroidCaseGeneratorInsuranceLookUpUrl") val androidCaseGeneratorInsuranceLookUpUrl: String? = null,
    @SerializedName("AndroidAdwordsCampaigns") val androidAdwordsCampaigns: List<AdWordsCampaign>? = null,

    @SerializedName("HotelsInvoiceAccepted") val hotelsInvoiceAccepted: Boolean = false,
    @SerializedName("HideEuPassengerRights") val hideEuPassengerRights: Boolean = false,
    @SerializedName("HideAddressFields") val hideAddressFields: Boolean = false,
    @SerializedName("HideTaxOfficeField") val hideTaxOfficeField: Boolean = false,

    @SerializedName("OfficeAddress") val officeAddress: String? = null,

    @SerializedName("LegacyMarket") val legacyMarket: String? = null,

    @SerializedName("BankAccounts") val bankAccounts: List<BankAccount>? = null,

    @SerializedName("MondialAssistancePhoneNumber") val mondialAssistancePhoneNumber: String? = null,
    @SerializedName("MondialAssistanceEmail") val mondialAssistanceEmail: String? = null,

    @SerializedName("QiwiTerminalsMapUrl") val qiwiTerminalsMapUrl: String? = null,
    @SerializedName("EurosetOfficesMapUrl") val eurosetOfficesMapUrl: String? = null,
    @SerializedName("SvyaznoyOfficesMapUrl") val svyaznoyOfficesMapUrl: String? = null,
    @SerializedName("QiwiWalletUrl") val qiwiWalletUrl: String? = null,

    @SerializedName("FerryHopperFeatureEnabled") val ferryHopperFeatureEnabled: Boolean = false,
    @SerializedName("FerryHopperAffiliateID") val ferryHopperAffiliateID: String? = null,
    @SerializedName("FerryHopperSearchPageUrl") val ferryHopperSearchPageUrl: String? = null,
    @SerializedName("FerryHopperReferringLanguageCode") val ferryHopperReferringLanguageCode: String? = null,

    @SerializedName("RentalCarsAffiliateCode") val rentalCarsAffiliateCode: String? = null,
    @SerializedName("RentalCarsSearchPageUrl") val rentalCarsSearchPageUrl: String? = null,
    @SerializedName("RentalCarsReferringLanguageCode") val rentalCarsReferringLanguageCode: String? = null,

    @SerializedName("LookingForParkingFeatureEnabled") val lookingForParkingFeatureEnabled: Boolean? = false,
    @SerializedName("LookingForParkingCampaign") val lookingForParkingCampaign: String? = null,
    @SerializedName("LookingForParkingBrandCode") val lookingForParkingBrandCode: String? = null,
    @SerializedName("LookingForParkingSiteUrl") val lookingForParkingSiteUrl: String? = null,
    @SerializedName("LookingForParkingCountryCode") val lookingForParkingCountryCode: String? = null,

    @SerializedName("ViatorFeatureEnabled") val viatorFeatureEnabled: Boolean? = false,
    @SerializedName("ViatorSiteUrl") val viatorSiteUrl: String? = null,
    @SerializedName("ViatorAccountId") val viatorAccountId: String? = null,
    @SerializedName("ViatorSubPUID") val viatorSubPUID: String? = null
) {

    // Turns each WorkHours entry into text with its toString and appends the localized timezone in
    // parentheses, or nothing when no timezone resolves. For example, an entry rendering as "X–Y:
    // 9-17" with timezone "CET" becomes "X–Y: 9-17 (CET)". A null supportWorkingHours gives an
    // empty list.
    fun getSupportWorkingHours(context: Context): List<String> {
        val timezone = getSupportWorkingHoursTimezone(context)
        val timezoneStr = if (timezone == null) "" else " ($timezone)"
        return supportWorkingHours?.map { it.toString() + timezoneStr } ?: emptyList()
    }

    // Builds the key "tz_" plus the raw timezone and falls back to the raw value when the lookup
    // yields null. A null field still forms the key "tz_null", because Kotlin string templates
    // print null as "null". In that case the method returns null only if that lookup also yields
    // null.
    private fun getSupportWorkingHoursTimezone(context: Context): String? {
        return context.getString("tz_$supportWorkingHoursTimezone") ?: supportWorkingHoursTimezone
    }

    // Same pattern as the timezone, with the "address_" prefix: a localized string when one
    // resolves, otherwise the raw officeAddress.
    fun getOfficeAddress(context: Context): String? {
        return context.getString("address_$officeAddress") ?: officeAddress
    }

    // Prefers active accounts in the requested currency and falls back to every active account
    // when that filter finds none. For example, with active EUR and USD accounts, a request for
    // "GBP" returns both. A null currencyCode matches only active accounts whose currency is also
    // null. The result is null when bankAccounts is null.
    fun getActiveBankAccountsFor(currencyCode: String?): List<BankAccount>? {
        val bankAccountsByCurrency = bankAccounts?.filter { it.isActiveFor(currencyCode) }
        if (bankAccountsByCurrency.isNullOrEmpty())
            return bankAccounts?.filter { it.isActive == true }

        return bankAccountsByCurrency
    }

    // Compares by exact, case-sensitive string equality, so entries with a null campaignType are
    // never returned for any argument.
    fun getCampaignsByType(campaignType: String): List<AdWordsCampaign> {
        return androidAdwordsCampaigns?.filter { it.campaignType == campaignType } ?: emptyList()
    }

    // One entry of SupportWorkingHours. It has no SerializedName annotations, so Gson maps the
    // JSON keys straight onto these capitalized property names.
    class WorkHours(
            val FromDay: Int? = null,
            val ToDay: Int? = null,
            val Hours: String? = null
    ) {
        /**
         * Builds "from–to: hours" and leaves out each piece whose value is null. A ToDay without a
         * FromDay therefore starts with the dash, and only Hours gives ": hours". Each day number
         * is increased by one before it goes to setDayOfWeek, so a stored 0 arrives as 1. A fresh
         * Iso8601Date is made for each day, and the hours text passes through localeDigits.
         */
        override fun toString(): String {
            return with(StringBuilder()) {
                if (FromDay != null) append(Iso8601Date().setDayOfWeek(FromDay + 1).formatEa())
                if (ToDay != null) {
                    append("–")
                    append(Iso8601Date().setDayOfWeek(ToDay + 1).formatEa())
                }
                if (Hours != null) {
                    append(": ")
                    append(Hours.localeDigits)
                }
                // Returns the builder as the result of with, so the toString call that follows
                // produces the assembled text.
                this
            }.toString()
        }
    }

    // One entry of AndroidAdwordsCampaigns. campaignType is the only field the outer class reads,
    // through getCampaignsByType.
    class AdWordsCampaign(
            @SerializedName("CampaignType") val campaignType: String? = null,
            @SerializedName("CampaignId") val campaignId: String? = null,
            @SerializedName("CampaignName") val campaignName: String? = null,
            @SerializedName("CampaignLabel") val campaignLabel: String? = null,
            @SerializedName("RemarketingOnly") val remarketingOnly: Boolean? = null
    )

    // One entry of BankAccounts. isActive defaults to false, so an entry without that key counts
    // as inactive in both filters of getActiveBankAccountsFor.
    class BankAccount(
            @SerializedName("Id") val id: String? = null,
            @SerializedName("BankId") val bankId: String? = null,
            @SerializedName("BankName") val bankName: String? = null,
            @SerializedName("Beneficiary") val beneficiary: String? = null,
            @SerializedName("AccountNumber") val accountNumber: String? = null,
            @SerializedName("Iban") val iban: String? = null,
            @SerializedName("Bic") val bic: String? = null,
            @SerializedName("Currency") val currency: String? = null,
            @SerializedName("Country") val country: String? = null,
            @SerializedName("IsActive") val isActive: Boolean = false,
            @SerializedName("BankIconUrl") val bankIconUrl: String? = null
    ) {
        /**
         * True only for an active account whose currency equals currencyCode exactly. Since
         * isActive is a non-null Boolean, the comparison with true is the same as reading isActive
         * itself.
         */
        fun isActiveFor(currencyCode: String?) = isActive == true && currency == currencyCode
    }

}
