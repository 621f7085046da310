/*
 * Filters flight journeys by outbound and return departure time, arrival time and trip duration,
 * using range seek bars built from the available and selected filter values. The fragment keeps
 * the search from onCreate, titles the outbound and return sections with city names once the view
 * exists, and init builds the bars only when the view and both value sets are present. Each bar's
 * listener writes the user's choice back into the selected values, which filterOut then reads to
 * decide whether a journey is hidden. Return controls are shown and built only for a search that
 * is not one-way.
 */
package gr.elnovan.android.flights

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import gr.elnovan.android.datetime.DateTime
import gr.elnovan.android.datetime.TimeRange
import gr.elnovan.android.datetime.minutes
import gr.elnovan.android.extensions.fragment.isViewCreated
import gr.elnovan.android.extensions.view.setVisibleIf
import gr.elnovan.android.widget.RangeSeekBar

class FiltersTabTimes() : FiltersTab() {
    private var mSearch: Search? = null

    init {
        layoutId = R.layout.flights_filters_tab_times
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept so that both the title lookup and init's one-way check use the same search.
        mSearch = search
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setAirportTitles(mSearch)
    }

    private fun setAirportTitles(search: Search?) {
        search?.let {
            // The lookup result can arrive after the view is gone, so the callback returns early
            // when the view is not created or no airports came back.
            getAirportsByIata(it) { airports, _ ->
                if(airports == null || !isViewCreated()) return@getAirportsByIata

                val from = airports[it.From]
                val to = airports[it.To]
                // Falls back to the code stored in the search when the airport or its city name is
                // missing.
                var fromCity = if (from?.cityName != null) from.cityName else it.From
                var toCity = if (to?.cityName != null) to.cityName else it.To

                val out = getString(R.string.from_to_oneway, fromCity, toCity)
                // The same string resource with the cities swapped gives the return title.
                val returnTitle = getString(R.string.from_to_oneway, toCity, fromCity)

                requireView().findViewById<TextView>(R.id.outTitle).text = out
                requireView().findViewById<TextView>(R.id.returnTitle).text = returnTitle
            }
        }
    }

    /**
     * Returns true to hide the journey; with no selected values nothing is filtered out.
     */
    override fun filterOut(journey: Journey?): Boolean {
        val values = selectedValues ?: return false

        var out = journey?.outTrip
        // Departure is tested on the first leg and arrival on the last leg; failing any single
        // test hides the journey.
        if(filterOutByDeparture(out?.firstLeg, values.mOutDepartureRange) || filterOutByArrival(out?.lastLeg, values.mOutArrivalRange)
            || filterOutByDuration(out, values.mOutTripDurationMin, values.mOutTripDurationMax))
            return true

        // Journeys without a return trip pass once the outbound checks succeed.
        if(journey?.retTrip == null)
            return false

        var ret = journey.retTrip
        if(filterOutByDeparture(ret?.firstLeg, values.mRetDepartureRange) || filterOutByArrival(ret?.lastLeg, values.mRetArrivalRange)
            || filterOutByDuration(ret, values.mRetTripDurationMin, values.mRetTripDurationMax))
            return true

        return false
    }

    private fun filterOutByDeparture(leg: Leg?, timeRange: TimeRange?): Boolean {
        // A missing leg or missing range never filters the journey out.
        return leg != null && timeRange != null && !timeRange.includes(leg.departureDate)
    }

    private fun filterOutByArrival(leg: Leg?, timeRange: TimeRange?): Boolean {
        return leg != null && timeRange != null && !timeRange.includes(leg.arrivalDate)
    }

    private fun filterOutByDuration(trip: Trip?, min: Int, max: Int): Boolean {
        if(trip == null)
            return false
        var duration = trip.DurationInMinutes
        // Both bounds are inclusive: with min 120 and max 300, a 300-minute trip passes and a
        // 301-minute trip is hidden.
        return (duration < min || duration > max)
    }

    override fun init() {
        // init can run before the view exists, and then builds nothing.
        if(!isViewCreated())
            return

        val values = availableValues
        val selectedValues = selectedValues

        if(values == null || selectedValues == null)
            return

        addRangeSeekBar (requireView().findViewById(R.id.outDepartureLayout), requireView().findViewById(R.id.outDepartureRange),
            values.mOutDepartureRange, selectedValues.mOutDepartureRange)
        addRangeSeekBar (requireView().findViewById(R.id.outArrivalLayout), requireView().findViewById(R.id.outArrivalRange),
            values.mOutArrivalRange, selectedValues.mOutArrivalRange)
        addSeekBarDuration(requireView().findViewById(R.id.outTripDuration), requireView().findViewById(R.id.outTripDurationText),
            values.mOutTripDurationMin, values.mOutTripDurationMax, selectedValues.mOutTripDurationMin, selectedValues.mOutTripDurationMax, true)

        val returnLayout = requireView().findViewById<LinearLayout>(R.id.returnTripLayout)
        // The return section is hidden when the search is missing or one-way, and the return bars
        // are then never built.
        returnLayout.setVisibleIf(mSearch != null && !mSearch!!.OneWay)
        if(mSearch == null || mSearch!!.OneWay)
            return
        addRangeSeekBar (requireView().findViewById(R.id.returnDepartureLayout), requireView().findViewById(R.id.returnDepartureRange),
            values.mRetDepartureRange, selectedValues.mRetDepartureRange)
        addRangeSeekBar (requireView().findViewById(R.id.returnArrivalLayout), requireView().findViewById(R.id.returnArrivalRange),
            values.mRetArrivalRange, selectedValues.mRetArrivalRange)
        addSeekBarDuration(requireView().findViewById(R.id.returnTripDuration), requireView().findViewById(R.id.returnTripDurationText),
            values.mRetTripDurationMin, values.mRetTripDurationMax, selectedValues.mRetTripDurationMin, selectedValues.mRetTripDurationMax, false)
    }

    private fun addRangeSeekBar(container: ViewGroup?, range: TextView?, availRange: TimeRange,
                                selectedRange: TimeRange) {
        container?.let {
            // Clearing first keeps repeated init calls from stacking several bars in one
            // container.
            it.removeAllViews()

            val rsb = RangeSeekBar(it.context)
            rsb.notifyWhileDragging = true
            // times snap to 5 minute steps
            rsb.setAbsoluteMinMaxValues(availRange.minInMillis, availRange.maxInMillis, 5.minutes.inMillis)

            // Read before the listener is attached, because the listener overwrites selectedRange
            // in place.
            val min = selectedRange.minInMillis
            val max = selectedRange.maxInMillis

            // Updates the shared selectedRange object on every move, and also while dragging, so
            // later filterOut calls see the new times.
            rsb.setOnRangeSeekBarChangeListener { bar, minValue, maxValue, fromUser ->
                selectedRange.set(minValue, maxValue)
                range?.text = selectedRange.formatDMaT()
            }

            rsb.setSelectedMinMaxValue(min, max)
            it.addView(rsb)

        }
    }

    private fun addSeekBarDuration(seekBar: RangeSeekBar, textView: TextView, min: Int, max: Int, selectedMin: Int, selectedMax: Int, isOut: Boolean) {
        seekBar.notifyWhileDragging = true
        // Durations are plain minutes here, so a step of 5 gives the same five-minute snapping as
        // the time bars.
        seekBar.setAbsoluteMinMaxValues(min, max, 5)
        seekBar.setSelectedMinMaxValue(selectedMin, selectedMax)
        // The text is set directly because the listener is not attached yet.
        setMinMaxDuration(textView, selectedMin, selectedMax)

        seekBar.setOnRangeSeekBarChangeListener { bar, minValue, maxValue, fromUser ->
            setMinMaxDuration(textView, minValue, maxValue)
            // isOut chooses whether the outbound or the return duration fields receive the new
            // bounds.
            if(isOut) {
                selectedValues?.mOutTripDurationMin = minValue.toInt()
                selectedValues?.mOutTripDurationMax = maxValue.toInt()
            }
            else {
                selectedValues?.mRetTripDurationMin = minValue.toInt()
                selectedValues?.mRetTripDurationMax = maxValue.toInt()
            }
        }

    }

    private fun setMinMaxDuration(textView: TextView, min: Number, max: Number) {
        // Both bounds are converted to Long and formatted into the route_times string.
        textView.text = getString(R.string.route_times, DateTime.formatDuration(min.toLong()),
            DateTime.formatDuration(max.toLong()))
    }
}
