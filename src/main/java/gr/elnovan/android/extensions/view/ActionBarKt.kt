/*
 * Sets an action bar's subtitle from a flight search or journey, showing the outbound departure
 * date for one-way trips and a short outbound-to-return range otherwise. If the bar or the input
 * is null, the subtitle is left unchanged.
 */
package gr.elnovan.android.extensions.view

import androidx.appcompat.app.ActionBar

import gr.elnovan.android.common.FlightsJourney
import gr.elnovan.android.common.FlightsSearch
import gr.elnovan.android.datetime.DateTime

fun ActionBar?.setSubtitleToDates(search: FlightsSearch?) {
    if (this != null && search != null) {
        // A one-way search with no outbound date sets the subtitle to null instead of keeping the
        // old one.
        subtitle = if (search.isOneWay) {
            search.outDepartureDate?.formatDMa()
        } else {
            DateTime.formatRangeShort(search.outDepartureDate, search.retDepartureDate)
        }
    }
}

fun ActionBar?.setSubtitleToDatesTimes(journey: FlightsJourney<*>?) {
    if (this != null && journey != null) {
        subtitle = if (journey.isOneWay) {
            journey.outDepartureDate?.formatDMaYdT()
        } else {
            DateTime.formatRangeShortTime(journey.outDepartureDate, journey.retDepartureDate)
        }
    }
}
