/*
 * Price tab of the flight filters: it hides journeys by a price cap, by seat class and by baggage,
 * and binds those choices to a seek bar and checkboxes. init copies the available range and the
 * selected values into the views, then attaches listeners that write user changes straight back
 * into selectedValues, which filterOut reads. init returns early until the view exists and both
 * value sets are present, so it must run again once they are.
 */
package gr.elnovan.android.flights

import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.TextView
import gr.elnovan.android.common.getSeatClassL10n
import gr.elnovan.android.extensions.fragment.isViewCreated
import gr.elnovan.android.extensions.view.setVisibleIf
import gr.elnovan.android.money.Money
import java.util.Locale

class FiltersTabPrice : FiltersTab(), SeekBar.OnSeekBarChangeListener {

    init {
        layoutId = R.layout.flights_filters_tab_price
    }

    /**
     * A journey is hidden as soon as one test fails: its total cost, or the class or baggage of
     * either its outbound or its return trip.
     */
    override fun filterOut(journey: Journey?): Boolean =
        filterOutByPrice(journey?.totalCost)
                || filterOutByClass(journey?.outTrip) || filterOutByClass(journey?.retTrip)
                || filterOutByBaggage(journey?.outTrip) || filterOutByBaggage(journey?.retTrip)

    /**
     * Only costs strictly above the selected max are hidden; an equal cost, a null cost or no
     * selection keeps the journey.
     */
    private fun filterOutByPrice(totalCost: Money?): Boolean {
        val selectedValues = selectedValues
        return totalCost != null && selectedValues != null
                && totalCost > selectedValues.mPriceMax
    }

    /**
     * Hides a trip when none of its legs has a selected class. A null trip, null legs or a null
     * class set keeps it, but an empty leg list makes none return true, so that trip is hidden.
     */
    private fun filterOutByClass(trip: Trip?): Boolean {
        val selectedValues = selectedValues
        return selectedValues != null && selectedValues.mSeatClasses != null
                && trip?.let {
            it.legs?.none { selectedValues.mSeatClasses!!.contains(it.seatClass) }
        } ?: false
    }

    /**
     * Each box lets one kind of trip through: unchecking 'not included' hides trips missing
     * baggage on some leg, and unchecking 'included' hides trips with baggage on all legs, so both
     * unchecked hides every trip.
     */
    private fun filterOutByBaggage(trip: Trip?): Boolean {
        val selectedValues = selectedValues
        return selectedValues != null && trip != null
                && ((!selectedValues.mBaggagesNotIncluded && !trip.isBaggageIncludedInAllLegs)
                || (!selectedValues.mBaggagesIncluded && trip.isBaggageIncludedInAllLegs))
    }

    override fun init() {
        if (!isViewCreated()) {
            return
        }

        val availableValues = availableValues
        val selectedValues = selectedValues
        if (availableValues == null || selectedValues == null) {
            return
        }
        // Zero fraction digits make format() show whole amounts, matching the integer steps of the
        // seek bar.
        availableValues.mPriceMin.fractionDigits = 0
        availableValues.mPriceMax.fractionDigits = 0
        selectedValues.mPriceMax.fractionDigits = 0
        view!!.findViewById<TextView>(R.id.minPrice).text = availableValues.mPriceMin.format()
        view!!.findViewById<TextView>(R.id.maxPrice).text = availableValues.mPriceMax.format()
        view!!.findViewById<TextView>(R.id.filterPrice).text = selectedValues.mPriceMax.format()

        // The seek bar starts at 0 and is offset by the minimum, with amounts truncated by toInt:
        // for a range of 120 to 480 its max is 360, and a selected max of 300 gives progress 180.
        val initMinPrice = availableValues.mPriceMin.amount.toInt()
        val initMaxPrice = availableValues.mPriceMax.amount.toInt()
        view!!.findViewById<SeekBar>(R.id.priceSeekBar).max = initMaxPrice - initMinPrice
        view!!.findViewById<SeekBar>(R.id.priceSeekBar).setOnSeekBarChangeListener(this)

        val selectedMaxPrice = selectedValues.mPriceMax.amount.toInt()
        // The listener is attached before progress is set; onProgressChanged ignores this
        // non-user change, so the selected max is kept as it is.
        view!!.findViewById<SeekBar>(R.id.priceSeekBar).progress = selectedMaxPrice - initMinPrice

        // Economy, business and first map to fixed checkboxes, matched case-insensitively. Any
        // other class gets a new box inflated at the first-class index, which moves first class
        // one place later.
        availableValues.mSeatClasses.forEach { seatClass ->
            var cb: CheckBox? = null
            when (seatClass.lowercase(Locale.US)) {
                "economy" -> cb = view!!.findViewById(R.id.seatClassEconomy)
                "business" -> cb = view!!.findViewById(R.id.seatClassBusiness)
                "first" -> cb = view!!.findViewById(R.id.seatClassFirst)
            }
            // Unknown seat class: add a checkbox for it in front of the first-class one
            cb ?: run {
                val firstClassCheckBox = view!!.findViewById<CheckBox>(R.id.seatClassFirst)
                val firstClassParent = firstClassCheckBox.parent as ViewGroup
                val position = firstClassParent.indexOfChild(view!!.findViewById(R.id.seatClassFirst))
                inflateFilterCheckBox(
                    parent = firstClassParent,
                    position = position
                ) {
                    text = activity.getSeatClassL10n(seatClass)
                }
                // The new box now sits at the index the first-class box held before inflation.
                cb = firstClassParent.getChildAt(position) as CheckBox
            }
            // Only classes on offer are made visible. Each box adds or removes its class in the
            // selected set that filterOutByClass reads.
            cb.setVisibleIf(true)
            cb?.isChecked = selectedValues.mSeatClasses!!.contains(seatClass)
            cb?.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked)
                    selectedValues.mSeatClasses!!.add(seatClass)
                else
                    selectedValues.mSeatClasses!!.remove(seatClass)
            }
        }
        // The baggage flags are copied in first, then each listener writes user toggles back for
        // filterOutByBaggage.
        view!!.findViewById<CheckBox>(R.id.baggagesNotIncluded).isChecked = selectedValues.mBaggagesNotIncluded
        view!!.findViewById<CheckBox>(R.id.baggagesNotIncluded).setOnCheckedChangeListener { _, isChecked ->
            selectedValues.mBaggagesNotIncluded = isChecked
        }
        view!!.findViewById<CheckBox>(R.id.baggagesIncluded).isChecked = selectedValues.mBaggagesIncluded
        view!!.findViewById<CheckBox>(R.id.baggagesIncluded).setOnCheckedChangeListener { _, isChecked ->
            selectedValues.mBaggagesIncluded = isChecked
        }
    }

    /**
     * Only user drags change the cap. The new max is a copy of the current one built from minimum
     * plus progress: progress 180 over a minimum of 120 gives 300, which the label then shows.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, user: Boolean) {
        if (!user) {
            return
        }
        val availableValues = availableValues
        val selectedValues = selectedValues
        if (availableValues == null || selectedValues == null) {
            return
        }
        val initMinPrice = availableValues.mPriceMin.amount.toInt()
        selectedValues.mPriceMax = selectedValues.mPriceMax.copy(
            (initMinPrice + progress)
        )
        view!!.findViewById<TextView>(R.id.filterPrice).text = selectedValues.mPriceMax.format()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
