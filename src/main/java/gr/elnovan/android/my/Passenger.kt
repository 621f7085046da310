/*
 * Adapts a passenger record with snake_case fields to the FlightsPassenger interface, exposing
 * names, type and gender through getters. E-ticket numbers and a single combined trip are derived
 * from the etickets list. Only constructor values are stored, so each getter recomputes its result
 * on every access.
 */
package gr.elnovan.android.my

import android.content.Context

import gr.elnovan.android.common.FlightsPassenger
import gr.elnovan.android.datetime.DateTime
import gr.elnovan.android.extensions.context.getString

class Passenger (override val id: String? = null,
                 val first_name: String? = null,
                 val last_name: String? = null,
                 private val gender_code: String? = null,
                 private val passenger_type_code: String? = null,
                 val etickets: List<ETicket>? = null,
                 private val flight_travel_document: FlightTravelDocument? = null) : FlightsPassenger {



    //==========Getters=================================================================================================


    override val firstName: String?
        get() { return first_name }

    override val lastName: String?
        get() { return last_name }

    /**
     * Builds a new ArrayList on each read, skipping tickets whose number is null; the result is
     * null when etickets is null.
     */
    override val eTicketNumbers: MutableCollection<String>?
        get() { return etickets?.mapNotNullTo(ArrayList()) {it.number} }

    /**
     * Joins the segments of all tickets, in order, into one Trip's legs; a ticket with null
     * segments adds nothing, and null etickets still yields a Trip with null legs.
     */
    val eTicketSegmentsAsOneTrip: Trip?
        get() { return Trip(legs = etickets?.flatMapTo(ArrayList()) {it.segments?.asIterable() ?: listOf()}) }

    override val type: String?
        get() { return passenger_type_code }

    /**
     * Looks up the string keyed "flights_" plus the type code; a null type gives the key
     * "flights_null".
     */
    override fun getType(context: Context?): String? { return context.getString("flights_$type") }

    /**
     * Exact, case-sensitive match, so any other code or null makes both isMale and isFemale false.
     */
    override val isMale: Boolean
        get() { return gender_code == "Male" }

    override val isFemale: Boolean
        get() { return gender_code == "Female" }

    override val dob: DateTime?
        get() { return null }





    //==========Logic===================================================================================================

    /**
     * True if at least one eticket has been issued. False otherwise
     */
    fun areETicketsIssued() = etickets != null && etickets.isNotEmpty()
}
