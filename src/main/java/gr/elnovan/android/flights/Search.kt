/*
 * Holds one flight search's parameters and tracking metadata, all read-only except the
 * module-internal Url, and exposes them through the FlightsSearch and PassengerTypeCounter
 * properties. Each override reads one constructor field, except that the return date is withheld
 * for one-way searches.
 */
package gr.elnovan.android.flights

import gr.elnovan.android.common.FlightsSearch
import gr.elnovan.android.common.LocalizationSettings
import gr.elnovan.android.common.PassengerTypeCounter
import gr.elnovan.android.datetime.DateTime
import gr.elnovan.android.datetime.Iso8601Date

class Search(
    val Id: String? = null,
    val From: String? = null,
    val To: String? = null,
    val OneWay: Boolean = false,
    val DepartureDate: Iso8601Date? = null,
    val ReturnDate: Iso8601Date? = null,
    val Adults: Int = 0,
    val Children: Int = 0,
    val Infants: Int = 0,
    val Direct: Boolean? = null,
    val Airline: String? = null,
    val SeatClass: String? = null,
    @Suppress("MemberVisibilityCanBePrivate") val AffiliateId: Int? = null,
    @Suppress("MemberVisibilityCanBePrivate") val Marker: String? = null,
    @Suppress("MemberVisibilityCanBePrivate") val SearchType: String? = null,
    @Suppress("MemberVisibilityCanBePrivate") val SourceIp: String? = null,
    @Suppress("MemberVisibilityCanBePrivate") val HttpReferer: String? = null,
    @Suppress("MemberVisibilityCanBePrivate") val LandingPage: String? = null,
    @Suppress("MemberVisibilityCanBePrivate") val ClientType: String? = null,
    @Suppress("MemberVisibilityCanBePrivate") val NumberOfResults: Int? = null,
    @Suppress("MemberVisibilityCanBePrivate") val Currency: Map<String, Long>? = null,
    val LocalizationSettings: LocalizationSettings? = null
) : FlightsSearch(),
    PassengerTypeCounter {
    override val outDepartureAirport: String?
        get() = From
    override val outArrivalAirport: String?
        get() = To
    override val isOneWay: Boolean
        get() = OneWay
    /**
     * Returns null whenever OneWay is true, even if a ReturnDate was supplied; otherwise
     * ReturnDate is returned as a DateTime.
     */
    override val retDepartureDate: DateTime?
        get() = if (isOneWay) null else ReturnDate
    override val outDepartureDate: DateTime?
        get() = DepartureDate
    override val adultCount: Int
        get() = Adults
    override val childrenCount: Int
        get() = Children
    override val infantCount: Int
        get() = Infants

    /**
     * The only mutable member, settable after construction and only from within this module.
     */
    internal var Url: String? = null
}
