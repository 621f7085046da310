/*
 * Renders a flight journey into the form's layout. onViewCreated fills the outbound trip block,
 * and fills the return block and its separator only when a return trip exists. Each trip shows its
 * date and route, then inflates one leg view per leg with times, duration, flight number, class,
 * airline, aircraft, technical stops, layover and baggage details. Most texts are first written
 * from raw IATA codes and rewritten when an asynchronous airport or equipment lookup succeeds.
 * Subclasses supply the journey and passenger counts, which this class reads only while building
 * the view.
 */
package gr.elnovan.android.common

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TableRow
import android.widget.TextView
import gr.elnovan.android.commondata.Airport
import gr.elnovan.android.datetime.DateTime
import gr.elnovan.android.extensions.context.getCheckinExtraCost
import gr.elnovan.android.extensions.context.getString
import gr.elnovan.android.extensions.fragment.getDrawable
import gr.elnovan.android.extensions.fragment.getQuantityString
import gr.elnovan.android.extensions.fragment.isViewCreated
import gr.elnovan.android.extensions.view.setTextFmt
import gr.elnovan.android.extensions.view.inflate
import gr.elnovan.android.extensions.view.setVisibleIf
import gr.elnovan.android.flights.Equipment
import gr.elnovan.android.flights.GetEquipmentRequest
import gr.elnovan.android.forms.FormFragment
import gr.elnovan.android.ga.trackError
import gr.elnovan.android.money.isZero
import gr.elnovan.android.netrequests.Failure
import gr.elnovan.android.netrequests.NetRequestResult
import gr.elnovan.android.netrequests.Success

abstract class AbstractJourneyFragment<P : PassengerTypeCounter, J : FlightsJourney<*>> : FormFragment() {

        /**
         * Read in onViewCreated and again per leg by hasExtraBaggagePurchased; when null, no trip
         * content is filled and the return block is hidden.
         */
        abstract var flightsJourney: J?
        abstract var passengerTypeCounter: P?

        init {
                // The chosen layout must contain the outTrip, tripSeparator and retTrip views that
                // loadJourney looks up.
                layoutId = R.layout.flights_journey
        }

        /**
         * Assigned in onCreate, which runs before onViewCreated, so setBaggage can use both
         * drawables without an initialisation check.
         */
        private lateinit var mBaggageIncluded: Drawable
        private lateinit var mBaggageNotIncluded: Drawable

        override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)
                // The non-null assertion throws during creation if either drawable cannot be
                // loaded.
                mBaggageIncluded = getDrawable(R.drawable.ic_baggage_yes_18dp)!!
                mBaggageNotIncluded = getDrawable(R.drawable.ic_baggage_no_18dp)!!
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
                super.onViewCreated(view, savedInstanceState)

                loadJourney(flightsJourney)
        }

        private fun loadJourney(journey: FlightsJourney<*>?) {
                (requireView().findViewById<View>(R.id.outTrip) as ViewGroup).apply { loadTrip(this, journey?.outTrip) }
                // The separator and the return block share one visibility rule, and the return
                // block is filled only when it is shown.
                var hasRetTrip = journey?.retTrip != null
                requireView().findViewById<View?>(R.id.tripSeparator).setVisibleIf(hasRetTrip)
                requireView().findViewById<View?>(R.id.retTrip).setVisibleIf(hasRetTrip)
                if (hasRetTrip) {
                        (requireView().findViewById<View>(R.id.retTrip) as ViewGroup).apply { loadTrip(this, journey?.retTrip) }
                }
        }

        private fun loadTrip(tripView: ViewGroup, trip: FlightsTrip<*>?) {
                // A null trip leaves the block exactly as inflated; a missing departure date
                // leaves only the date text untouched.
                if (trip == null) return
                trip.departureDate?.apply {
                        tripView.findViewById<TextView>(R.id.date).apply { text = formatDMaY() }
                }
                setFromToAirport(tripView, trip.departureAirport, trip.arrivalAirport)
                val legCount = trip.legCount
                // Each leg is paired with its successor for the layover row. For example, with
                // three legs, legs 0 and 1 get legs 1 and 2, and leg 2 gets null and is treated as
                // the last leg.
                for (i in 0 until legCount) {
                        loadLeg(tripView, trip.getLeg(i), if (i != legCount - 1) trip.getLeg(i + 1) else null, trip)
                }
        }

        private fun loadLeg(tripView: ViewGroup, leg: FlightsLeg?, nextLeg: FlightsLeg?, trip: FlightsTrip<*>) {
                val nextLegStartDateTime = nextLeg?.departureDate
                // The last-leg test relies on the next leg's departure date, so a following leg
                // with no departure date also hides the stop text and stop lines.
                val isLastLeg = nextLegStartDateTime == null
                tripView.inflate<View>(R.layout.flights_leg) {
                        val legView: View = this
                        legView.findViewById<TextView?>(R.id.departure).setTimeAirport(leg?.departureDate, leg?.departureAirport)
                        legView.findViewById<TextView?>(R.id.arrival).setTimeAirport(leg?.arrivalDate, leg?.arrivalAirport)
                        val durationInMinutes = leg?.durationInMinutes
                        // The duration row is hidden rather than left empty when the leg has no
                        // duration.
                        legView.findViewById<TableRow?>(R.id.legDurationRow).setVisibleIf(durationInMinutes != null)
                        if (durationInMinutes != null) {
                                legView.apply { findViewById<TextView>(R.id.legDuration).apply { text = DateTime.formatDuration(durationInMinutes) } }
                        }
                        legView.apply { findViewById<TextView>(R.id.flightNr).apply { text = leg?.flightNumber } }
                        legView.apply { findViewById<TextView>(R.id.seatClass).apply { text = legView.context.getSeatClassL10n(leg?.seatClass) } }
                        legView.apply { findViewById<TextView>(R.id.airline).apply { setAirline(leg?.carrier) } }
                        legView.apply { setAircraft(findViewById<TextView?>(R.id.aircraft), leg?.equipmentCode) }
                        val technicalStops = leg?.technicalStops
                        val techStopsCount = technicalStops?.size ?: 0
                        // Visibility is decided here from the list size, while the text itself is
                        // filled later by the airport lookup in setTechnicalStopsText.
                        legView.findViewById<TextView>(R.id.technicalStopText).setVisibleIf(techStopsCount > 0)
                        setTechnicalStopsText(technicalStops, legView.findViewById<TextView>(R.id.technicalStopText))
                        legView.findViewById<TextView>(R.id.stop).apply {
                                setVisibleIf(!isLastLeg)
                                if (!isLastLeg) {
                                        // The layover is the Long returned by
                                        // nextLegStartDateTime.getDiffMinutes(arrival). When
                                        // either date is missing, an empty duration string is
                                        // shown instead.
                                        val duration: Long? = leg?.arrivalDate?.let {
                                                nextLegStartDateTime?.getDiffMinutes(it)?.toLong()
                                        }
                                        val durationStr = if (duration != null) DateTime.formatDuration(duration) else ""
                                        setStopAirport(this, durationStr, leg?.arrivalAirport)
                                }
                        }
                        legView.findViewById<View?>(R.id.stopLineBottom).setVisibleIf(!isLastLeg)
                        legView.findViewById<View?>(R.id.stopLineTop).setVisibleIf(!isLastLeg)
                        setBaggage(legView, trip, leg)
                }
        }

        private fun setFromToAirport(tripView: ViewGroup, fromIata: String?, toIata: String?) {
                // Both codes are required. The text first shows the codes, then each code is
                // replaced by its airport's cityOrNameOrIata when the lookup map contains it; a
                // code missing from the map stays as the raw code.
                if (fromIata == null || toIata == null) return
                tripView.findViewById<TextView>(R.id.fromTo).setTextFmt(R.string.from_to_oneway, fromIata, toIata)
                getAirportsByIata(listOf(fromIata, toIata)) { airports: Map<String, Airport>?, _: Boolean ->
                        if (airports == null || !isViewCreated()) return@getAirportsByIata
                        val fromAirport = airports[fromIata]
                        val toAirport = airports[toIata]
                        val fromCityName = fromAirport?.cityOrNameOrIata ?: fromIata
                        val toCityName = toAirport?.cityOrNameOrIata ?: toIata
                        tripView.findViewById<TextView>(R.id.fromTo).setTextFmt(R.string.from_to_oneway, fromCityName, toCityName)
                }
        }

        /**
         * Extension on a nullable TextView. With no date it returns before writing text or
         * starting a lookup. A null code shows as an empty string, and a successful lookup
         * rewrites the text with the airport code and name.
         */
        private fun TextView?.setTimeAirport(date: DateTime?, iata: String?) {
                val timeStr = date?.formatTime() ?: return
                setTextFmt(R.string.time_iata, timeStr, iata ?: "")
                getAirportByIata(iata) { result: NetRequestResult<Airport> ->
                        if (result !is Success) return@getAirportByIata
                        val airport = result.data
                        this@setTimeAirport.setTextFmt(R.string.time_iata_name, timeStr, airport.Code, airport.name ?: "")
                }
        }

        private fun setAircraft(textView: TextView?, equipmentCode: String?) {
                // Set to INVISIBLE first, so the view keeps its space in the layout until
                // setTextAndFadeIn shows the result.
                textView?.visibility = View.INVISIBLE // Hide until we have actual content.
                // Null, empty or "unknown" codes, in any letter case, show a dash at once and send
                // no request.
                if (equipmentCode.isNullOrEmpty() || equipmentCode.equals("unknown", ignoreCase = true)) {
                        setTextAndFadeIn(textView, "–")
                        return
                }
                val getEquipmentRequest = GetEquipmentRequest(activity, equipmentCode)
                getEquipmentRequest.execute { result: NetRequestResult<Equipment> ->
                        when (result) {
                                is Failure -> {
                                        setTextAndFadeIn(textView, "–")
                                        // A failed request also shows a dash, so the view never
                                        // stays invisible, and the error is reported via
                                        // trackError.
                                        getEquipmentRequest.trackError(result.error)
                                }
                                is Success -> {
                                        setTextAndFadeIn(textView, "${result.data.Description} (${result.data.Type})")
                                }
                        }
                }
        }

        private fun setTechnicalStopsText(technicalStops: List<String>?, techStopsView: TextView?) {
                // A null list leaves the text unchanged; the caller has already hidden the view
                // for a count of zero.
                technicalStops ?: return

                val techStopsCount = technicalStops.size
                // The plural phrase is built once from the count, before the lookup, and is reused
                // by the callback.
                val quantity: CharSequence? = getQuantityString(R.plurals.technical_stops, techStopsCount, techStopsCount)
                val iatas = ArrayList<String>(techStopsCount)
                getAirportsByIata(technicalStops) { airports: Map<String, Airport>?, _: Boolean ->
                        if (airports == null || !isViewCreated()) return@getAirportsByIata
                        // Cleared on each callback run, so a repeated invocation rebuilds the list
                        // instead of appending. For example, with stops ["ATH", "XYZ"] and only
                        // ATH found, the list becomes ATH's city or name followed by the raw
                        // "XYZ".
                        iatas.clear()
                        for (iata in technicalStops) {
                                val airport = airports[iata]
                                iatas.add(airport?.cityOrNameOrIata ?: iata)
                        }
                        techStopsView?.text = getString(R.string.technical_stop_msg, quantity, iatas.joinToString(", "))
                }
        }

        private fun setStopAirport(stopView: TextView?, durationStr: String, arrivalAirport: String?) {
                // Shows the raw code first. On success the code is replaced by the first non-empty
                // value among cityName, name and Code.
                stopView.setTextFmt(R.string.stop_in, durationStr, arrivalAirport ?: "")
                getAirportByIata(arrivalAirport) { result: NetRequestResult<Airport> ->
                        if (result !is Success) return@getAirportByIata
                        val airport = result.data
                        val airportCity = airport.cityName.takeIf { !it.isNullOrEmpty() }
                                ?: airport.name.takeIf { !it.isNullOrEmpty() } ?: airport.Code
                        stopView.setTextFmt(R.string.stop_in, durationStr, airportCity ?: "")
                }
        }

        private fun setBaggage(legView: View, trip: FlightsTrip<*>, leg: FlightsLeg?) {
                legView.findViewById<ImageView>(R.id.baggageIcon).apply {
                        // Only an explicit true shows the included icon; false, null or a null leg
                        // shows the not-included icon.
                        setImageDrawable(if (leg?.isBaggageIncludedInPrice == true) mBaggageIncluded else mBaggageNotIncluded)
                }
                // The whole baggage row is hidden once extra baggage has been purchased for the
                // journey.
                legView.findViewById<TableRow?>(R.id.baggageRow).apply { setVisibleIf(!hasExtraBaggagePurchased) }
                val airlineCode = leg?.carrier
                legView.findViewById<TextView>(R.id.freeBaggageText).apply { text = getFreeBaggageAllowanceText(leg) }
                legView.findViewById<TextView?>(R.id.extraBaggageText).setVisibleIf(trip.isExtraBaggageSupported)
                val handBaggageText = getHandBaggageText(airlineCode)
                // Hand-baggage text is shown only when the leg explicitly reports baggage as not
                // included and an airline-specific text exists. A null leg or a null flag counts
                // as included and keeps the text hidden.
                val isHandBaggageIncluded = leg?.isBaggageIncludedInPrice != false || handBaggageText.isNullOrEmpty()
                legView.findViewById<TextView>(R.id.handBaggageText).apply {
                        text = handBaggageText
                }.setVisibleIf(!isHandBaggageIncluded)
                val checkinExtraCostText = getCheckinExtraCostMessage(airlineCode)
                legView.findViewById<TextView>(R.id.checkinExtraCostText).apply {
                        text = checkinExtraCostText
                        // The check-in cost line is shown only when getCheckinExtraCostMessage
                        // returned a non-empty message.
                        setVisibleIf(!checkinExtraCostText.isNullOrEmpty())
                }
        }

        private val hasExtraBaggagePurchased: Boolean
                get() {
                        val journey = flightsJourney
                        // Only journeys that implement ExtraBaggageSelector can report a purchase;
                        // all others yield false.
                        return journey is ExtraBaggageSelector<*, *> && journey.hasExtraBaggagePurchased
                }

        /**
         * Builds the allowance text in this order: a generic line for ambiguous allowances,
         * otherwise the per-passenger text from format. The not-included line is used only when no
         * formatted text exists and no passenger type is missing. A note naming missing types is
         * appended, space-separated. With a null allowance and no missing types, the result is
         * empty.
         */
        private fun getFreeBaggageAllowanceText(leg: FlightsLeg?): String {
                val sb = StringBuilder()
                val fba = leg?.freeBaggageAllowance
                // When passengerTypeCounter is null, no types count as missing, and the formatted
                // text is skipped as well.
                val missing = passengerTypeCounter?.let { getMissingPassengerTypes(fba, it) }
                val hasMissing = !missing.isNullOrEmpty()
                if (fba != null) {
                        if (fba.isAmbiguous()) {
                                sb.append(getString(R.string.free_baggage_included))
                        } else {
                                val passengers = passengerTypeCounter
                                val fbaText: String? = passengers?.let { fba.format(resources, it) }
                                if (fbaText != null) {
                                        sb.append(fbaText)
                                } else if (!hasMissing) {
                                        sb.append(getString(R.string.free_baggage_is_not_included))
                                }
                        }
                }
                if (hasMissing) {
                        if (sb.isNotEmpty()) sb.append(" ")
                        sb.append(getString(R.string.for_info_about_fba_per_passenger_types, missing))
                }
                return sb.toString()
        }

        /**
         * A type counts as missing when the passenger mix contains it but the allowance has no
         * entry under its key. For example, with adults and infants and an allowance holding only
         * "ADT", only the infant label is returned. A null allowance marks every present type, and
         * the labels are joined with "/".
         */
        private fun getMissingPassengerTypes(fba: FlightsFreeBaggageAllowance<*>?, passengers: PassengerTypeCounter): String {
                val hasAdults = passengers.adultCount > 0
                val hasChildren = passengers.childrenCount > 0
                val hasInfants = passengers.infantCount > 0
                val missing = ArrayList<String>()
                if (hasAdults && fba?.get("ADT") == null) {
                        missing.add(getString(R.string.missing_fba_adult))
                }
                if (hasChildren && fba?.get("CHD") == null) {
                        missing.add(getString(R.string.missing_fba_child))
                }
                if (hasInfants && fba?.get("INF") == null) {
                        missing.add(getString(R.string.missing_fba_infant))
                }
                return missing.joinToString("/")
        }

        private fun getHandBaggageText(airlineCode: String?): String? {
                // The resource name embeds the airline code as a string template, so a null code
                // produces the name "baggage_extra_cost_null".
                return activity.getString("baggage_extra_cost_$airlineCode")
        }

        private fun getCheckinExtraCostMessage(airlineCode: String?): String? {
                val checkinExtraCost = context.getCheckinExtraCost(airlineCode)
                // A zero cost returns null, which hides the line; otherwise the formatted amount
                // fills the airline-specific resource.
                if (checkinExtraCost.isZero) return null
                return context.getString("checkin_extra_cost_$airlineCode", checkinExtraCost.format())
        }

}
