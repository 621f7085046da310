/*
 * Reads the flight reservation id from a string map, or null if absent.
 */
package gr.elnovan.android.my

private const val INTENT_FLIGHT_RESERVATION_ID = "flight_reservation_id"

val Map<String, String>.flightReservationId: String?
    get() = this[INTENT_FLIGHT_RESERVATION_ID]
