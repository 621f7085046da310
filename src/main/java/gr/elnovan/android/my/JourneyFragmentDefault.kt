/*
 * Supplies null as the starting value for the persisted reservation.
 */
package gr.elnovan.android.my

object JourneyFragmentDefault: () -> Nothing? {
    override fun invoke(): Nothing? {
        return null
    }
}
