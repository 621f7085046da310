/*
 * Predicate that is true exactly when the given reservation is non-null.
 */
package gr.elnovan.android.flights

internal object IsReservationPresent : (Reservation?) -> Boolean {
    override fun invoke(reservation: Reservation?): Boolean = reservation != null
}
