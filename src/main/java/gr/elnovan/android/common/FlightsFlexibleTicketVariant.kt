/*
 * Extends the add-on variant with flexible ticket data: hour limits for rebooking and
 * cancellation, an optional terms id, and flags for coverage and variant kind.
 */
package gr.elnovan.android.common

interface FlightsFlexibleTicketVariant : FlightsAddOnVariant {
    val hoursBeforeDeparture: Number
    val cancellationHoursBeforeDeparture: Number
    val termsId: String?
    val hasFreeRebooking: Boolean
    val hasCancellationRefund: Boolean
    val isCancellationVariant: Boolean
    val isChangeVariant: Boolean
    val isChangeAndCancellationVariant: Boolean
}
