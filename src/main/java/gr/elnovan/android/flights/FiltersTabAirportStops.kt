/*
 * Shows a filter tab where the user ticks departure, arrival and stop airports and can require the
 * same airports both ways, then decides which journeys to hide. onViewCreated links each pair of
 * all and none buttons to one checkbox container and starts filling in the titles. init() rebuilds
 * those containers from availableValues. Each checkbox listener writes straight into the sets held
 * by selectedValues. filterOut later reads those same sets, so nothing has to be copied back when
 * the user changes a choice.
 */
package gr.elnovan.android.flights

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import gr.elnovan.android.extensions.fragment.isViewCreated
import gr.elnovan.android.netrequests.Success

class FiltersTabAirportStops : FiltersTab() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each pair of buttons is given the container that init() fills with checkboxes: the first
        // button passes true and the second passes false.
        requireView().findViewById<Button>(R.id.allDeps)
            .setOnClickListener(AllChecker(requireView().findViewById<LinearLayout>(R.id.departureInsertPoint), true))
        requireView().findViewById<Button>(R.id.noneDeps)
            .setOnClickListener(AllChecker(requireView().findViewById<LinearLayout>(R.id.departureInsertPoint), false))

        requireView().findViewById<Button>(R.id.allArrivals)
            .setOnClickListener(AllChecker(requireView().findViewById<LinearLayout>(R.id.arrivalInsertPoint), true))
        requireView().findViewById<Button>(R.id.noneArrivals)
            .setOnClickListener(AllChecker(requireView().findViewById<LinearLayout>(R.id.arrivalInsertPoint), false))

        requireView().findViewById<Button>(R.id.allStopAirports)
            .setOnClickListener(AllChecker(requireView().findViewById<LinearLayout>(R.id.stopInsertPoint), true))
        requireView().findViewById<Button>(R.id.noneStopAirports)
            .setOnClickListener(AllChecker(requireView().findViewById<LinearLayout>(R.id.stopInsertPoint), false))

        // The titles arrive asynchronously, so they may appear after the rest of the tab.
        setAirportTitles(search)

    }

    /**
     * The layout is chosen at construction, before any view exists.
     */
    init {
        layoutId = R.layout.flights_filters_tab_airportstops
    }

    /**
     * Does nothing when the search is null. The lookup callback checks isViewCreated because the
     * view may be gone when the airports arrive. A code missing from the result falls back to the
     * bare code. The arrival title swaps the two names, so From ATH and To LHR give a departure
     * title of Athens to London and an arrival title of London to Athens.
     */
    private fun setAirportTitles(paSearch: Search?) {
        paSearch?.let { search ->
            getAirportsByIata(search) { airports, _ ->
                if (airports != null && isViewCreated()) {

                    val fromAirport = airports[search.From]
                    val toAirport = airports[search.To]

                    val fromName = fromAirport?.cityName ?: search.From
                    val toName = toAirport?.cityName ?: search.To

                    val departureTitle = getString(R.string.from_to_oneway, fromName, toName)
                    val arrivalTitle = getString(R.string.from_to_oneway, toName, fromName)

                    requireView().findViewById<TextView>(R.id.depTitle).setText(departureTitle)
                    requireView().findViewById<TextView>(R.id.arrivalTitle).setText(arrivalTitle)

                }
            }
        }
    }


    /**
     * The checks run in order and the first one that rejects the journey decides, returning true
     * to hide it.
     */
    override fun filterOut(paJourney: Journey?): Boolean {
        if (filterOutByStopAirports(paJourney?.outTrip)) {
            return true
        }
        if (filterOutByStopAirports(paJourney?.retTrip)) {
            return true
        }
        if (filterOutByDepartureArrivalAirports(paJourney)) {
            return true
        }
        if (filterOutIfNotSameDepartureReturn(paJourney)) {
            return true
        }

        return false
    }

    /**
     * Returns true only when a leg after the first departs from an unselected stop airport. A null
     * trip or null selectedValues gives false. For legs ATH→MUC and MUC→LHR, only MUC is checked.
     * A direct trip has a legCount of 1, so the loop is empty and the trip is never rejected here.
     */
    private fun filterOutByStopAirports(poTrip: Trip?): Boolean {
        selectedValues?.let { userFilters ->
            poTrip?.let { trip ->
                // The first leg departs from the origin, so only later legs depart from stop airports
                for (i in 1 until trip.legCount) {
                    trip.getLeg(i)?.let { leg ->
                        if (!userFilters.mStopAirports.contains(leg.departureAirport)) {
                            return true
                        }
                    }
                }
            } ?: run {
                return false
            }
        }
        return false
    }


    /**
     * The outbound departure and the return arrival both count as departure airports. The outbound
     * arrival and the return departure both count as arrival airports. With out ATH→LHR and return
     * LHR→SKG, departures are {ATH, SKG} and arrivals are {LHR}, so unticking SKG hides the
     * journey. If either set is empty, this check hides nothing.
     */
    private fun filterOutByDepartureArrivalAirports(paJourney: Journey?): Boolean {

        val serverDepartureAirports = hashSetOf<String>()
        addIfNotNull(serverDepartureAirports, paJourney?.outDepartureAirport)
        addIfNotNull(serverDepartureAirports, paJourney?.retArrivalAirport)

        val serverArrivalAirports = hashSetOf<String>()
        addIfNotNull(serverArrivalAirports, paJourney?.outArrivalAirport)
        addIfNotNull(serverArrivalAirports, paJourney?.retDepartureAirport)

        selectedValues?.let { userFilters ->
            if (serverDepartureAirports.isNotEmpty() && serverArrivalAirports.isNotEmpty()) {
                if ( !(userFilters.mDepartureAirports.containsAll(serverDepartureAirports) &&
                            userFilters.mArrivalAirports.containsAll(serverArrivalAirports))) {
                    return true
                }
            }
        }

        return false
    }

    private fun addIfNotNull(sSet: MutableSet<String>, sString: String?) {
        sString?.let {
            sSet.add(sString)
        }
    }

    private fun filterOutIfNotSameDepartureReturn(paJourney: Journey?): Boolean {
        // The setting is read from the selected values, which the checkbox listener keeps up to
        // date, so this works whether or not the view exists.
        selectedValues?.let { userFilters ->
            if (userFilters.mSameDepartureReturnAirport) {
                // Applies only to round trips. With out ATH→LHR and return LHR→SKG, SKG differs
                // from ATH, so the journey is hidden.
                paJourney?.retTrip?.let {
                    if (paJourney.outDepartureAirport != paJourney.retArrivalAirport ||
                        paJourney.outArrivalAirport != paJourney.retDepartureAirport) {
                        return true
                    }
                }
            }
        }

        return false
    }


    /**
     * Returns early and builds nothing until the view exists and both value holders are set.
     */
    override fun init() {

        if (!isViewCreated()) {
            return
        }

        val availableValues = availableValues ?: return
        val selectedValues = selectedValues ?: return

        requireView().findViewById<CheckBox>(R.id.sameDepRet).isChecked = selectedValues.mSameDepartureReturnAirport
        // The listener captures this selectedValues object, so later clicks change the same
        // instance that filterOut reads.
        requireView().findViewById<CheckBox>(R.id.sameDepRet).setOnCheckedChangeListener { _, isChecked ->
            selectedValues.mSameDepartureReturnAirport = isChecked
        }

        initCheckBoxes(
            requireView().findViewById(R.id.departureInsertPoint),
            availableValues.mDepartureAirports,
            selectedValues.mDepartureAirports
        )

        initCheckBoxes(
            requireView().findViewById(R.id.arrivalInsertPoint),
            availableValues.mArrivalAirports,
            selectedValues.mArrivalAirports
        )

        initCheckBoxes(
            requireView().findViewById(R.id.stopInsertPoint),
            availableValues.mStopAirports,
            selectedValues.mStopAirports
        )

    }


    private fun initCheckBoxes(
        paPoint: ViewGroup?,
        paAvailValues: Set<String>,
        paSelectedValues: MutableSet<String>
    ) {

        // Clears the old checkboxes so that repeated init() calls do not stack duplicates.
        paPoint?.removeAllViews()

        for (iataCode in paAvailValues) {

            inflateFilterCheckBox(
                paPoint,
                null,
                checkBox = {

                    val originalText = iataCode
                    text = originalText

                    // Replace the IATA code with the full airport name once it is loaded
                    getAirportByIata(originalText) { it ->
                        when (it) {
                            is Success -> text = it.data.fullName
                            else -> {}
                        }
                    }

                    isChecked = paSelectedValues.contains(originalText)
                    setOnCheckedChangeListener { _, isChecked ->
                        when {
                            // Changes the shared selected set in place, so the next filterOut pass
                            // sees the new choice at once.
                            isChecked -> paSelectedValues.add(originalText)
                            else -> paSelectedValues.remove(originalText)
                        }
                    }
                } // checkbox
            )

        }

    } // initCheckBoxes()


} // class
