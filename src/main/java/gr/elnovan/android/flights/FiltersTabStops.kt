/*
 * Stops tab of the flight filters: it hides a journey when its outbound or return trip has a stop
 * count whose checkbox is off, and it binds the three stop checkboxes to the selected values. The
 * two buttons each get an AllChecker over the checkbox layout, one with true and one with false.
 * init needs the view and the selected values, then copies the flags into the boxes and attaches
 * listeners that write changes back.
 */
package gr.elnovan.android.flights

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import gr.elnovan.android.extensions.fragment.isViewCreated

class FiltersTabStops : FiltersTab() {

    init {
        layoutId = R.layout.flights_filters_tab_stops
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Button>(R.id.allStops)
            .setOnClickListener(AllChecker(view.findViewById<LinearLayout>(R.id.stopsFilterCbLayout), true))
        view.findViewById<Button>(R.id.noneStops)
            .setOnClickListener(AllChecker(view.findViewById<LinearLayout>(R.id.stopsFilterCbLayout), false))
    }

    override fun filterOut(journey: Journey?): Boolean =
        filterOut(journey?.outTrip) || filterOut(journey?.retTrip)

    /**
     * Stops are legs minus one, so 1 leg is non-stop, 2 legs is one stop, and 3 or more legs count
     * as more stops. A null trip, zero legs or no selection keeps the trip.
     */
    private fun filterOut(trip: Trip?): Boolean {

        if (trip == null || trip.legCount == 0)
            return false

        val selectedValues = selectedValues
        if (selectedValues == null)
            return false

        val stops = trip.legCount - 1
        return (!selectedValues.mNonStop && stops == 0)
                || (!selectedValues.mOneStop && stops == 1)
                || (!selectedValues.mMoreStops && stops > 1)
    }

    override fun init() {
        if (!isViewCreated()) {
            return
        }
        val selectedValues = selectedValues
        if (selectedValues == null) {
            return
        }
        with (view!!) {
            // The flags are copied into the boxes first, then the listeners store user toggles in
            // the selected values that filterOut reads.
            findViewById<CheckBox>(R.id.nonStop).isChecked = selectedValues.mNonStop
            findViewById<CheckBox>(R.id.oneStop).isChecked = selectedValues.mOneStop
            findViewById<CheckBox>(R.id.moreStops).isChecked = selectedValues.mMoreStops

            findViewById<CheckBox>(R.id.nonStop).setOnCheckedChangeListener { _, isChecked ->
                selectedValues.mNonStop = isChecked
            }
            findViewById<CheckBox>(R.id.oneStop).setOnCheckedChangeListener { _, isChecked ->
                selectedValues.mOneStop = isChecked
            }
            findViewById<CheckBox>(R.id.moreStops).setOnCheckedChangeListener { _, isChecked ->
                selectedValues.mMoreStops = isChecked
            }
        }
    }
}
