package gr.elnovan.android.common

import android.content.Context

/**
 * A passenger of a flight: a [Person] with a passenger type (ADT, CHD, INF) and e-tickets.
 */
interface FlightsPassenger : Person {
    /**
     * Every member is nullable, so callers must cope with a partly known passenger.
     */
    val id: CharSequence?
    /**
     * The type code, e.g. "ADT".
     */
    val type: String?
    /**
     * The type's name in the current language.
     */
    fun getType(context: Context?): String?
    val eTicketNumbers: Collection<String>?
}
