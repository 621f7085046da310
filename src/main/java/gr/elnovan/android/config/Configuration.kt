package gr.elnovan.android.config

import android.content.Context
import gr.elnovan.android.datetime.Iso8601Date
import gr.elnovan.android.datetime.setDayOfWeek
import gr.elnovan.android.extensions.collections.isNullOrEmpty
import gr.elnovan.android.extensions.context.getString
import gr.elnovan.android.extensions.text.getLocaleDigits

class Configuration(

    val Country: String? = null,

    val Brand: String? = null,
    val Language: String = "en",
    val BrandName: String? = null,
    val DefaultCountry: String? = null,
    val JalverenKey: String? = null,
    val TermsAndConditionsUrl: String? = null,
    val PrivacyPolicyUrl: String? = null,
    val FaqUrl: String? = null,
    val CompanyProfileUrl: String? = null,
    val CompanyJobsUrl: String? = null,

    val InfoEmail: String? = null,
    val FlightsEmail: String? = null,
    val HotelsEmail: String? = null,
    val CarsEmail: String? = null,

    val HotelsCombinedAffiliateID: String? = null,
    val HotelsCombinedFeatureEnabled: Boolean = false,
    val HotelsCombinedDeeplinkUrl: String? = null,
    val HotelsCombinedSearchPageUrl: String? = null,
    val HotelsCombinedReferringLanguageCode: String? = null,
    val HotelsCombinedAccountID: String? = null,
    val HotelsCombinedLabelPrefix: String? = null,

    val HotelsComFeatureEnabled: Boolean = false,

    val DefaultContinent: String? = null,
    val DefaultLanguage: String? = null,
    val DefaultCurrency: String = "EUR",
    val DefaultTimezone: String? = null,
    val DefaultOriginAirport: String? = null,
    val TopCarriers: List<String>? = null,
    val TopCustomerOriginCountries: List<String>? = null,

    val SupportPhoneNumber: String? = null,
    val SecondarySupportPhoneNumbers: List<List<String>>? = null,
    val SupportWorkingHours: List<WorkHours>? = null,
    val SupportWorkingHoursTimezone: String? = null,
    val AndroidSignInUrl: String? = null,
    val AndroidSignInBounceUrl: String? = null,
    val AndroidCaseGeneratorLookUpUrl: String? = null,
    val AndroidCaseGeneratorInsuranceLookUpUrl: String? = null,
    val AndroidAdwordsCampaigns: List<AdWordsCampaign>? = null,

    val HotelsInvoiceAccepted: Boolean = false,
    val HideEuPassengerRights: Boolean = false,
    val HideAddressFields: Boolean = false,
    val HideTaxOfficeField: Boolean = false,

    val OfficeAddress: String? = null,

    val LegacyMarket: String? = null,

    val BankAccounts: List<BankAccount>? = null,

    val MondialAssistancePhoneNumber: String? = null,
    val MondialAssistanceEmail: String? = null,

    val QiwiTerminalsMapUrl: String? = null,
    val EurosetOfficesMapUrl: String? = null,
    val SvyaznoyOfficesMapUrl: String? = null,
    val QiwiWalletUrl: String? = null,

    val FerryHopperFeatureEnabled: Boolean = false,
    val FerryHopperAffiliateID: String? = null,
    val FerryHopperSearchPageUrl: String? = null,
    val FerryHopperReferringLanguageCode: String? = null,

    val RentalCarsAffiliateCode: String? = null,
    val RentalCarsSearchPageUrl: String? = null,
    val RentalCarsReferringLanguageCode: String? = null,

    val LookingForParkingFeatureEnabled: Boolean? = false,
    val LookingForParkingCampaign: String? = null,
    val LookingForParkingBrandCode: String? = null,
    val LookingForParkingSiteUrl: String? = null,
    val LookingForParkingCountryCode: String? = null,

    val ViatorFeatureEnabled: Boolean? = false,
    val ViatorSiteUrl: String? = null,
    val ViatorAccountId: String? = null,
    val ViatorSubPUID: String? = null
) {

    // Entries keep the order of SupportWorkingHours; a null list yields an empty list.
    fun getSupportWorkingHours(context: Context): List<String> {
        val timezone = getSupportWorkingHoursTimezone(context)
        // The timezone label is appended to every entry, e.g. "Mon–Fri: 09:00-17:00 (EET)"; with
        // no timezone the entries end at the hours.
        val timezoneStr = if (timezone == null) "" else " ($timezone)"
        return SupportWorkingHours?.map { it.toString() + timezoneStr } ?: emptyList()
    }

    private fun getSupportWorkingHoursTimezone(context: Context): String? {
        // When SupportWorkingHoursTimezone is null the lookup key becomes "tz_null"; if no string
        // resource answers, the raw value (possibly null) is returned and no suffix is added.
        return context.getString("tz_$SupportWorkingHoursTimezone") ?: SupportWorkingHoursTimezone
    }

    fun getOfficeAddress(context: Context): String? {
        // A localized address string keyed "address_<value>" wins over the raw OfficeAddress;
        // without a resource the raw value is shown, null included.
        return context.getString("address_$OfficeAddress") ?: OfficeAddress
    }

    // A null currencyCode matches only accounts whose Currency is also null.
    fun getActiveBankAccountsFor(currencyCode: String?): List<BankAccount>? {
        val bankAccountsByCurrency = BankAccounts?.filter { it.isActiveFor(currencyCode) }
        // Falls back to every active account when none is active for the requested currency, so a
        // null or unmatched currency still lists something unless no account is active; returns
        // null only when BankAccounts is null.
        if (bankAccountsByCurrency.isNullOrEmpty())
            return BankAccounts?.filter { it.IsActive == true }

        return bankAccountsByCurrency
    }

    fun getCampaignsByType(campaignType: String): List<AdWordsCampaign> {
        // Campaigns with a null CampaignType never match; a missing campaign list yields an empty
        // list, not null.
        return AndroidAdwordsCampaigns?.filter { it.CampaignType == campaignType } ?: emptyList()
    }

    class WorkHours(
            val FromDay: Int? = null,
            val ToDay: Int? = null,
            val Hours: String? = null
    ) {
        /**
         * Each part is optional: with only FromDay set the output is a single day name, and with
         * neither day set it can start with ": ".
         */
        override fun toString(): String {
            return with(StringBuilder()) {
                if (FromDay != null) append((Iso8601Date().setDayOfWeek(FromDay + 1) as Iso8601Date).formatEa())
                if (ToDay != null) {
                    append("–")
                    // FromDay and ToDay are zero-based and setDayOfWeek takes one-based days, so 0
                    // becomes 1; a value of 2 prints as the day setDayOfWeek maps to 3.
                    append((Iso8601Date().setDayOfWeek(ToDay + 1) as Iso8601Date).formatEa())
                }
                if (Hours != null) {
                    append(": ")
                    // Hours is passed through getLocaleDigits so its digits follow the locale.
                    append(Hours.getLocaleDigits())
                }
                this
            }.toString()
        }
    }

    class AdWordsCampaign(
            val CampaignType: String? = null,
            val CampaignId: String? = null,
            val CampaignName: String? = null,
            val CampaignLabel: String? = null,
            val RemarketingOnly: Boolean? = null
    )

    class BankAccount(
            val Id: String? = null,
            val BankId: String? = null,
            val BankName: String? = null,
            val Beneficiary: String? = null,
            val AccountNumber: String? = null,
            val Iban: String? = null,
            val Bic: String? = null,
            val Currency: String? = null,
            val Country: String? = null,
            val IsActive: Boolean = false,
            val BankIconUrl: String? = null
    ) {
        /**
         * An inactive account never matches, whatever its currency.
         */
        fun isActiveFor(currencyCode: String?) = IsActive == true && Currency == currencyCode
    }

}
