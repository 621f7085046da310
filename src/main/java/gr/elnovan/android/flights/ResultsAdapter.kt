/*
 * Binds each flight journey in the results list to a reused row view. ResultsAdapter hands every
 * row to FlightsFragment.setJourneyView, which fills in the price, airline name and logo, then
 * calls loadTrip for the outbound trip and, when there is one, for the return trip. The default
 * logo and both baggage icons live in top-level variables that setStaticResources loads lazily on
 * the first bind, so every adapter shares them. Creating a new adapter drops only the default
 * logo.
 */
package gr.elnovan.android.flights

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import gr.elnovan.android.common.Edilg
import gr.elnovan.android.datetime.DateTime
import gr.elnovan.android.extensions.context.getAirlineLogoUrl
import gr.elnovan.android.extensions.context.getDrawableCompat
import gr.elnovan.android.extensions.view.setPrice
import gr.elnovan.android.extensions.view.setVisibleIf

/**
 * Not private, so code outside this file can read it; it is also the error image for every airline
 * logo load below.
 */
var sDefaultLogo: Drawable? = null
private var sBaggageIncluded: Drawable? = null
private var sBaggageNotIncluded: Drawable? = null

internal class ResultsAdapter(internal var mFragment: FlightsFragment) :
    ArrayAdapter<Journey>(mFragment.activity, R.layout.flights_results_item) {

    init {
        // Drop the cached default logo; it is loaded again on the next bind
        sDefaultLogo = null
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        // Rows are recycled: a non-null view is reused as it is, so setJourneyView has to
        // overwrite every field that a previous journey set.
        val v = view ?: LayoutInflater.from(context).inflate(R.layout.flights_results_item, parent, false)
        val item = getItem(position)
        mFragment.setJourneyView(v, item)
        return v
    }
}

/**
 * Loads each drawable only while its variable is null, so a repeated bind costs one null check per
 * icon; a null context leaves them all unset.
 */
private fun setStaticResources(c: Context?) {
    c ?: return
    if (sDefaultLogo == null) {
        sDefaultLogo = c.getDrawableCompat(R.drawable.airline_logo_default)
    }
    if (sBaggageIncluded == null) {
        sBaggageIncluded = c.getDrawableCompat(R.drawable.ic_baggage_yes_18dp)
    }
    if (sBaggageNotIncluded == null) {
        sBaggageNotIncluded = c.getDrawableCompat(R.drawable.ic_baggage_no_18dp)
    }
}

fun FlightsFragment.setJourneyView(journeyView: View?, journey: Journey?) {
    journey ?: return
    journeyView ?: return
    setStaticResources(journeyView.context)

    journeyView.findViewById<TextView>(R.id.price).setPrice(journey.totalCost)

    val nonVirtualCarrier = journey.nonVirtualCarrier
    journeyView.findViewById<TextView>(R.id.airline_name)
        .run { setAirline(nonVirtualCarrier) }
    (journeyView.context?.getAirlineLogoUrl(nonVirtualCarrier))
        .let { Edilg.with(activity).load(it).error(sDefaultLogo).into(journeyView.findViewById<ImageView>(R.id.airline_icon)) }

    journeyView.findViewById<View>(R.id.out).loadTrip(journey.outTrip)

    val retTrip = journey.retTrip
    retTrip?.let {
        journeyView.findViewById<View>(R.id.ret).loadTrip(it)
    }
    // Set on every bind, because a recycled row may still show the previous journey's return trip.
    journeyView.findViewById<View>(R.id.ret).setVisibleIf(retTrip != null)
}

private fun View.loadTrip(trip: Trip?) {
    val firstLeg: Leg? = trip?.firstLeg
    val lastLeg: Leg? = trip?.lastLeg

    firstLeg?.let { leg ->
        val date = leg.departureDate
        findViewById<TextView>(R.id.date).text = date?.formatDMa()
        findViewById<TextView>(R.id.fromTime).text = date?.formatTime(true)
        findViewById<TextView>(R.id.fromAirport).text = leg.departureAirport
    }

    lastLeg?.let {
        it.arrivalDate?.let { date ->
            findViewById<TextView>(R.id.toTime).text = date.formatTime(true)
        }
        findViewById<TextView>(R.id.toAirport).text = it.arrivalAirport
    }

    trip?.let {
        val duration = it.durationInMinutes
        findViewById<TextView>(R.id.duration).text = DateTime.formatDuration(duration)
    }

    // A trip of N legs has N-1 stops, so 3 legs give 2 and the num_stops plural with 2; zero
    // stops, or no trip at all, show the direct string.
    val stops = if (trip != null) trip.legCount - 1 else 0
    val stopsText: String? = if (stops == 0) context.getString(R.string.direct)
    else resources?.getQuantityString(R.plurals.num_stops, stops, stops)

    findViewById<TextView>(R.id.changes).hint = stopsText

    // Only an explicit true picks the included icon; a null trip falls through to the not-included
    // icon.
    val baggageIncluded: Drawable? =
        if (trip?.isBaggageIncludedInAllLegs == true) sBaggageIncluded else sBaggageNotIncluded
    findViewById<ImageView>(R.id.baggage).setImageDrawable(baggageIncluded)
}
