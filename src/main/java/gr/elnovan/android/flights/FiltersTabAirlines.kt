/*
 * Airlines tab of the flight filters: it fills airlinesLayout with one checkbox per available
 * airline id, then relabels the boxes with names sorted for the locale once getAirlines reports a
 * complete list. Each checkbox writes its id straight into selectedValues.mAirlines, and filterOut
 * reads that same set to drop journeys. The all and none buttons pass true or false to AllChecker
 * on the same layout.
 */
package gr.elnovan.android.flights

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import gr.elnovan.android.extensions.fragment.isViewCreated
import java.text.Collator
import java.util.Locale

class FiltersTabAirlines : FiltersTab() {

    init {
        layoutId = R.layout.flights_filters_tab_airline
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.allAirlines)
            .setOnClickListener(AllChecker(requireView().findViewById(R.id.airlinesLayout), true))
        requireView().findViewById<Button>(R.id.noneAirlines)
            .setOnClickListener(AllChecker(requireView().findViewById(R.id.airlinesLayout), false))
    }

    override fun filterOut(journey: Journey?): Boolean {
        // A journey is dropped if either trip fails, so one unselected carrier on the return hides
        // the whole journey.
        return filterOut(journey?.outTrip) || filterOut(journey?.retTrip)
    }

    // A trip is filtered out when any of its legs is flown by an airline that is not selected.
    private fun filterOut(trip: Trip?): Boolean {
        // When there is no selected set, or the trip or its legs are null, the chain yields null
        // and the elvis keeps the trip.
        return selectedValues?.mAirlines?.run {
            trip?.legs?.any { !contains(it.carrier) }
        } ?: false
    }

    override fun init() {
        // requireView would throw without a view, so init does nothing until the view exists and
        // state is not saved.
        if (isStateSavedOrNoActivity() || !isViewCreated()) {
            return
        }

        availableValues?.mAirlines?.also { availableAirlines ->
            selectedValues?.mAirlines?.also { selectedAirlines ->

                initCheckBoxesWithIds(availableAirlines, selectedAirlines)

                // Id-labelled boxes are built first, so the tab is not empty while names load.
                getAirlines(availableAirlines) { airlines, isCompleteList ->

                    if (airlines == null) {
                        return@getAirlines
                    }

                    // The callback may run after the view is gone, so the view is checked again
                    // before rebuilding.
                    if (isCompleteList && isViewCreated()) {
                        initCheckBoxesWithNames(airlines, selectedAirlines)
                    }
                }
            }
        }
    }

    private fun initCheckBoxesWithIds(
        availableAirlineIds: Set<String>,
        selectedAirlineIds: MutableSet<String>
    ) {
        // Clearing first keeps repeated init calls from stacking duplicate rows.
        requireView().findViewById<LinearLayout>(R.id.airlinesLayout).removeAllViews()
        for (airlineId in availableAirlineIds) {
            inflateFilterCheckBox(requireView().findViewById(R.id.airlinesLayout)) {
                initCheckBox(this, airlineId, airlineId, selectedAirlineIds)
            }
        }
    }

    private fun initCheckBoxesWithNames(
        airlines: Map<String, Airline>,
        selectedAirlineIds: MutableSet<String>
    ) {
        val sortedAirlines = sortAirlinesByName(airlines)

        requireView().findViewById<LinearLayout>(R.id.airlinesLayout).removeAllViews()
        for (sortedAirline in sortedAirlines) {
            inflateFilterCheckBox(requireView().findViewById(R.id.airlinesLayout)) {
                initCheckBox(this, sortedAirline.Name, sortedAirline.Id, selectedAirlineIds)
            }
        }
    }

    private fun initCheckBox(
        checkBox: CheckBox,
        name: String?,
        id: String?,
        selectedAirlineIds: MutableSet<String>
    ) {
        checkBox.text = name
        // The box is freshly inflated and has no listener yet, so setting its state here leaves
        // the set unchanged.
        checkBox.isChecked = selectedAirlineIds.contains(id)
        // A box with a null id gets no listener, so ticking it changes nothing.
        id?.also {
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    selectedAirlineIds.add(id)
                } else {
                    selectedAirlineIds.remove(id)
                }
            }
        }
    }

    private fun sortAirlinesByName(airlines: Map<String, Airline>): List<Airline> {
        // A Collator for the default locale orders names by that language's rules rather than by
        // raw character codes.
        return airlines.values.sortedWith(compareBy(Collator.getInstance(Locale.getDefault())) { it.Name })
    }
}
