package gr.elnovan.android.flights

/**
 * Key name under which the reservation id is stored or passed to the confirmation page.
 */
private const val RESERVATION_ID = "reservationId"
