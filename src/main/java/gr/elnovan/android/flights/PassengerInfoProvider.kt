/*
 * Each invocation builds a new PassengerInfoFragment from the type id, passenger and journey given
 * at construction, using that fragment's three-argument constructor.
 */
package gr.elnovan.android.flights

internal class PassengerInfoProvider(
        private val journey: Journey,
        private val index: Int,
        private val typeId: Int,
        private val passenger: Passenger,
        private val page: PayPage,
        private val processedTypes: MutableList<*>) : () -> PassengerInfoFragment {
    override fun invoke(): PassengerInfoFragment {
        return PassengerInfoFragment(typeId, passenger, journey)
    }
}
