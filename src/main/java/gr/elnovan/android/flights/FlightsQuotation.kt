/*
 * Maps a flights quotation's capitalised constructor fields onto the shared Quotation properties.
 * Prices come from MultiCurrencyAmount, and a missing price becomes an empty Money. The failed,
 * issued, paid and unknown flags are fixed to false. The copy constructor, equals and hashCode all
 * work over the same ten fields, so a copy compares equal to its source.
 */
package gr.elnovan.android.flights

import androidx.annotation.Keep
import gr.elnovan.android.common.Quotation
import gr.elnovan.android.money.Money
import gr.elnovan.android.money.MultiCurrencyAmount
import gr.elnovan.android.money.NO_RATE

@Keep
open class FlightsQuotation (
    private val Id: String="",
    private val Name: String="",
    private val IsRecommended: Boolean = false,
    private val IsPopup: Boolean = false,
    private val ProductName: String = "",
    private val GrossPrice: MultiCurrencyAmount? = null,
    private val TotalPrice: MultiCurrencyAmount? = null,
    private val Coverages: Map<String, FlightsCoverage>? = null,
    private val TermsAndConditionsUrl: String? = null,
    private val NeedsAssistanceAttestation: Boolean = false
) : Quotation<FlightsCoverage>() {

    /**
     * Passes the same references on, so the price objects and the coverage map are shared with the
     * source.
     */
    constructor(other: FlightsQuotation): this(other.Id, other.Name, other.IsRecommended, other.IsPopup, other.ProductName, other.GrossPrice, other.TotalPrice, other.Coverages, other.TermsAndConditionsUrl, other.NeedsAssistanceAttestation)

    override val id: String
        get() = this.Id

    override val isRecommended: Boolean
        get() = this.IsRecommended

    override val isPopup: Boolean
        get() = this.IsPopup

    /**
     * All four status flags are constant false for this type.
     */
    override val isFailed: Boolean
        get() = false

    override val isIssued: Boolean
        get() = false

    override val isPaid: Boolean
        get() = false

    override val isUnknown: Boolean
        get() = false

    val productName: String
        get() = ProductName

    val grossPrice: MultiCurrencyAmount?
        get() = GrossPrice

    val totalPrice: MultiCurrencyAmount?
        get() = TotalPrice

    /**
     * A missing GrossPrice yields a default Money() instead of null.
     */
    override val costPerPassenger: Money
        get() = GrossPrice?.toMoney() ?: Money()

    override val totalCost: Money
        get() = TotalPrice?.toMoney() ?: Money()

    override val name: String
        get() = Name

    override val termsUrl: String?
        get() = TermsAndConditionsUrl

    override val coverages: Map<String, FlightsCoverage>?
        get() = Coverages

    override fun getTotalCost(currency: String): Money {
        // A missing TotalPrice yields a Money in the requested currency with NO_RATE and every
        // other field at its default.
        return TotalPrice?.toMoney(currency) ?: Money(currency = currency, exchangeRate = NO_RATE)
    }

    override val needsAttestation: Boolean
        get() = this.NeedsAssistanceAttestation

    /**
     * Compares every constructor field; hashCode below uses the same fields.
     */
    override fun equals(other: Any?): Boolean {
        if( this === other )
            return true
        // Uses !is, so an instance of a subclass can equal a plain FlightsQuotation with the same
        // fields.
        if( other !is FlightsQuotation )
            return false

        // Checks the booleans first; the first differing field returns false, and only a full
        // match reaches true.
        return when {
                IsRecommended != other.IsRecommended -> { false }
                IsPopup != other.IsPopup -> { false }
                NeedsAssistanceAttestation != other.NeedsAssistanceAttestation -> { false }
                Id != other.Id -> { false }
                Name != other.Name -> { false }
                ProductName != other.ProductName -> { false }
                GrossPrice != other.GrossPrice -> { false }
                TotalPrice != other.TotalPrice -> { false }
                Coverages != other.Coverages -> { false }
                TermsAndConditionsUrl != other.TermsAndConditionsUrl -> { false }
                else -> { true }
        }
    }

    override fun hashCode(): Int {
        // Uses the usual multiply-by-31 chain over the fields equals compares, with nulls counted
        // as 0, so equal quotations hash equally.
        var result = Id.hashCode()
        result = 31 * result + Name.hashCode()
        result = 31 * result + IsRecommended.hashCode()
        result = 31 * result + IsPopup.hashCode()
        result = 31 * result + ProductName.hashCode()
        result = 31 * result + (GrossPrice?.hashCode() ?: 0)
        result = 31 * result + (TotalPrice?.hashCode() ?: 0)
        result = 31 * result + (Coverages?.hashCode() ?: 0)
        result = 31 * result + (TermsAndConditionsUrl?.hashCode() ?: 0)
        result = 31 * result + NeedsAssistanceAttestation.hashCode()
        return result
    }
}
