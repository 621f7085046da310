/*
 * Drives the flight search form: two airport autocomplete fields, a dates button, passenger
 * pickers and optional direct-only, airline and seat-class filters. It turns a valid form into a
 * search request followed by a journeys fetch. onViewCreated wires the widgets,
 * onViewStateRestored refills airports from saved prefill codes and from adapter lists stored in
 * args, and onAfterResumeViewStateFullyRestored may start a search by itself. createSearch
 * validates the form, saves the airports as prefill, shows a progress dialog tagged "createSearch"
 * and, on success, opens either the PM3 or the normal results page. onStop writes airports and
 * adapter lists back for the next restore.
 */
package gr.elnovan.android.flights

import android.widget.AdapterView
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.ActionBar
import gr.elnovan.android.ListManager
import gr.elnovan.android.calendar.CalendarButton
import gr.elnovan.android.common.Edilg
import gr.elnovan.android.common.PDActivity
import gr.elnovan.android.commondata.Airport
import gr.elnovan.android.config.Configuration
import gr.elnovan.android.config.OnConfigurationUpdatedListener
import gr.elnovan.android.extensions.context.getAirlineLogoUrl
import gr.elnovan.android.extensions.fragment.isViewCreated
import gr.elnovan.android.extensions.view.isSelected
import gr.elnovan.android.extensions.view.setFieldError
import gr.elnovan.android.ga.AutoCompleteEventTracker
import gr.elnovan.android.ga.GATracker
import gr.elnovan.android.netrequests.Failure
import gr.elnovan.android.netrequests.NetRequestResult
import gr.elnovan.android.netrequests.Success
import gr.elnovan.android.settings.AbstractPrefill
import gr.elnovan.android.widget.AirportAdapter
import gr.elnovan.android.widget.ClearableAutoCompleteTextView
import gr.elnovan.android.widget.ExpandableView
import gr.elnovan.android.widget.HintArrayAdapter
import gr.elnovan.android.widget.NumberPickerSpinner
import gr.elnovan.android.widget.ZeroThresAutoCompleteTextView
import java.text.ParseException

/**
 * Row layout and text view id passed to the ArrayAdapter base of AirlineAdapter; getAirlineView
 * inflates the same layout for airline rows.
 */
@LayoutRes
internal val ITEM_LAYOUT_ID = R.layout.flights_airline_item
@IdRes
internal val ITEM_TEXT_ID = R.id.airline_name

/**
 * Values returned by AirlineAdapter.getItemViewType; getViewTypeCount returns 2 to match them.
 */
private const val VIEW_TYPE_HEADER = 0
private const val VIEW_TYPE_AIRLINE = 1

private const val PREFILL_DEPARTURE = "departure"
private const val PREFILL_DESTINATION = "destination"

private const val FROM_ADAPTER_LIST = "fromAdapterList"
private const val TO_ADAPTER_LIST = "toAdapterList"

private const val INVALID_POSITION = AdapterView.INVALID_POSITION

/**
 * Cap on adults plus children plus infants, checked in createSearch; each picker alone allows up
 * to 8, so 8 adults and 2 children (10) pass the pickers but are rejected there.
 */
const val MAX_PASSENGERS_NUM = 9
const val MAX_ADULTS_NUM = 8
const val MAX_CHILDREN_NUM = 8
const val MAX_INFANTS_NUM = 8

class SearchPage : FlightsFragment() {

    /**
     * Set in the constructor, so the base fragment has its layout, subtitle and tracking page path
     * before any lifecycle callback runs.
     */
    init {
        layoutId = R.layout.flights_search
        subtitleId = R.string.search_for_flights
        gaPageUrl = "/dreamflight/search"
    }

    /**
     * These are lazy and call requireView(), so first use must come after the view exists; each
     * airport adapter is bound to its own progress view.
     */
    private val mFromAdapter by lazy { AirportAdapter(this, requireView().findViewById(R.id.fromProgress)) }
    private val mToAdapter by lazy { AirportAdapter(this, requireView().findViewById(R.id.toProgress)) }
    private val mAirlineAdapter by lazy { AirlineAdapter() }
    internal var mDatesButton: CalendarButton? = null

    /**
     * Resolved on every read from the adapter's items and the field's current text, so the result
     * changes as soon as either one changes.
     */
    private val fromAirport: Airport?
        get() = getAirport(mFromAdapter, requireView().findViewById<View>(R.id.airportFrom) as ClearableAutoCompleteTextView?)
    private val toAirport: Airport?
        get() = getAirport(mToAdapter, requireView().findViewById<View>(R.id.airportTo) as ClearableAutoCompleteTextView?)

    /**
     * Set by createSearchWithoutCache while the page is not interacting with the user; the next
     * onAfterResumeViewStateFullyRestored resets it and searches without cache.
     */
    private var mMustCreateSearchWithoutCache = false

    /**
     * Pairs the id sent in the search request with a string resource, which is resolved on each
     * read of description.
     */
    private inner class SeatClass(val id: String, @StringRes val descriptionId: Int) {
        val description: String
            get() = getString(descriptionId)
    }

    private val mSeatClassList = ArrayList<SeatClass>()

    /**
     * Spinner adapter over mSeatClassList with R.string.seat_class as hint; dropdown rows reuse
     * the same binding and show each class's description.
     */
    private inner class SeatClassAdapter : HintArrayAdapter<SeatClass>(this@SearchPage.activity, R.string.seat_class, mSeatClassList) {
        override fun setView(view: View, position: Int) {
            val item = getItem(position)
            val itemView = view.findViewById<TextView>(R.id.itemText)
            itemView.text = item?.description
        }

        override fun setDropDownView(view: View, position: Int) {
            setView(view, position)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Filled before onViewCreated attaches the spinner adapter; the id of the selected entry
        // becomes the seat class in createSearch.
        mSeatClassList.add(SeatClass("Y", R.string.seat_class_economy))
        mSeatClassList.add(SeatClass("C", R.string.seat_class_business))
        mSeatClassList.add(SeatClass("F", R.string.seat_class_first))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A single tracker instance serves as item-click listener for both airport fields.
        val tracker = AutoCompleteEventTracker()
        val airportFrom = requireView().findViewById<View?>(R.id.airportFrom) as ClearableAutoCompleteTextView?
        airportFrom?.setOnItemClickListener(tracker)
        val airportTo = requireView().findViewById<View?>(R.id.airportTo) as ClearableAutoCompleteTextView?
        airportTo?.setOnItemClickListener(tracker)

        // Reuses the CalendarButton already in datesContainer or adds a new one; createSearch
        // reads dates and the one-way state from it.
        mDatesButton = findOrAddChild(R.id.datesContainer) { CalendarButton(true) }

        //setup number pickers
        val adultsPicker = requireView().findViewById<NumberPickerSpinner?>(R.id.numOfAdults)
        // Adults range from 1, children and infants from 0, each up to its own maximum; the
        // combined total is capped separately in createSearch.
        adultsPicker?.setRange(1, MAX_ADULTS_NUM)
        val childrenPicker = requireView().findViewById<NumberPickerSpinner?>(R.id.numOfChildren)
        childrenPicker?.setRange(0, MAX_CHILDREN_NUM)
        val infantsPicker = requireView().findViewById<NumberPickerSpinner?>(R.id.numOfInfants)
        infantsPicker?.setRange(0, MAX_INFANTS_NUM)

        //setup seat class spinner
        val seatClass = requireView().findViewById<Spinner?>(R.id.seatClass)
        seatClass?.adapter = SeatClassAdapter()

        //setup swap airports button
        val swap = requireView().findViewById<ImageView>(R.id.swapAirports)
        // Both airports are read before either field is written, because setAirport on the origin
        // field changes what fromAirport returns.
        swap.setOnClickListener {
            val originAirport = fromAirport
            val destinationAirport = toAirport

            setAirport(requireView().findViewById(R.id.airportFrom), destinationAirport)
            setAirport(requireView().findViewById(R.id.airportTo), originAirport)
        }

        //setup search button
        requireView().findViewById<Button>(R.id.flightsSearchButton)
                .setOnClickListener { createSearch() }
    }

    /**
     * Airport adapters get their saved lists back from args first; then each field is bound to its
     * adapter and filled asynchronously from the prefill IATA code.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        val prefill = Prefill(context)
        val fromIata = prefill.departure
        val toIata = prefill.destination

        // These keys match the ones onStop uses to store the lists into args.
        mFromAdapter.restoreList(args, "fromAdapterList")
        mToAdapter.restoreList(args, "toAdapterList")
        // restoreAirport binds the adapter at once and returns the callback, which fills the field
        // only if the lookup succeeds while the view still exists.
        getAirportByIata(fromIata, restoreAirport(requireView().findViewById(R.id.airportFrom), mFromAdapter))
        getAirportByIata(toIata, restoreAirport(requireView().findViewById(R.id.airportTo), mToAdapter))
        val airlineTextView = requireView().findViewById<View?>(R.id.airline) as ZeroThresAutoCompleteTextView?
        airlineTextView?.setAdapter(mAirlineAdapter)
        val onlyDirectCheckBox = requireView().findViewById<CheckBox>(R.id.onlyDirect)
        // The more-options section opens without animation when the direct-only box is checked or
        // the isAutoCompleted/isSelected checks on the airline field and seat class spinner pass,
        // so restored options stay visible.
        if (onlyDirectCheckBox.isChecked || isAutoCompleted(requireView().findViewById(R.id.airline), 0) || requireView().findViewById<Spinner>(R.id.seatClass).isSelected(0)) {
            requireView().findViewById<ExpandableView>(R.id.moreOptionsExpandableView).expandWithoutAnimation()
        }
        // The header text follows the section's state: less options after expanding, more options
        // after collapsing; both end callbacks return early once isViewCreated() is false.
        requireView().findViewById<ExpandableView>(R.id.moreOptionsExpandableView).setOnChangedListener(object : ExpandableView.OnChangedListener {
            override fun onCollapseEnd(view: ExpandableView) {
                if (!isViewCreated()) return
                requireView().findViewById<TextView>(R.id.moreOptionsHeader).setText(R.string.more_options)
            }

            override fun onCollapseStart(view: ExpandableView) {
            }

            override fun onExpandEnd(view: ExpandableView) {
                if (!isViewCreated()) return
                // Scrolls by the section's bottom coordinate so that the opened options come into
                // view.
                requireView().findViewById<ScrollView>(R.id.scrollView).smoothScrollBy(0, view.bottom)
                requireView().findViewById<TextView>(R.id.moreOptionsHeader).setText(R.string.less_options)
            }

            override fun onExpandStart(view: ExpandableView) {
            }
        })
        // The listener is registered after the possible expand above, so for a section that is
        // already expanded the header text is set here instead.
        if (requireView().findViewById<ExpandableView>(R.id.moreOptionsExpandableView).isExpanded())
            requireView().findViewById<TextView>(R.id.moreOptionsHeader).setText(R.string.less_options)
    }

    /**
     * Clears shared journeys, localization and currency state from earlier searches, then starts
     * at most one search: a pending request first, else a deferred no-cache search, else one built
     * from the launching intent's parameters.
     */
    override fun onAfterResumeViewStateFullyRestored() {
        super.onAfterResumeViewStateFullyRestored()
        clearAllJourneys()
        clearFilteredJourneys()
        resetBookingPathLocalizationSettings()
        resetResultCurrencies()

        // This path goes through createSearch(), so cached results are allowed.
        if (isRequestPending())
            createSearch()
        else if (mMustCreateSearchWithoutCache) {
            mMustCreateSearchWithoutCache = false
            createSearch(false)
        } else if (wasStartedWithSearchParams()) {
            restoreValuesFromIntent()
            createSearch(false)
        }
    }

    /**
     * Saves the current airports as prefill and the adapter lists into args, which
     * onViewStateRestored reads back.
     */
    override fun onStop() {
        super.onStop()

        storeInput(fromAirport, toAirport)
        mFromAdapter.storeList(args, "fromAdapterList")
        mToAdapter.storeList(args, "toAdapterList")
    }

    /**
     * Persists departure and destination airport codes through AbstractPrefill; setting a null
     * airport removes the key instead of storing a value.
     */
    class Prefill(context: Context?) : AbstractPrefill(context) {
        val departure: String?
            get() = getString(DEPARTURE)

        val destination: String?
            get() = getString(DESTINATION)

        /**
         * Each key is read only under its own name; a null key reads nothing.
         */
        override fun getReadKeys(baseKey: String?): List<String> {
            return if (baseKey != null) listOf(baseKey) else emptyList()
        }

        fun setDeparture(fromAirport: Airport?) {
            setAirport(DEPARTURE, fromAirport)
        }

        fun setDestination(toAirport: Airport?) {
            setAirport(DESTINATION, toAirport)
        }

        private fun setAirport(key: String, airport: Airport?) {
            if (airport != null)
                // Only the airport Code is stored; onViewStateRestored later looks the airport up
                // again by this code.
                setString(key, airport.Code)
            else
                remove(key)
        }

        companion object {
            const val DEPARTURE = "departure"
            const val DESTINATION = "destination"
        }
    }

    /**
     * Replaces the title set by the base class with the flights string.
     */
    override fun setTitle(actionBar: ActionBar?) {
        super.setTitle(actionBar)
        actionBar?.setTitle(R.string.flights)
    }

    private fun storeInput(fromAirport: Airport?, toAirport: Airport?) {
        val prefill = Prefill(context)
        prefill.setDeparture(fromAirport)
        prefill.setDestination(toAirport)
    }

    /**
     * Default entry point, which allows cached results.
     */
    internal fun createSearch() {
        createSearch(true)
    }

    /**
     * When the page is not interacting with the user, the request is deferred through
     * mMustCreateSearchWithoutCache until the next resume.
     */
    fun createSearchWithoutCache() {
        if (isInteractingWithUser())
            createSearch(false)
        else
            mMustCreateSearchWithoutCache = true
    }

    /**
     * Checks run in order and stop at the first failure, marking the offending field: both
     * airports chosen from suggestions, origin and destination texts differ, dates valid, airports
     * resolvable from the adapters, and at most MAX_PASSENGERS_NUM passengers. Only after all of
     * them pass does it show the progress dialog and send the request.
     */
    private fun createSearch(useCache: Boolean) {
        if (!isAutoCompleted(requireView().findViewById(R.id.airportFrom), R.string.select_origin_airport)
                || !isAutoCompleted(requireView().findViewById(R.id.airportTo), R.string.select_destination_airport))
            return

        // Compares the displayed texts, not the airport codes.
        if (requireView().findViewById<ClearableAutoCompleteTextView>(R.id.airportFrom)?.text.toString() == requireView().findViewById<ClearableAutoCompleteTextView>(R.id.airportTo)?.text.toString()) {
            requireView().findViewById<ClearableAutoCompleteTextView>(R.id.airportTo)
                    .setFieldError(R.string.origin_destination_same)
            return
        }

        // A missing dates button counts as valid; the request then carries null dates and isOneWay
        // false.
        val isDatesValid = mDatesButton?.validateInput() ?: true
        if (!isDatesValid)
            return

        val originAirport = fromAirport
        val destinationAirport = toAirport
        // If either text no longer resolves to an adapter item, both fields are emptied so that
        // the user picks again.
        if (originAirport == null || destinationAirport == null) {
            requireView().findViewById<ClearableAutoCompleteTextView>(R.id.airportFrom).setText(null)
            requireView().findViewById<ClearableAutoCompleteTextView>(R.id.airportTo).setText(null)
            return
        }

        // Saved as prefill before the request, so the choice is kept even if the search fails.
        storeInput(originAirport, destinationAirport)

        val seatClassSpinner = requireView().findViewById<Spinner?>(R.id.seatClass)
        // Null when nothing is selected, in which case no seat class id is sent.
        val seatClass = seatClassSpinner?.selectedItem as SeatClass?

        val airlineTextView = requireView().findViewById<ZeroThresAutoCompleteTextView?>(R.id.airline)
        // Only the looked-up airline's Id is sent, so a null lookup leaves the airline filter out.
        val airline = getAirlineByName(airlineTextView?.text)

        // Example: 5 adults, 3 children and 2 infants give 10 > 9, so the error goes on the adults
        // picker and no request is made.
        val totalPassengers =
            requireView().findViewById<NumberPickerSpinner>(R.id.numOfAdults).getCurrent() +
                    requireView().findViewById<NumberPickerSpinner>(R.id.numOfChildren).getCurrent() +
                    requireView().findViewById<NumberPickerSpinner>(R.id.numOfInfants).getCurrent()
        if (totalPassengers > MAX_PASSENGERS_NUM) {
            requireView().findViewById<NumberPickerSpinner>(R.id.numOfAdults)
                    .setFieldError(getString(R.string.select_up_to_passengers, MAX_PASSENGERS_NUM))
            return
        }

        // The tag pairs this dialog with its dismiss calls, which run on failure here or when the
        // journeys fetch in onCreateSearchSuccess finishes with any result.
        showProgressDialog("createSearch", showCancel = true)
        val fromCode = originAirport.Code
        val toCode = destinationAirport.Code
        val isOneWay = mDatesButton?.isOneWay ?: false
        val fromDate = mDatesButton?.fromDate
        val toDate = mDatesButton?.toDate
        val isPm3Days = requireView().findViewById<CheckBox>(R.id.pm3_days).isChecked
        // The pickers are read again here rather than taken from totalPassengers.
        createSearch(
            fromCode,
            toCode,
            isOneWay,
            fromDate,
            toDate,
            isPm3Days,
            requireView().findViewById<CheckBox>(R.id.onlyDirect).isChecked,
            requireView().findViewById<NumberPickerSpinner>(R.id.numOfAdults).getCurrent(),
            requireView().findViewById<NumberPickerSpinner>(R.id.numOfChildren).getCurrent(),
            requireView().findViewById<NumberPickerSpinner>(R.id.numOfInfants).getCurrent(),
            airline?.Id,
            seatClass?.id,
            useCache
        ) { result ->
            when (result) {
                is Success -> onCreateSearchSuccess(result.data)
                is Failure -> {
                    dismissProgressDialog("createSearch")
                    onAnyRequestFailure(result.error)
                }
                else -> {}
            }
        }
    }

    /**
     * Applies booking-path localization and this search's currency rates before fetching journeys;
     * the progress dialog is dismissed whatever the journeys result is.
     */
    private fun onCreateSearchSuccess(search: Search) {
        setBookingPathLocalizationSettings()
        setResultCurrenciesRates(search.Currency)
        getJourneysFromCacheOrNetwork(search) { result ->
            dismissProgressDialog("createSearch")

            when (result) {
                is Success -> onGetJourneysSuccess(search, result.data)
                is Failure -> onAnyRequestFailure(result.error)
                else -> {}
            }
        }
    }

    /**
     * Returns without effect once the view is gone. An empty list is tracked and reported.
     * Otherwise the search is stored, and the pm3_days box, read at this moment, decides which
     * shared list is set and which results page opens.
     */
    private fun onGetJourneysSuccess(search: Search, journeyList: List<Journey>) {
        if (!isViewCreated())
            return

        if (journeyList.isEmpty()) {
            GATracker.trackNoResults(search.Id)
            showErrorDialog(R.string.no_results)
        } else {
            GATracker.trackSearchCompleted(label = "${search.From} - ${search.To}")
            this.search = search
            if (requireView().findViewById<CheckBox>(R.id.pm3_days).isChecked) {
                pm3Journeys = journeyList
                navigateToPage(PM3ResultsPage())
            } else {
                allJourneys = journeyList
                navigateToPage(ResultsPage())
            }
        }
    }

    /**
     * Looks up the adapter item that matches the field's text; returns null when the adapter is
     * null.
     */
    private fun getAirport(adapter: AirportAdapter?, actv: AutoCompleteTextView?): Airport? {
        return adapter?.getItem(actv?.text)
    }

    /**
     * True only on this fragment's first creation, while state is not saved and the activity's
     * intent carries search parameters.
     */
    private fun wasStartedWithSearchParams(): Boolean {
        return isFirstTimeCreated && !isStateSavedOrNoActivity() && (activity?.intent.hasSearchParameters ?: false)
    }

    /**
     * Fills the airports, the direct-only box and the dates from the intent; a ParseException
     * while reading the dates leaves the dates button unchanged after the other fields are already
     * set.
     */
    private fun restoreValuesFromIntent() {
        val activity = activity ?: return
        val i = activity.intent ?: return

        getAirportByIata(i.fromIata, restoreAirport(requireView().findViewById(R.id.airportFrom), mFromAdapter))
        getAirportByIata(i.toIata, restoreAirport(requireView().findViewById(R.id.airportTo), mToAdapter))
        requireView().findViewById<CheckBox>(R.id.onlyDirect).isChecked = i.onlyDirect
        try {
            val departureDate = i.departureDate
            val returnDate = i.returnDate
            mDatesButton?.setDates(departureDate, returnDate, 0)
            // A missing return date in the intent means a one-way trip.
            mDatesButton?.setOneWay(returnDate == null)
        } catch (ignored: ParseException) {
        }
    }

    /**
     * Binds the adapter right away and returns the callback for getAirportByIata, which writes the
     * airport only on Success while the view still exists.
     */
    private fun restoreAirport(actv: AutoCompleteTextView?, airportAdapter: AirportAdapter?): (NetRequestResult<Airport>) -> Unit {
        actv?.setAdapter(airportAdapter)
        return { result ->
            if (result is Success && isViewCreated() && actv != null && airportAdapter != null)
                setAirport(actv, result.data)
        }
    }

    /**
     * Shows the airport's full name, leaves the adapter holding just that airport (or nothing for
     * null), then closes the dropdown.
     */
    private fun setAirport(actv: AutoCompleteTextView?, airport: Airport?) {
        val adapter = actv?.adapter as? AirportAdapter
        actv?.setText(airport?.fullName)
        adapter?.clear()
        if (airport != null)
            adapter?.add(airport)
        actv?.dismissDropDown()
    }

    /**
     * Airline suggestions for the airline field: popular carriers first under one header, then the
     * rest under another. The backing items contain no headers; header positions are kept
     * separately, and every position-based override translates around them.
     */
    inner class AirlineAdapter : ArrayAdapter<Airline?>(this@SearchPage.activity, ITEM_LAYOUT_ID, ITEM_TEXT_ID), ListManager.OnUpdateListener<Airline?>, OnConfigurationUpdatedListener {

        /**
         * Refreshed from the activity's topCarriers on each update; the header positions are
         * recomputed in notifyDataSetChanged and stay INVALID_POSITION while their section is
         * absent.
         */
        internal var mPopularIdList: List<String>? = null
        internal var mPopularHeaderPosition = INVALID_POSITION
        internal var mAllHeaderPosition = INVALID_POSITION

        /**
         * Registers for airline list updates and for configuration changes of the hosting activity
         * when constructed.
         */
        init {
            val activity = flightsActivity
            val manager = activity?.airlineManager
            manager?.addOnUpdateListener(this)
            activity?.addOnConfigurationUpdateListener(this)
        }

        /**
         * Uses the hash of the airline Id; headers have a null item, and Kotlin's nullable
         * hashCode gives 0 for them.
         */
        override fun getItemId(position: Int): Long {
            val item = getItem(position)
            return item?.Id.hashCode().toLong()
        }

        /**
         * Removes and then re-adds this listener on the current airline manager, so it ends up
         * registered only once.
         */
        override fun onConfigurationUpdated(configuration: Configuration, oldConf: Configuration?) {
            val activity = flightsActivity
            val manager = activity?.airlineManager
            manager?.removeOnUpdateListener(this)
            manager?.addOnUpdateListener(this)
        }

        /**
         * Rebuilds the items with change notification paused: popular airlines in topCarriers
         * order (ids with no known airline are dropped), then the rest sorted by Name with popular
         * ids excluded. One notifyDataSetChanged at the end recomputes the headers.
         */
        override fun onUpdate(list: List<Airline?>) {
            setNotifyOnChange(false)
            clear()
            mPopularIdList = (context as PDActivity?)?.topCarriers
            mPopularIdList?.mapNotNull { getAirlineById(it) }?.forEach { add(it) }
            list.asSequence()
                    .sortedBy { it?.Name }
                    .filter { mPopularIdList == null || !mPopularIdList?.contains(it?.Id)!! }
                    .forEach { add(it) }
            notifyDataSetChanged()
        }

        // view type 0 is a header, 1 an airline
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            return if (getItemViewType(position) == VIEW_TYPE_HEADER) getHeaderView(position, convertView, parent) else getAirlineView(position, convertView, parent)
        }

        private fun getHeaderView(position: Int, convertView: View?, parent: ViewGroup): View {
            // convertView is reused only for the same view type, because getItemViewType separates
            // headers from airline rows.
            val view = convertView ?: inflate(R.layout.dropdown_list_header, parent)
            val headerTextView = view.findViewById<TextView>(R.id.text)
            // Any header not at mPopularHeaderPosition is the all-airlines header.
            headerTextView.setText(if (position == mPopularHeaderPosition) R.string.popular_airlines else R.string.all_airlines)
            return view
        }

        private fun getAirlineView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: inflate(ITEM_LAYOUT_ID, parent)
            val item = getItem(position)
            if (item != null) {
                view.findViewById<TextView?>(R.id.airline_name)?.text = item.Name
                // The logo URL built from the airline Id is handed to Edilg, with the airline_icon
                // view as target.
                val airlineLogoUrl = context?.getAirlineLogoUrl(item.Id)
                Edilg.with(this@SearchPage.activity)
                    .load(airlineLogoUrl)
                    .into(view.findViewById(R.id.airline_icon))
            }
            return view
        }

        private fun inflate(@LayoutRes layoutId: Int, parent: ViewGroup): View {
            return LayoutInflater.from(context).inflate(layoutId, parent, false)
        }

        override fun getItemViewType(position: Int): Int {
            return if (isHeaderInPosition(position)) VIEW_TYPE_HEADER else VIEW_TYPE_AIRLINE
        }

        /**
         * Headers map to null; other positions are shifted back to the backing index, and an index
         * past the backing list also yields null.
         */
        override fun getItem(position: Int): Airline? {
            if (isHeaderInPosition(position)) return null
            val shiftedPosition = translateToPositionWithoutHeaders(position)
            return if (shiftedPosition < super.getCount()) super.getItem(shiftedPosition) else null
        }

        /**
         * Backing count plus one for each header present; for example, 2 popular and 3 other
         * airlines give 5 + 2 = 7.
         */
        override fun getCount(): Int {
            return super.getCount() + (if (mPopularHeaderPosition != INVALID_POSITION) 1 else 0) + if (mAllHeaderPosition != INVALID_POSITION) 1 else 0
        }

        /**
         * Headers cannot be chosen, which is why areAllItemsEnabled returns false.
         */
        override fun isEnabled(position: Int): Boolean {
            return !isHeaderInPosition(position)
        }

        override fun areAllItemsEnabled(): Boolean {
            return false
        }

        override fun getViewTypeCount(): Int {
            return 2
        }

        /**
         * Ids come from airline Ids, as computed in getItemId.
         */
        override fun hasStableIds(): Boolean {
            return true
        }

        /**
         * Header positions are recomputed before observers are notified, so views see positions
         * that match the new items.
         */
        override fun notifyDataSetChanged() {
            calculateHeaderPositions()
            super.notifyDataSetChanged()
        }

        private fun isHeaderInPosition(position: Int): Boolean {
            return position == mPopularHeaderPosition || position == mAllHeaderPosition
        }

        /**
         * Scans the backing list up to the first non-popular airline. Example: A and B popular,
         * then C, D, E: A sets the popular header to 0, and C at index 2 puts the all header at 2
         * + 1 = 3. If item 0 is not popular, the all header is 0; with only popular items there is
         * no all header; with no items there is neither.
         */
        private fun calculateHeaderPositions() {
            mAllHeaderPosition = INVALID_POSITION
            mPopularHeaderPosition = mAllHeaderPosition
            for (i in 0 until super.getCount()) {
                val item = super@AirlineAdapter.getItem(i)
                if (mPopularIdList?.contains(item?.Id) == true) {
                    mPopularHeaderPosition = 0
                } else {
                    mAllHeaderPosition = i + if (mPopularHeaderPosition != INVALID_POSITION) 1 else 0
                    break
                }
            }
        }

        /**
         * Subtracts one for each header before the position. Example with headers at 0 and 3:
         * position 4 becomes 2 (C), and position 1 becomes 0 (A).
         */
        private fun translateToPositionWithoutHeaders(position: Int): Int {
            var shifts = 0
            if (mPopularHeaderPosition != INVALID_POSITION && position > mPopularHeaderPosition) shifts++
            if (mAllHeaderPosition != INVALID_POSITION && position > mAllHeaderPosition) shifts++
            return position - shifts
        }
    }

    /**
     * Reported to the base fragment as a top-level page.
     */
    override fun isTopLevelPage(): Boolean {
        return true
    }
}
