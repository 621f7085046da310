/*
 * Declares queries for whether extra baggage is supported and offered, either overall or for a
 * given passenger type, and which baggage options apply.
 */
package gr.elnovan.android.common

interface ExtraBaggageProvider {
    val isExtraBaggageSupported: Boolean
    val isExtraBaggageAvailable: Boolean
    fun isExtraBaggageAvailableFor(passengerType: String?): Boolean

    val availableExtraBaggage: List<BaggageOption>
    fun getAvailableExtraBaggageFor(passengerType: String?): List<BaggageOption>
}
