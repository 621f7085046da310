/*
 * Holds an insurance offer for a flight booking, with its mutable status and chosen quotation.
 * Status is checked against the three constants, and the setters change the instance in place.
 */
package gr.elnovan.android.flights

import android.content.Context
import gr.elnovan.android.common.Quotation
import gr.elnovan.android.extensions.context.getString

const val INSURANCE_STATUS_SUCCESS = "Success"
const val INSURANCE_STATUS_FAILURE = "Failure"
const val INSURANCE_STATUS_UNKNOWN = "Unknown"

data class TravelInsurance(
    val ProductGroupId: String? = null,
    val InsuranceSearchId: String? = null,
    var Status: String? = null,
    var ContractNumber: String? = null,
    val AvailableQuotations: List<FlightsQuotation>? = null,
    var SelectedQuotation: FlightsQuotation? = null
) {
    fun hasStatusSuccess() = Status == INSURANCE_STATUS_SUCCESS
    fun hasStatusFailure() = Status == INSURANCE_STATUS_FAILURE
    fun hasStatusUnknown() = Status == INSURANCE_STATUS_UNKNOWN

    /**
     * The resource name ends with ProductGroupId, so a null id yields a name ending in "null".
     */
    fun getMainMsg(c: Context?) = c.getString("flights_pay_insurance_main_msg_${ProductGroupId}")
    fun getSecondaryMsg(c: Context?) = c.getString("flights_pay_insurance_secondary_msg_${ProductGroupId}")

    /**
     * Tries popup, then optimal, then cancellation, taking the first match of each. The result is
     * null if the list is null or nothing matches.
     */
    fun getPopupQuotation() =
        AvailableQuotations?.firstOrNull { it.isPopup }
            ?: AvailableQuotations?.firstOrNull { it.isOptimal }
            ?: AvailableQuotations?.firstOrNull { it.isCancellation }

    internal fun setSelectedQuotation(quotation: Quotation<*>)
    {
        // Throws ClassCastException unless the quotation is a FlightsQuotation.
        SelectedQuotation = quotation as FlightsQuotation
    }

    internal fun setSuccessful()
    {
        Status = INSURANCE_STATUS_SUCCESS
    }
}
