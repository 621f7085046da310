/*
 * Holds a flight reservation's fields and derives answers from them. It finds which payment
 * options are offered and what each costs, which payment the sale actually uses, what stage the
 * booking is in, and the extra-baggage state gathered across passengers. Offered options come from
 * AvailablePaymentOptions, while the selected payment is read from SaleInfo. Baggage questions are
 * passed on to each Passenger. Missing data usually gives false, an empty string or a default
 * Money rather than an exception.
 */
package gr.elnovan.android.flights

import android.content.Context

import gr.elnovan.android.common.BaggageOption
import gr.elnovan.android.common.ExtraBaggageSelector
import gr.elnovan.android.datetime.Iso8601DateTime
import gr.elnovan.android.extensions.context.getString
import gr.elnovan.android.money.Money

/**
 * Matched exactly and case-sensitively by the is* properties below, so any other status makes all
 * four of them false.
 */
const val STATUS_BOOKED = "Booked"
const val STATUS_IN_PROGRESS = "PaymentInProgress"
const val STATUS_RESERVED = "Reserved"
const val STATUS_UNCONFIRMED = "PaymentUnconfirmed"

open class Reservation(
        val JourneyId: String? = null,
        val ItineraryId: String? = null,
        val RecordLocator: String? = null,
        val SupplierReference: String? = null,
        val Status: String? = null,
        val PassengerInfos: List<Passenger>? = null,
        val ContactInfo: ContactInfo? = null,
        val InvoiceInfo: InvoiceInfo? = null,
        val AvailablePaymentOptions: List<PaymentOption>? = null,
        private val LastTicketDate: Iso8601DateTime? = null,
        private val LastTicketDateTimeZone: String? = null,
        var SaleInfo: SaleInfo? = null,
        val IsSalesAgent: Boolean = false,
        var JalveRenSessionId: String? = null,
        val PaymentOption: PaymentOption? = null,
        val GdsType: String? = null,
        val PaymentAttempts: Int = 0,
        val RapidaPaymentAccount: String? = null,
        val IsTravelInsuranceRequested: Boolean = false,
        val TravelInsurance: TravelInsurance? = null,
        var SelectedSupportPackage: SupportPackage? = null,
        val AvailableSupportPackages: List<SupportPackage>? = null,
        val SupportPackagesTermsAndConditionsId: String? = null,
        val SearchId: String? = null,
        val IsTicketless: Boolean = false,
        val CustomerSupportProvider: String? = null,
        val AddOns: AddOns? = null,
        val CancellationWaiver: CancellationWaiver? = null,
        var IsCancellationWaiverSelected: Boolean = false,
) : ExtraBaggageSelector<Trip, Passenger> {

    val hasTickets = !IsTicketless
    /**
     * True if any passenger reports it, and false when PassengerInfos is null; once acc is true,
     * || skips asking the remaining passengers.
     */
    override val anyExtraBaggageFailed: Boolean
        get() = PassengerInfos?.fold(false) { acc, passenger -> acc || passenger.anyExtraBaggageFailed } ?: false
    override val hasExtraBaggageAdded: Boolean
        get() = PassengerInfos?.fold(false) { acc, passenger -> acc || passenger.hasExtraBaggageAdded } ?: false
    override val hasExtraBaggagePurchased: Boolean
        get() = PassengerInfos?.fold(false) { acc, passenger -> acc || passenger.hasExtraBaggagePurchased } ?: false

    /**
     * Passes the question to the passenger's own lookup, so a null passenger gives null without
     * consulting the trip.
     */
    override fun getExtraBaggageFor(trip: Trip?, passenger: Passenger?): BaggageOption? = passenger?.getExtraBaggageFor(trip, passenger)

    /**
     * Clears ancillaries on every passenger; does nothing when PassengerInfos is null.
     */
    fun manuallyRemoveAllAncillaries() {
        PassengerInfos?.forEach { p -> p.removeAncillaries() }
    }

    /**
     * True only when a variant is selected and it is not the null variant; missing AddOns or no
     * selection gives false.
     */
    fun hasDelayedBaggage(): Boolean = AddOns?.selectedDelayedBaggageVariant?.let { !it.isNullVariant } ?: false

    /**
     * Needs all three: a sale record, a waiver on offer, and the selection flag set.
     */
    fun hasCancellationWaiverPurchased(): Boolean =
            this.SaleInfo != null && this.CancellationWaiver != null && this.IsCancellationWaiverSelected

    /**
     * If several options share a type, the first in list order wins.
     */
    val paymentOptionBankDeposit: PaymentOption? get() = AvailablePaymentOptions?.firstOrNull { it.isPaymentTypeBankDeposit }
    val paymentOptionRapida: PaymentOption? get() = AvailablePaymentOptions?.firstOrNull { it.isPaymentTypeRapida }
    val paymentOptionPaypal: PaymentOption? get() = AvailablePaymentOptions?.firstOrNull { it.isPaymentTypePaypal }
    val paymentOptionSofort: PaymentOption? get() = AvailablePaymentOptions?.firstOrNull { it.isPaymentTypeSofort }

    /**
     * Unlike the paymentOption* lookups, these only report whether a type is present.
     */
    val isCcAvailable get() = AvailablePaymentOptions?.any { it.isPaymentTypeCC } ?: false
    val isBankDepositAvailable get() = AvailablePaymentOptions?.any { it.isPaymentTypeBankDeposit } ?: false
    val isRapidaAvailable get() = AvailablePaymentOptions?.any { it.isPaymentTypeRapida } ?: false
    val isPaypalAvailable get() = AvailablePaymentOptions?.any { it.isPaymentTypePaypal } ?: false
    val isSofortAvailable get() = AvailablePaymentOptions?.any { it.isPaymentTypeSofort } ?: false

    /**
     * Falls back to a default-constructed Money when the option is absent, so callers never handle
     * null.
     */
    val bankDepositCost: Money
        get() = paymentOptionBankDeposit?.PaymentOptionCost ?: Money()
    val rapidaCost: Money
        get() = paymentOptionRapida?.PaymentOptionCost ?: Money()
    val paypalCost: Money
        get() = paymentOptionPaypal?.PaymentOptionCost ?: Money()
    val sofortCost: Money
        get() = paymentOptionSofort?.PaymentOptionCost ?: Money()

    /**
     * Builds a new flattened list on each read, so changing the returned list does not change any
     * passenger's selection.
     */
    @Suppress("INACCESSIBLE_TYPE") override val selectedExtraBaggage: MutableList<BaggageOption>
        get() {
            return PassengerInfos.orEmpty().flatMap { it.selectedExtraBaggage }.toMutableList()
        }

    /**
     * Reads the chosen payment from SaleInfo rather than the offered options; without SaleInfo
     * nothing counts as selected.
     */
    val isCcSelected get() = SaleInfo?.isPaymentTypeCC ?: false
    val isBankDepositSelected get() = SaleInfo?.isPaymentTypeBankDeposit ?: false
    val isRapidaSelected get() = SaleInfo?.isPaymentTypeRapida ?: false
    val isPaypalSelected get() = SaleInfo?.isPaymentTypePaypal ?: false
    val isSofortSelected get() = SaleInfo?.isPaymentTypeSofort ?: false

    /**
     * The time-zone label comes from a string resource keyed "tz_" plus the zone. For example,
     * zone "CET" looks up "tz_CET", and a null zone makes the key "tz_null".
     */
    fun getLastTicketDateZone(ctxt: Context?): String {
        if (LastTicketDate == null) {
            return ""
        }
        return "${LastTicketDate.formatEDMYT()} ${ctxt.getString("tz_$LastTicketDateTimeZone")}"
    }

    val isPaid
        get() = Status == STATUS_BOOKED
    val isReserved
        get() = Status == STATUS_RESERVED
    val isPaymentInProgress
        get() = Status == STATUS_IN_PROGRESS
    val isUnconfirmed
        get() = Status == STATUS_UNCONFIRMED
    /**
     * The comparison ignores case, and a null GdsType counts as supporting it.
     */
    fun supportsPaRes() = !"travelfusion".equals(GdsType, true)
    fun getCustomerSupportByAirline(): Boolean = CustomerSupportProvider == CUSTOMER_SUPPORT_AIRLINE
    /**
     * A missing provider defaults to ETravel support, so both checks are false only for other
     * provider values.
     */
    fun getCustomerSupportByETravel(): Boolean = CustomerSupportProvider == null || CustomerSupportProvider == CUSTOMER_SUPPORT_ETRAVEL
}
