/*
 * Stores flight search parameters as Intent extras and reads them back. Every key is prefixed with
 * TAG. All functions take a nullable Intent and then do nothing, or return null or false. Dates
 * are written as strings and read back as Iso8601Date.
 */
package gr.elnovan.android.flights

import android.content.Intent
import gr.elnovan.android.datetime.DateTime
import gr.elnovan.android.datetime.Iso8601Date
import java.io.Serializable

/**
 * Intent extra keys for the flight search parameters.
 */
private const val TAG = "FlightsActivity"

private const val INTENT_AIRPORT_FROM = "$TAG.airportFrom"
private const val INTENT_AIRPORT_TO = "$TAG.airportTo"
private const val INTENT_DEPARTURE_DATE = "$TAG.departureDate"
private const val INTENT_RETURN_DATE = "$TAG.returnDate"
private const val INTENT_DIRECT = "$TAG.direct"

internal fun Intent?.addSearchParameters(
    airportFrom: String?, airportTo: String?, departureDate: DateTime?, returnDate: DateTime?,
    onlyDirect: Boolean?
) = this.apply {
    this?.putExtra(INTENT_AIRPORT_FROM, airportFrom)
    this?.putExtra(INTENT_AIRPORT_TO, airportTo)
    // Sends the DateTime in string form, which getDate later parses back.
    this?.putExtra(INTENT_DEPARTURE_DATE, departureDate.toString())
    this?.putExtra(INTENT_RETURN_DATE, returnDate?.toString())
    // The cast picks the Serializable overload of putExtra, so a null Boolean can be stored.
    this?.putExtra(INTENT_DIRECT, onlyDirect as Serializable?)
}

/**
 * Requires from, to, departure and direct, but not the return date, so a one-way search still
 * counts.
 */
internal val Intent?.hasSearchParameters: Boolean get() =
    this != null && this.hasExtra(INTENT_AIRPORT_FROM) &&
    this.hasExtra(INTENT_AIRPORT_TO) == true &&
    this.hasExtra(INTENT_DEPARTURE_DATE) == true &&
    this.hasExtra(INTENT_DIRECT) == true

internal val Intent?.fromIata: String?
    get() =
    this?.getStringExtra(INTENT_AIRPORT_FROM)

internal val Intent?.toIata: String?
    get() =
    this?.getStringExtra(INTENT_AIRPORT_TO)

/**
 * A null Intent, a missing key or a null stored value all give false.
 */
internal val Intent?.onlyDirect: Boolean
    get() =
    this?.getBooleanExtra(INTENT_DIRECT, false) == true

internal val Intent?.departureDate: Iso8601Date?
    get() =
    getDate(INTENT_DEPARTURE_DATE)

internal val Intent?.returnDate: Iso8601Date?
    get() =
    getDate(INTENT_RETURN_DATE)

/**
 * Gives null if the Intent or the extra is absent; otherwise the string goes to Iso8601Date.
 */
private fun Intent?.getDate(key: String): Iso8601Date? =
    this?.getStringExtra(key)?.let { Iso8601Date(it) }
