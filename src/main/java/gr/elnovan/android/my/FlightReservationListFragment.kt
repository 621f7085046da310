/*
 * Lists the user's flight reservations page by page, filtered by the cancelled, paid and flown
 * flags set in the arguments. Request parameters and the pages obtained so far are PersistentValue
 * properties stored under a subdirectory per listId, so a restarted fragment can show them without
 * fetching again. setupList decides what to show from the pages. getFlightReservations fetches the
 * page named in the parameters, and the success and failure handlers update pages and parameters
 * before calling setupList again. Scrolling near the end requests the next page while
 * mGetNextPageOnScrollToBottom is set, and swipe-to-refresh starts again from page one without
 * cache.
 */
package gr.elnovan.android.my

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ViewAnimator

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import gr.elnovan.android.PersistentValue
import gr.elnovan.android.commondata.Airport
import gr.elnovan.android.commondata.CommonDataUtils
import gr.elnovan.android.datetime.DateTime
import gr.elnovan.android.extensions.collections.isNullOrEmpty
import gr.elnovan.android.extensions.collections.lastItem
import gr.elnovan.android.extensions.fragment.intInArgs
import gr.elnovan.android.extensions.fragment.isViewCreated
import gr.elnovan.android.extensions.view.inflate
import gr.elnovan.android.extensions.view.reuseOrNew
import gr.elnovan.android.extensions.view.setTextAndTag
import gr.elnovan.android.extensions.view.showChild
import gr.elnovan.android.netrequests.Failure
import gr.elnovan.android.netrequests.NetRequestResult
import gr.elnovan.android.netrequests.Success
import gr.elnovan.android.settings.LegacyAppSettings

import kotlin.math.min

private const val RESULTS_PAGES = "resultsPages"
private const val PARAMETERS = "parameters"
private const val LIST_ID = "listId"
private const val PAID = "paid"
private const val FLOWN = "flown"
private const val CANCELLED = "cancelled"
private const val USER_LEARNED_SWIPE_TO_REFRESH = "userLearnedSwipeToRefreshForFlightReservations"

/**
 * A page shorter than this size is taken as the last page.
 */
private const val PAGE_SIZE = 20

class FlightReservationListFragment() : MyFragment()
{
    init
    {
        layoutId = R.layout.my_flight_reservation_list
    }
    /**
     * listId is kept in the arguments and also selects the persistence subdirectory, so lists with
     * different ids keep separate pages.
     */
    constructor(listId: Int): this()
    {
        this.listId = listId
    }

    private var listId: Int by intInArgs("listId", 0)

    /**
     * Created on first use; it stays null if the fragment has no context at that moment.
     */
    private val mAdapter: FlightReservationAdapter? by lazy {
        context?.let { FlightReservationAdapter(it) }
    }
    private var mStoredFlags: StoredFlags? = null
    private var mSwipeHintView: View? = null
    private var mLoadingView: View? = null
    /**
     * Prevents duplicate page requests: it is cleared before each request and set again only when
     * more pages remain.
     */
    internal var mGetNextPageOnScrollToBottom = false

    private var mParameters: GetFlightReservationsRequest.Parameters by PersistentValue("parameters", { defaultParameters() },
        ParametersRestorer(this), ParametersStorer(this))

    private var mResultsPages: List<ResultsPage> by PersistentValue("resultsPages", { emptyList<ResultsPage>() },
        ResultsPagesRestorer(this), ResultsPagesStorer(this))

    /**
     * One page of reservations as returned by a single request.
     */
    class ResultsPage: ArrayList<FlightReservation>()

    /**
     * Resets the parameters to page one and drops all pages, so the next setupList fetches again.
     */
    override fun clearPersisted()
    {
        super.clearPersisted()
        mParameters = defaultParameters()
        mResultsPages = emptyList()
    }

    /**
     * The flags are read from the arguments only in defaultParameters, so they take effect when
     * parameters are rebuilt; each setter returns the same fragment for chaining.
     */
    fun setCancelled(cancelled: Boolean): FlightReservationListFragment
    {
        return setArgument("cancelled", cancelled)
    }

    fun setPaid(paid: Boolean): FlightReservationListFragment
    {
        return setArgument("paid", paid)
    }

    fun setFlown(flown: Boolean): FlightReservationListFragment
    {
        return setArgument("flown", flown)
    }

    private fun setArgument(key: String, value: Boolean): FlightReservationListFragment
    {
        args.putBoolean(key, value)
        return this
    }

    override fun onAttach(context: Context)
    {
        super.onAttach(context)
        mStoredFlags = context.let { StoredFlags(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // The loading footer is inflated against the list but not attached here; it is added
        // further down.
        mLoadingView = requireView().findViewById<ListView?>(R.id.flightReservationList).inflate(R.layout.results_loading, false)

        // The swipe hint header is added only until the user has once used swipe-to-refresh.
        if (mStoredFlags?.hasUserLearnedSwipeToRefresh() == false) {
            mSwipeHintView = requireView().findViewById<ListView?>(R.id.flightReservationList).inflate(R.layout.swipe_hint, false)
            requireView().findViewById<ListView?>(R.id.flightReservationList).addHeaderView(mSwipeHintView)
        }
        // The footer cannot be selected, and header and footer are both added before the adapter
        // is set.
        requireView().findViewById<ListView?>(R.id.flightReservationList).addFooterView(mLoadingView, null, false)
        requireView().findViewById<ListView?>(R.id.flightReservationList).adapter = mAdapter
        requireView().findViewById<ListView?>(R.id.flightReservationList).setOnScrollListener(object : AbsListView.OnScrollListener
        {
            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int)
            {
                // Example: with 10 visible rows the threshold is min(10, 5) = 5, so with the first
                // visible row at 0 and 14 items in total, 0 + 10 + 5 >= 14 triggers the next page.
                val threshold = 5
                val effectiveThreshold = min(visibleItemCount, threshold)
                // Request the next page once the end of the list comes near.
                if (0 != visibleItemCount && firstVisibleItem + visibleItemCount + effectiveThreshold >= totalItemCount && mGetNextPageOnScrollToBottom) {
                    showLoadingView()
                    getFlightReservations()
                }
            }

            override fun onScrollStateChanged(v: AbsListView, state: Int) {}
        })
        requireView().findViewById<ListView?>(R.id.flightReservationList).onItemClickListener =
            object : AdapterView.OnItemClickListener
            {
                override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long)
                {
                    val flightReservation = parent.getItemAtPosition(position) as FlightReservation?
                    onSelected(flightReservation)
                }
            }
        setupSwipeRefreshLayout()

        requireView().findViewById<Button>(R.id.retryButton).setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View)
            {
                showProgress()
                refreshFlightReservations()
            }
        })
    }

    override fun onStart()
    {
        super.onStart()
        setupList()
    }

    /**
     * Always starts at page 1 with PAGE_SIZE rows; flags that are missing from the arguments read
     * as false.
     */
    private fun defaultParameters() = GetFlightReservationsRequest.Parameters(
        page = 1,
        page_size = PAGE_SIZE,
        cancelled = args.getBoolean("cancelled"),
        paid = args.getBoolean("paid"),
        flown = args.getBoolean("flown")
    )

    /**
     * With no pages, shows progress and fetches. Otherwise it removes the loading footer when the
     * last page was short, or enables paging on scroll, and then shows either the empty message or
     * the list.
     */
    private fun setupList()
    {
        if (mResultsPages.isEmpty()) {
            showProgress()
            getFlightReservations()
        }
        else
        {
            if (allPagesAreObtained())
            {
                rmLoadingView()
            }
            else
            {
                mGetNextPageOnScrollToBottom = true
            }
            if (noResultsAreObtained())
            {
                showNoResults()
            }
            else
            {
                mAdapter?.update(mResultsPages)
                showList()
            }
        }
    }

    /**
     * Resets to page one with no pages and fetches without the cache.
     */
    private fun refreshFlightReservations()
    {
        mParameters = defaultParameters()
        mResultsPages = emptyList()
        getFlightReservations(withCache = false)
    }

    private fun getFlightReservations(withCache: Boolean = true)
    {
        mGetNextPageOnScrollToBottom = false
        getFlightReservations(mParameters, withCache) { result: NetRequestResult<ResultsPage> ->
            when (result) {
                is Failure -> onGetFlightReservationsFailure(result.error)
                is Success -> onGetFlightReservationsSuccess(result.data)
            }
        }
    }

    /**
     * False when there are no pages yet; for example, a last page of 20 means more may follow,
     * while one of 7 ends the list.
     */
    private fun allPagesAreObtained(): Boolean
    {
        return mResultsPages.lastItem?.size?.let { it < PAGE_SIZE } ?: false
    }

    private fun noResultsAreObtained(): Boolean
    {
        // The list is empty only when it is complete and its first page has no items.
        return allPagesAreObtained() && mResultsPages[0].isNullOrEmpty()
    }

    /**
     * Results that arrive after the view is gone are ignored; otherwise the refresh spinner stops
     * and the list is enabled again.
     */
    private fun onGetFlightReservationsFailure(ex: Exception)
    {
        if (isViewCreated())
        {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            requireView().findViewById<ListView>(R.id.flightReservationList).isEnabled = true

            // A failed first page leaves nothing to show; a failed later page stays next and is
            // requested again on scrolling.
            if (mParameters.page == 1)
                showNoResults()
            else
            {
                // After page n fails, n - 1 pages are held, so the page goes back to n and the
                // next scroll requests it again.
                mParameters = mParameters.copy(page = mResultsPages.size + 1)
                setupList()
            }
        }
    }

    private fun onGetFlightReservationsSuccess(flightReservations: ResultsPage)
    {
        if (isViewCreated())
        {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            requireView().findViewById<ListView>(R.id.flightReservationList).isEnabled = true
            addOrSetResultsPage(flightReservations)
            setupList()
        }
    }

    /**
     * Example: with 2 pages held and page 3 requested, index 2 equals the size, so the page is
     * appended and the next request becomes page 4.
     */
    private fun addOrSetResultsPage(flightReservations: ResultsPage)
    {
        // Replace a page that was already obtained, otherwise append it and move on to the next page.
        val pageIndex = mParameters.page - 1
        if (pageIndex < mResultsPages.size)
        {
            val resultsPages = mResultsPages.toMutableList()
            resultsPages.set(pageIndex, flightReservations)
            mResultsPages = resultsPages
        }
        else
        {
            mResultsPages = mResultsPages + listOf(flightReservations)
            mParameters = mParameters.copy(page = mResultsPages.size + 1)
        }
    }

    private fun showProgress()
    {
        requireView().findViewById<ViewAnimator>(R.id.content).showChild(requireView().findViewById<ProgressBar?>(R.id.progress))
    }

    private fun showList()
    {
        requireView().findViewById<ViewAnimator>(R.id.content).showChild(requireView().findViewById<SwipeRefreshLayout?>(R.id.swipeRefreshLayout))
    }

    private fun showNoResults()
    {
        requireView().findViewById<ViewAnimator>(R.id.content).showChild(requireView().findViewById<LinearLayout?>(R.id.noResultsText))
    }

    /**
     * The footer is added again only when the list has an adapter and no footer; rmLoadingView
     * takes it away once a short last page arrives.
     */
    private fun showLoadingView()
    {
        if (requireView().findViewById<ListView>(R.id.flightReservationList).adapter != null)
        {
            if (requireView().findViewById<ListView>(R.id.flightReservationList).footerViewsCount == 0)
                requireView().findViewById<ListView>(R.id.flightReservationList).addFooterView(mLoadingView, null, false)
        }
    }

    private fun rmLoadingView(): Boolean
    {
        return requireView().findViewById<ListView>(R.id.flightReservationList).adapter != null
                && requireView().findViewById<ListView>(R.id.flightReservationList).removeFooterView(mLoadingView)
    }

    private fun rmSwipeHintView(): Boolean
    {
        return requireView().findViewById<ListView>(R.id.flightReservationList).adapter != null
                && requireView().findViewById<ListView>(R.id.flightReservationList).removeHeaderView(mSwipeHintView)
    }

    /**
     * A position with no reservation item is ignored; otherwise the reservation becomes the shared
     * selection that the details page reads.
     */
    private fun onSelected(flightReservation: FlightReservation?)
    {
        if (null == flightReservation)
            return

        selectedFlightReservation = flightReservation
        navigateToPage(FlightReservationDetailsPage())
    }

    private fun setupSwipeRefreshLayout()
    {
        // Set the color scheme.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeResources(
            R.color.price_green,
            R.color.auto_cancel, R.color.price_green, R.color.auto_cancel
        )

        // Set the pull to refresh listener.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener
        {
            // Disables the list until a result arrives, records that the user knows the gesture
            // and removes the hint header before refreshing.
            override fun onRefresh()
            {
                requireView().findViewById<ListView>(R.id.flightReservationList).isEnabled = false
                mStoredFlags?.setUserLearnedSwipeToRefresh(true)
                rmSwipeHintView()
                refreshFlightReservations()
            }
        })
    }

    /**
     * Keeps the persisted pages and parameters of each listId apart.
     */
    override val persistSubdirectory: String
        get() = super.persistSubdirectory + listId

    private inner class FlightReservationAdapter
    internal constructor(context: Context,

        ) :
            ArrayAdapter<FlightReservation?>(context, R.layout.my_flight_reservation_item)
    {
        // Change notifications are off while the adapter is refilled and are sent once at the end;
        // the pages are flattened in order into one list.
        fun update(resultsPages: List<ResultsPage>?)
        {
            setNotifyOnChange(false)
            clear()
            for (flightReservation in resultsPages?.flatMap { it } ?: emptyList()) {
                add(flightReservation)
            }
            notifyDataSetChanged()
        }

        override fun getView(position: Int, view: View?, parent: ViewGroup): View?
        {
            // Round trips show a range from the outbound to the return departure, while one-way
            // reservations show only the outbound departure.
            return parent.reuseOrNew(view, R.layout.my_flight_reservation_item) {
                getItem(position)?.let { flightReservation ->
                // Dates Range:
                val outbound = flightReservation.outDepartureDate
                val inbound = flightReservation.retDepartureDate
                it.findViewById<TextView>(R.id.places).setFromToAirport(flightReservation)
                val dates = it.findViewById<TextView>(R.id.dates)
                    dates.text = if (flightReservation.isOneWay)
                        outbound?.formatEaDMaYdT()
                    else
                        DateTime.formatRangeMediumTime(outbound, inbound)

                // Details:
                val reservationCode = it.findViewById<TextView>(R.id.reservationCode)
                reservationCode.text = flightReservation.pnr
            }}
        }

        private fun TextView.setFromToAirport(flightReservation: FlightReservation?)
        {
            val fromIata = flightReservation?.outDepartureAirport
            val toIata = flightReservation?.outArrivalAirport

            // The airport codes are shown first, with the reservation set as the view's tag, and
            // the same reservation is passed again with the city-based text once the airport
            // lookup answers.
            setTextAndTag(flightReservation, getString(
                if (flightReservation?.isOneWay == true) R.string.from_to_oneway else R.string.from_to_roundtrip
            ,
                    fromIata, toIata))
            CommonDataUtils.getAirportsByIata(this@FlightReservationAdapter.context, listOf(fromIata, toIata))
            { airports, success ->
                if (null == airports)
                    return@getAirportsByIata

                if (success && isViewCreated())
                {
                    val fromAirport = airports[fromIata]
                    val toAirport = airports[toIata]
                    // An airport missing from the lookup falls back to its code.
                    val fromPlace = fromAirport?.cityOrNameOrIata ?: fromIata

                    val toPlace = toAirport?.cityOrNameOrIata ?: toIata

                    setTextIfHasTagAndFadeIn(this@setFromToAirport, flightReservation, activity?.getString(
                        if (flightReservation?.isOneWay == true) R.string.from_to_oneway else R.string.from_to_roundtrip
                    ,
                            fromPlace, toPlace
                        )
                    )
                }
            }
        }
    }

    /**
     * Stores the swipe hint flag in the app settings under a fixed key.
     */
    private class StoredFlags(context: Context): LegacyAppSettings(context)
    {
        fun hasUserLearnedSwipeToRefresh() = getBoolean("userLearnedSwipeToRefreshForFlightReservations")
        fun setUserLearnedSwipeToRefresh(value: Boolean)
        {
            setBoolean("userLearnedSwipeToRefreshForFlightReservations", value)
        }
    }
}
