/*
 * Lists the user's price alerts, and each row also loads and shows matching flight results under
 * its alert. PriceAlertsAdapter.setupPriceAlertItem fills a row and starts getResults for it. If
 * the normal results fail or come back empty, getRelaxedResults requests relaxed results instead.
 * Reused row views are tagged with the alert they are loading for, so late responses meant for
 * another alert are dropped. Results are cached per alert id in mResultsPerAlert, and a persisted
 * per-alert flag decides whether a row shows the first three results or all of them, switched by a
 * show more/less row.
 */
package gr.elnovan.android.my

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ViewSwitcher

import androidx.appcompat.app.ActionBar
import androidx.collection.ArrayMap

import gr.elnovan.android.common.Edilg
import gr.elnovan.android.common.PDFragment
import gr.elnovan.android.commondata.CommonDataUtils
import gr.elnovan.android.datetime.DateTime
import gr.elnovan.android.extensions.context.getAirlineLogoUrl
import gr.elnovan.android.extensions.fragment.getDrawable
import gr.elnovan.android.extensions.fragment.getQuantityString
import gr.elnovan.android.extensions.fragment.persistent
import gr.elnovan.android.extensions.view.inflate
import gr.elnovan.android.extensions.view.reuseOrNew
import gr.elnovan.android.extensions.view.setCompoundDrawableRightEnd
import gr.elnovan.android.extensions.view.setTextAndTag
import gr.elnovan.android.extensions.view.setVisibleIf
import gr.elnovan.android.extensions.view.showChild
import gr.elnovan.android.flights.addSearchParameters
import gr.elnovan.android.ga.trackError
import gr.elnovan.android.netrequests.Failure
import gr.elnovan.android.netrequests.NetRequestResult
import gr.elnovan.android.netrequests.Success

/**
 * Number of results shown while collapsed. The more/less toggle appears only when an alert has
 * more than this many.
 */
private const val MAX_RESULTS_IN_LESS = 3
private const val SHOWING_MORE_RESULTS = "showingMoreResults"

class MyPriceAlertsPage : MyItemsListPage<PriceAlert>() {
    /**
     * Results keyed by alert id, filled only by successful non-empty responses and held in memory
     * only.
     */
    private val mResultsPerAlert = ArrayMap<String, List<PriceAlertResult>>()

    /**
     * Expanded state per alert id, persisted under "showingMoreResults" and empty by default. It
     * is replaced with a new map on each change rather than changed in place.
     */
    private var mIsShowingMoreResultsFor: Map<String, Boolean> by persistent("showingMoreResults") { emptyMap() }

    private var mDefaultLogo: Drawable? = null
    private var mCollapse: Drawable? = null

    init {
        gaPageUrl = "/my/price alerts"
    }

    override fun createItemsDetailsPage(item: PriceAlert?): PDFragment {
        return PriceAlertDetails(item)
    }

    override fun deleteItem(item: PriceAlert?, callback: (NetRequestResult<Any>) -> Unit) {
        deletePriceAlert(item, callback)
    }

    override fun clearPersisted() {
        super.clearPersisted()

        // Clearing persisted values collapses every alert again.
        mIsShowingMoreResultsFor = mutableMapOf()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mDefaultLogo = getDrawable(R.drawable.airline_logo_default)
        mCollapse = getDrawable(R.drawable.collapse)
    }

    override fun setTitle(actionBar: ActionBar?) {
        actionBar?.setTitle(R.string.my_price_alerts)
    }

    override fun createAdapter(items: List<PriceAlert>?): ListItemsAdapter {
        return PriceAlertsAdapter(items)
    }

    override fun getCachedItems(callback: (NetRequestResult<List<PriceAlert>>) -> Unit) {
        getCachedPriceAlerts(callback)
    }

    override fun refreshItems(callback: (NetRequestResult<List<PriceAlert>>) -> Unit) {
        // The list is flagged stale before the request. If the request fails the flag stays set,
        // and the next onStart reloads from the network instead of the cache.
        setItemsOutOfDate(true)

        // Mark the results of every listed alert as out of date too
        val count = mAdapter.count
        // Each listed alert's results are also flagged stale, so the next getResults or
        // getRelaxedResults for those rows bypasses the cache.
        for (i in 0 until count) {
            setPriceAlertResultsOutOfDate(mAdapter.getItem(i), true)
        }

        refreshPriceAlerts(callback)
    }

    override fun areItemsOutOfDate(): Boolean {
        // Without an activity the alerts count as up to date.
        return myActivity?.arePriceAlertsOutOfDate ?: false
    }

    override fun setItemsOutOfDate(outOfDate: Boolean) {
        setPriceAlertsOutOfDate(outOfDate)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Adds the add-alert action beside the refresh action that the base class inflates.
        inflater?.inflate(R.menu.add_price_alert_action, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when {
            item?.itemId == R.id.add_price_alert -> {
                addItem()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    fun pauseOrActivate(item: PriceAlert?) {
        // Sends a copy with the active flag flipped, and on success reloads the whole list from
        // the network so the row's icon reflects the new state.
        val updatedItem = item?.copy(active = !item.isActive())
        updatePriceAlert(updatedItem) { result ->
            if (result is Success) {
                getItems(false)
            }
        }
    }

    /**
     * A null receiver yields false, so the row code can pass its nullable alert straight in.
     * Specific dates also need isSpecificDates to be set.
     */
    private val PriceAlert?.hasSpecificDepartureDate: Boolean get() = this != null && isSpecificDates && departure_date != null
    private val PriceAlert?.hasSpecificReturnDate: Boolean get() = this != null && isSpecificDates && return_date != null
    /**
     * A flexible window needs both bounds; if either is missing the result is false and the date
     * line is hidden.
     */
    private val PriceAlert?.hasFlexibleDepartureDate: Boolean get() = this != null && isFlexible && min_departure_date != null && max_departure_date != null
    private val PriceAlert?.hasFlexibleReturn: Boolean get() = this != null && isFlexible && min_stay_duration != null && max_stay_duration != null


    private fun getResults(v: View, priceAlert: PriceAlert) {
        // The row is tagged first, so a response still in flight for the alert it previously
        // showed fails isFor and is ignored.
        markFor(v, priceAlert)

        showNoResultsMessageView(v, false)

        showResultsProgress(v)

        val request = GetPriceAlertResultsRequest(activity, priceAlert)

        // The cache is bypassed when this alert's results were flagged stale, for example by
        // refreshItems.
        if (isPriceAlertResultsOutOfDate(priceAlert)) {
            request.setUseCache(false)
        }

        request.execute { result ->
            when {
                // A failure falls back to relaxed results, and getRelaxedResults returns early if
                // the row has since been tagged for another alert.
                result is Failure -> {
                    request.trackError(result.error)

                    showNoResultsMessageView(v, true)

                    getRelaxedResults(v, priceAlert)
                }

                // A success for a row that now holds a different alert matches no branch and is
                // discarded.
                result is Success && isFor(v, priceAlert) -> {
                    if (result.data.isEmpty()) {
                        showNoResultsMessageView(v, true)

                        getRelaxedResults(v, priceAlert)
                    } else {
                        // An alert without an id is not cached, so setResultRowsMoreOrLess then
                        // finds no list and draws no result rows.
                        priceAlert.id?.let { id ->
                            mResultsPerAlert[id] = result.data
                        }

                        setPriceAlertResultsOutOfDate(priceAlert, false)

                        showNoResultsMessageView(v, false)

                        setResultRowsMoreOrLess(v, priceAlert)

                        showResultsList(v)
                    }
                }
            }
        }
    }

    private fun getRelaxedResults(v: View, priceAlert: PriceAlert) {
        // Stops if the row was rebound during the first request. Otherwise the tag is set again
        // for this second request.
        if (!isFor(v, priceAlert)) return

        markFor(v, priceAlert)

        val request = GetPriceAlertRelaxedResultsRequest(activity, priceAlert)

        if (isPriceAlertResultsOutOfDate(priceAlert)) {
            request.setUseCache(false)
        }

        request.execute { result ->
            when {
                result is Failure -> {
                    request.trackError(result.error)
                    // On failure the container is shown anyway, and the no-results message set by
                    // getResults stays visible.
                    showResultsList(v)
                }

                result is Success && isFor(v, priceAlert) -> {
                    // Empty relaxed results leave the plain no-results message. Non-empty ones
                    // keep the message and add a note that the rows below are relaxed matches.
                    if (result.data.isNotEmpty()) {
                        priceAlert.id?.let { id ->
                            mResultsPerAlert[id] = result.data
                        }

                        setPriceAlertResultsOutOfDate(priceAlert, false)

                        showNoResultsMessageView(v, true, getString(R.string.relaxed_results_below))
                        setResultRowsMoreOrLess(v, priceAlert)
                    }
                    showResultsList(v)
                }
            }
        }
    }

    private fun markFor(v: View, priceAlert: PriceAlert?) {
        // The tag is stored under the resultsContainer id as its key and holds the alert this row
        // is loading for.
        v.setTag(R.id.resultsContainer, priceAlert)
    }

    private fun isFor(v: View, priceAlert: PriceAlert?): Boolean {
        // An untagged row matches any alert. Otherwise the tag is compared with ==, which is
        // equals, so an equal alert counts as the same.
        return (v.getTag(R.id.resultsContainer) as PriceAlert?).let { it == null || priceAlert == it }
    }

    private fun showNoResultsMessageView(v: View, visible: Boolean, appendText: CharSequence? = null) {
        val noResultsTextView = v.findViewById<TextView>(R.id.noResultsText)
        noResultsTextView.setVisibleIf(visible)
        // The base text is reset on each call, so text appended earlier does not pile up. A null
        // or empty appendText adds nothing.
        noResultsTextView.setText(R.string.no_price_alert_results)
        if (appendText != null && appendText.isNotEmpty()) noResultsTextView.append(" $appendText")
    }

    private fun setResultRows(v: View, priceAlert: PriceAlert?, list: List<PriceAlertResult>?) {
        // The container is cleared first because rows are reused. Then one row is inflated per
        // result, followed by the toggle when it is needed.
        v.findViewById<LinearLayout>(R.id.resultsContainer).removeAllViews()
        list?.forEach { result ->
            v.findViewById<LinearLayout>(R.id.resultsContainer).inflate<View>(R.layout.my_price_alert_results_row) {
                setAirports(this, priceAlert, result.from, result.to)

                findViewById<TextView>(R.id.dates).text = DateTime.formatRangeMedium(result.departureDate, result.returnDate)
                // Only direct == true gives "direct"; null counts as with stops.
                findViewById<TextView>(R.id.changes).setHint(if (result.direct == true) R.string.direct else R.string.with_stops)

                val logoUrl = context?.getAirlineLogoUrl(result.airline)

                // mDefaultLogo is shown if the airline logo fails to load; it is assigned in
                // onViewCreated.
                Edilg.with(activity)
                    .load(logoUrl)
                    .error(mDefaultLogo)
                    .into(findViewById<ImageView>(R.id.airline_icon))

                findViewById<TextView>(R.id.price)?.apply {
                    text = result.price?.format()
                }

                // Tapping a result opens a flight search with that result's airports, dates and
                // direct flag.
                setOnClickListener {
                    goToFlightsResults(result)
                }
            }
        }
        appendShowMoreOrLessView(v, priceAlert, list)
    }

    private fun appendShowMoreOrLessView(itemView: View, priceAlert: PriceAlert?, resultsShowing: List<PriceAlertResult>?) {
        val list = mResultsPerAlert[priceAlert?.id]

        // Display only if we have more than 3 results
        if ((list?.size ?: 0) <= MAX_RESULTS_IN_LESS) return

        itemView.findViewById<LinearLayout>(R.id.resultsContainer).inflate<TextView>(R.layout.my_price_alert_show_more_less) {
            // The "see less" hint and collapse icon apply only when every result is showing, for
            // example 5 of 5. With 3 of 5 showing, the layout's own text stays.
            if (resultsShowing?.size == list?.size) {
                setHint(R.string.see_less)
                setCompoundDrawableRightEnd(mCollapse)
            }

            setOnClickListener {
                setResultRowsToggle(itemView, priceAlert)
            }
        }
    }

    private fun getResultsSubListForLess(priceAlert: PriceAlert?): List<PriceAlertResult>? {
        val list = mResultsPerAlert[priceAlert?.id]
        // For example, 5 cached results give max 3 and subList(0, 3), and 2 results give max 2.
        // With nothing cached the result is null, and no rows are drawn.
        val max = minOf(list?.size ?: MAX_RESULTS_IN_LESS, MAX_RESULTS_IN_LESS)
        return list?.subList(0, max)
    }

    private fun setResultRowsLess(v: View, priceAlert: PriceAlert?) {
        priceAlert?.id?.let { id ->
            mIsShowingMoreResultsFor = mIsShowingMoreResultsFor + (id to false)
        }
        setResultRows(v, priceAlert, getResultsSubListForLess(priceAlert))
    }

    private fun setResultRowsMore(v: View, priceAlert: PriceAlert?) {
        priceAlert?.id?.let { id ->
            mIsShowingMoreResultsFor = mIsShowingMoreResultsFor + (id to true)
        }
        setResultRows(v, priceAlert, mResultsPerAlert[priceAlert?.id])
    }

    private fun setResultRowsMoreOrLess(v: View, priceAlert: PriceAlert?) {
        if (isShowingMoreResultsFor(priceAlert)) {
            setResultRowsMore(v, priceAlert)
        } else {
            setResultRowsLess(v, priceAlert)
        }
    }

    fun setResultRowsToggle(v: View, priceAlert: PriceAlert?) {
        // Collapsing shrinks the row, so the list then jumps to that row's position.
        if (isShowingMoreResultsFor(priceAlert)) {
            setResultRowsLess(v, priceAlert)
            val itemsList = view!!.findViewById<ListView>(R.id.itemsList)
            val selectedPosition = itemsList.getPositionForView(v)
            itemsList.setSelection(selectedPosition)
        } else {
            setResultRowsMore(v, priceAlert)
        }
    }

    private fun isShowingMoreResultsFor(priceAlert: PriceAlert?): Boolean {
        // Null alerts and ids with no entry count as collapsed.
        return mIsShowingMoreResultsFor[priceAlert?.id] == true
    }

    fun goToFlightsResults(priceAlertResult: PriceAlertResult) {
        // No activity is started after the state is saved or when there is no activity.
        if (isStateSavedOrNoActivity()) return
        startActivity(Intent(getString(R.string.intent_action_flights)).addSearchParameters(
            priceAlertResult.from, priceAlertResult.to, priceAlertResult.departureDate,
            priceAlertResult.returnDate, priceAlertResult.direct))
    }

    fun setAirports(view: View?, priceAlert: PriceAlert?, from: String?, to: String?) {
        // one_way == true picks the one-way format; false or null gives the round-trip format.
        val fromToStringResId = if (priceAlert?.one_way == true) R.string.from_to_oneway else R.string.from_to_roundtrip

        // The IATA codes are shown at once and tagged with the alert id. The city version below
        // goes through setTextIfHasTagAndFadeIn with that same id, because the row may have been
        // rebound by the time the lookup returns.
        view?.findViewById<TextView>(R.id.fromToAirports).setTextAndTag(priceAlert?.id, getString(fromToStringResId, from, to))

        // Get the cities; if found, change text in case the tag (the price alert) has not changed
        val airportsList = listOf(from, to)
        CommonDataUtils.getAirportsByIata(activity, airportsList) { airportsMap, wereAllFound ->
            if (airportsMap == null || !wereAllFound) return@getAirportsByIata
            val originCity = airportsMap[from]?.cityOrNameOrIata ?: from
            val destCity = airportsMap[to]?.cityOrNameOrIata ?: to
            setTextIfHasTagAndFadeIn(view?.findViewById<TextView>(R.id.fromToAirports), priceAlert?.id, getString(fromToStringResId, originCity, destCity))
        }
    }

    private fun showResultsList(item: View) {
        item.findViewById<ViewSwitcher>(R.id.resultsSwitcher).showChild(item.findViewById<LinearLayout>(R.id.resultsContainer))
    }

    private fun showResultsProgress(item: View) {
        item.findViewById<ViewSwitcher>(R.id.resultsSwitcher).showChild(item.findViewById<ProgressBar>(R.id.resultsProgress))
    }

    private inner class PriceAlertsAdapter(items: List<PriceAlert>?) : ListItemsAdapter(items, R.layout.my_travel_buddy_list_item) {
        /**
         * Pause and play icons are loaded once per adapter and shared by all rows.
         */
        internal var mPause: Drawable? = getDrawable(android.R.drawable.ic_media_pause)
        internal var mActivate: Drawable? = getDrawable(android.R.drawable.ic_media_play)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            return parent.reuseOrNew(convertView, R.layout.my_price_alert_list_item) {
                setupPriceAlertItem(it, position)
            }
        }

        fun setupPriceAlertItem(itemView: View, position: Int) {
            val priceAlert = getItem(position)

            // Every row setup starts a results request, and whether it uses the cache depends on
            // the alert's stale flag.
            priceAlert?.let { getResults(itemView, it) }

            itemView.findViewById<TextView>(R.id.expired).visibility = if (priceAlert?.isExpired() == true) View.VISIBLE else View.INVISIBLE
            // The paused label is hidden for expired alerts, so at most one of the two labels is
            // visible.
            itemView.findViewById<TextView>(R.id.paused).visibility = if (priceAlert?.isPaused() == true && !priceAlert.isExpired()) View.VISIBLE else View.INVISIBLE

            itemView.findViewById<TextView>(R.id.title).text = priceAlert?.title

            // Anything not daily is shown as weekly, including a null alert.
            itemView.findViewById<TextView>(R.id.frequency).setText(if (priceAlert?.isFrequencyDaily == true) R.string.daily else R.string.weekly)

            itemView.findViewById<TextView>(R.id.maxPrice).text = getString(R.string.max_colon_price, priceAlert?.maxPrice?.format())
            itemView.findViewById<TextView>(R.id.maxPrice).setVisibleIf(priceAlert?.hasMaxPrice ?: false)

            val departureDateText = itemView.findViewById<TextView>(R.id.departureDate)
            // Specific dates are checked before flexible ones.
            if (priceAlert.hasSpecificDepartureDate) {
                departureDateText.setVisibleIf(true)
                departureDateText.text = getString(R.string.departure_colon_date, priceAlert?.departure_date?.formatDMaYd())
            } else if (priceAlert.hasFlexibleDepartureDate) {
                departureDateText.setVisibleIf(true)
                departureDateText.text = getString(R.string.departure_colon_date, DateTime.formatRangeShort(priceAlert?.min_departure_date, priceAlert?.max_departure_date))
            } else {
                departureDateText.setVisibleIf(false)
            }

            // The return line is visible only for round trips, but its text below is still
            // computed.
            itemView.findViewById<TextView>(R.id.returnDate).setVisibleIf(priceAlert?.isRoundTrip ?: false)

            val returnDateText = if (priceAlert.hasSpecificReturnDate) {
                getString(R.string.return_colon_date, priceAlert?.return_date?.formatDMaYd())
            } else if (priceAlert.hasFlexibleReturn) {
                // Equal bounds use the plural form with one count; for example, 7 and 7 give a
                // 7-day text, while 3 and 10 give the min–max form.
                if (priceAlert?.min_stay_duration == priceAlert?.max_stay_duration) {
                    getQuantityString(R.plurals.duration_colon_days, priceAlert?.min_stay_duration!!, priceAlert.min_stay_duration)
                } else {
                    getString(R.string.duration_colon_min_max_days, priceAlert?.min_stay_duration.toString(), priceAlert?.max_stay_duration.toString())
                }
            } else {
                ""
            }
            itemView.findViewById<TextView>(R.id.returnDate).text = returnDateText

            val departureDaysText = itemView.findViewById<TextView>(R.id.departureDays)
            // The day range needs a flexible alert with both days set. Equal days show the
            // single-day form.
            if (priceAlert?.isFlexible == true && priceAlert.min_departure_day != null && priceAlert.max_departure_day != null) {
                departureDaysText.setVisibleIf(true)
                val minDepartureDay = PriceAlertDetails.fromIntToDayOfWeek(priceAlert.min_departure_day)
                val maxDepartureDay = PriceAlertDetails.fromIntToDayOfWeek(priceAlert.max_departure_day)
                departureDaysText.text =
                    if (priceAlert.min_departure_day != priceAlert.max_departure_day) {
                        getString(R.string.days_colon_min_max, minDepartureDay.formatE(), maxDepartureDay.formatE())
                    } else {
                        getString(R.string.day_colon_day, minDepartureDay.formatE())
                    }
            } else {
                departureDaysText.setVisibleIf(false)
            }

            itemView.findViewById<ImageButton>(R.id.pauseActivate).setImageDrawable(if (priceAlert?.isActive() == true) mPause else mActivate)
            // Shown only when isExpired() is false, so it is hidden both for expired alerts and
            // for a null alert.
            itemView.findViewById<ImageButton>(R.id.pauseActivate).setVisibleIf(priceAlert?.isExpired() == false)

            itemView.findViewById<LinearLayout>(R.id.showDetails).setOnClickListener { showItemDetails(priceAlert) }
            itemView.findViewById<ImageButton>(R.id.pauseActivate).setOnClickListener { pauseOrActivate(priceAlert) }
            // Deleting opens a confirmation dialog instead of deleting at once.
            itemView.findViewById<ImageButton>(R.id.delete).setOnClickListener { showConfirmDeletePriceAlertDialog(priceAlert) }
        }
    }
}
