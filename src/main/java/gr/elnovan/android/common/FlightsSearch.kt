package gr.elnovan.android.common

import gr.elnovan.android.datetime.DateTime

/**
 * The route and dates of a flight search, shared by the flights and account modules.
 */
abstract class FlightsSearch {
    /**
     * Airports and dates are nullable, so a search may lack any of them.
     */
    abstract val outDepartureAirport: String?
    abstract val outArrivalAirport: String?
    abstract val isOneWay: Boolean
    abstract val outDepartureDate: DateTime?
    abstract val retDepartureDate: DateTime?
}
