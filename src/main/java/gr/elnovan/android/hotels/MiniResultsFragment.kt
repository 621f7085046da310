package gr.elnovan.android.hotels

import android.content.Intent

private const val AIRPORT = "airport"
private const val DEPARTURE_AIRPORT = "departureAirport"
private const val CHECKIN_DATE = "checkinDate"
private const val CHECKOUT_DATE = "checkoutDate"
private const val PASSENGER_INFOS = "passengerInfo"
private const val DEPARTURE_DATE = "departureDate"
private const val RESERVATION_DATE = "reservationDate"
private const val INTENT_XSELL_URL = "gr.elnovan.android.hotels.xsell.url"

/**
 * Key and accessor share INTENT_XSELL_URL, so a URL stored here is read back by xSellUrl; it is
 * null when never added.
 */
fun Intent.addXSellUrl(xSellUrl: String): Intent = putExtra(INTENT_XSELL_URL, xSellUrl)
val Intent.xSellUrl: String?
    get() = getStringExtra(INTENT_XSELL_URL)

/**
 * Upper limit on the hotel stay, counted in days.
 */
const val MAX_HOTEL_DAYS = 28
