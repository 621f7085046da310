/*
 * Builds a small hotel-offers panel for a flight destination. Its button text names the city and
 * the check-in and check-out dates. Tapping the button asks hotelsProvider for a cross-sell URL
 * and starts the hotels activity with that URL in an Intent extra. Trip details are stored through
 * persistent delegates set by the secondary constructor. The displayed city name is a plain field
 * recomputed in onCreate, before onViewCreated reads it.
 */
package gr.elnovan.android.hotels

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import gr.elnovan.android.common.CommonPassenger
import gr.elnovan.android.common.PDFragment
import gr.elnovan.android.common.R
import gr.elnovan.android.commondata.Airport
import gr.elnovan.android.datetime.DateTime
import gr.elnovan.android.datetime.Iso8601Date
import gr.elnovan.android.datetime.toIso8601Date
import gr.elnovan.android.extensions.fragment.persistent
import gr.elnovan.android.extensions.text.accusative
import gr.elnovan.android.extensions.view.setTextFmt

private const val AIRPORT = "airport"
private const val DEPARTURE_AIRPORT = "departureAirport"
private const val CHECKIN_DATE = "checkinDate"
private const val CHECKOUT_DATE = "checkoutDate"
private const val PASSENGER_INFOS = "passengerInfo"
private const val DEPARTURE_DATE = "departureDate"
private const val RESERVATION_DATE = "reservationDate"
private const val INTENT_XSELL_URL = "gr.elnovan.android.hotels.xsell.url"

/**
 * The writer and the reader share INTENT_XSELL_URL, and xSellUrl is null when the extra was never
 * added.
 */
fun Intent.addXSellUrl(xSellUrl: String): Intent = putExtra(INTENT_XSELL_URL, xSellUrl)
val Intent.xSellUrl: String?
    get() = getStringExtra(INTENT_XSELL_URL)

const val MAX_HOTEL_DAYS = 28

class MiniResultsFragment: PDFragment {

    private var mAirport by persistent<Airport>("airport")
    private var mCheckinDate by persistent<Iso8601Date>("checkinDate")
    private var mCheckoutDate by persistent<Iso8601Date>("checkoutDate")
    private var mPassengers by persistent<List<CommonPassenger>>("passengerInfo")
    private var mDepartureAirport by persistent<String>("departureAirport")
    private var mDepartureDate by persistent<Iso8601Date>("departureDate")
    private var mReservationDate by persistent<Iso8601Date>("reservationDate")

    @Suppress("MemberVisibilityCanBePrivate")
    private var mLocationNameAccusative: String? = null

    /**
     * The no-argument constructor lets the framework recreate the fragment, and it only sets the
     * layout.
     */
    @Suppress("unused")
    constructor(): super() {
        @Suppress("LeakingThis")
        layoutId = R.layout.hotels_mini_results
    }

    /**
     * Chains to the no-argument constructor so that layoutId is set first, then converts each
     * DateTime to an Iso8601Date before storing it.
     */
    constructor(airport: Airport, checkinDate: DateTime, checkoutDate: DateTime, passengers: List<CommonPassenger>, departureAirport: String?, departureDate: DateTime?, reservationDate: DateTime?): this() {
        mAirport = airport
        mCheckinDate = checkinDate.toIso8601Date()
        mCheckoutDate = checkoutDate.toIso8601Date()
        mPassengers = passengers
        mDepartureAirport = departureAirport
        mDepartureDate = departureDate.toIso8601Date()
        mReservationDate = reservationDate.toIso8601Date()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an airport the name stays null, and the button shows an empty string in its
        // place.
        if (null != mAirport) {
            getLocationNameFromAirport()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A null name or null dates are replaced by empty strings in the formatted button text.
        this.view!!.findViewById<Button>(R.id.showHotelOffers)
                .setTextFmt(R.string.found_best_hotel_offers_for, mLocationNameAccusative ?: "", mCheckinDate?.formatDMaY() ?: "", mCheckoutDate?.formatDMaY() ?: "")
        this.view!!.findViewById<Button>(R.id.showHotelOffers)
                .setOnClickListener { startHotelActivity() }
    }

    private fun getLocationNameFromAirport() {
        // The activity is attached as the airport's context before its city name is read.
        mAirport?.context = activity
        // For example, an airport with country code GR yields the accusative of cityOrNameOrIata,
        // while a code such as FR yields the name unchanged.
        mLocationNameAccusative = mAirport?.let { airport ->
            // Locations in these countries are shown in the accusative form
            when (airport.countryIsoCode) {
                "CY",
                "GR",
                "LB",
                "SY" -> airport.cityOrNameOrIata.accusative
                else -> airport.cityOrNameOrIata
            }
        }
    }

    private fun startHotelActivity() {
        // The provider may never call back, and in that case the tap has no visible effect.
        hotelsProvider.getFlightsXSellUrl(pdActivity, configuration, mAirport, mCheckinDate, mCheckoutDate, mPassengers, mDepartureAirport, mDepartureDate, mReservationDate) {
            startHotelActivity(it)
        }
    }

    private fun startHotelActivity(xSellUrl: String?) {
        // A null URL starts nothing; otherwise the intent's action comes from the
        // intent_action_hotels string resource.
        xSellUrl?.let { url ->
            Intent(getString(R.string.intent_action_hotels))
            .addXSellUrl(url)
            .let { intent ->
                startActivity(intent)
            }
        }
    }
}
