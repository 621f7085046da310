package gr.elnovan.android.common

import gr.elnovan.android.datetime.DateTime

/**
 * An outbound trip and, unless one-way, a return trip; as a [FlightsSearch] it gives the route
 * and dates it was found for.
 */
abstract class FlightsJourney<T : FlightsTrip<*>> : FlightsSearch() {
    /**
     * The outbound route and dates come from FlightsSearch. This adds the trips, the return
     * airports and both arrival dates.
     */
    abstract val outTrip: T?
    abstract val retTrip: T?

    abstract val retDepartureAirport: String?
    abstract val retArrivalAirport: String?

    abstract val outArrivalDate: DateTime?
    abstract val retArrivalDate: DateTime?
}
