/*
 * Runs the flight filter screen: a pager of five filter tabs under the activity's tab bar, with
 * apply and clear buttons. On start it makes sure the available values exist, building them from
 * journeys got from memory, cache or network. It then seeds the selected values as a copy of them,
 * initialises every tab and restores the last shown tab. Applying keeps the journeys that no tab
 * filters out and hands them, with both value sets, to the activity's OnFilterListener.
 */
package gr.elnovan.android.flights

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.annotation.StringRes
import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.google.android.material.tabs.TabLayout
import gr.elnovan.android.PersistentValue
import gr.elnovan.android.extensions.fragment.findFragmentByPos
import gr.elnovan.android.extensions.fragment.restorePersisted
import gr.elnovan.android.extensions.fragment.storePersisted
import gr.elnovan.android.extensions.view.setSubtitleToDates
import gr.elnovan.android.ga.GATracker
import gr.elnovan.android.json.toJson
import gr.elnovan.android.netrequests.Failure
import gr.elnovan.android.netrequests.NetRequestResult
import gr.elnovan.android.netrequests.Success
import gr.elnovan.android.widget.CanScrollViewPager
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Must equal the number of tab constants and addTab calls; the adapter reports it as its count.
 */
private const val TABS_COUNT: Int = 5

/**
 * Each constant is at once the index in filters, the pager position and the key for the tab title.
 */
private const val PRICES_TAB: Int = 0
private const val STOPS_TAB: Int = 1
private const val AIRLINES_TAB: Int = 2
private const val TIMES_TAB: Int = 3
private const val AIRPORTS_TAB: Int = 4

private const val SELECTED_VALUES = "selectedValues"
private const val AVAILABLE_VALUES = "availableValues"

class FiltersPage() : FlightsFragment() {
    /**
     * Sets both value sets before the fragment is attached; the no-argument constructor stays for
     * the framework to recreate the fragment.
     */
    constructor(available: FilterValues?, selected: FilterValues?) : this() {
        mAvailableValues = available
        mSelectedValues = selected
    }

    init {
        layoutId = R.layout.flights_filters
    }

    private var mSearch: Search? = null
    /**
     * Journeys the tabs test on apply; taken from allJourneys and replaced by whatever
     * loadAvailableValues fetches.
     */
    private var mAvailableJourneyList: List<Journey>? = null
    private var mOnFilterListener: OnFilterListener? = null

    /**
     * Indexed by the tab constants and filled only through addTab.
     */
    internal var filters: MutableList<FiltersTab> = ArrayList(TABS_COUNT)

    /**
     * Both sets go through restorePersisted and storePersisted under their keys, starting from
     * null.
     */
    internal var mAvailableValues: FilterValues? by PersistentValue<FilterValues?>("availableValues", { null }, this::restorePersisted, this::storePersisted)
    internal var mSelectedValues: FilterValues? by PersistentValue<FilterValues?>("selectedValues", { null }, this::restorePersisted, this::storePersisted)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mSearch = search

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Order dictates output
        addTab(PRICES_TAB) { FiltersTabPrice() }
        addTab(STOPS_TAB) { FiltersTabStops() }
        addTab(AIRLINES_TAB) { FiltersTabAirlines() }
        addTab(TIMES_TAB) { FiltersTabTimes() }
        addTab(AIRPORTS_TAB) { FiltersTabAirportStops() }

        // The offscreen limit equals the tab count, so every tab's view stays created and init can
        // reach all of them.
        view.findViewById<CanScrollViewPager>(R.id.filtersPager).apply {
            adapter = FiltersTabsAdapter(childFragmentManager)
            offscreenPageLimit = TABS_COUNT
        }.run {
            // The tab bar belongs to the activity, so it is shown here and hidden again in
            // onDestroyView.
            activity?.findViewById<TabLayout>(R.id.tabBar)?.visibility = View.VISIBLE
            activity?.findViewById<TabLayout>(R.id.tabBar)?.setupWithViewPager(view.findViewById(R.id.filtersPager))
        }
        view.findViewById<Button>(R.id.applyButton).setOnClickListener { applyFilters() }
        view.findViewById<Button>(R.id.clearButton).setOnClickListener { resetFilters() }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The host activity must implement OnFilterListener; otherwise this cast throws
        // ClassCastException.
        mOnFilterListener = activity as OnFilterListener

        // A list set earlier is kept.
        if (mAvailableJourneyList == null) mAvailableJourneyList = allJourneys
    }

    override fun onStart() {
        super.onStart()
        // The order matters: selected values copy the available ones, and tab init reads both.
        loadAvailableValues {
            loadSelectedValues()

            for (tab in filters) {
                tab.init()
            }
            restoreSelectedTab()
        }
    }

    override fun onStop() {
        super.onStop()
        storeSelectedTab()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        activity?.findViewById<TabLayout>(R.id.tabBar)?.visibility = View.GONE
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        storeSelectedTab()
    }

    private fun storeSelectedTab() {
        // Without a view there is no pager to read.
        val view = view ?: return
        mSelectedValues?.mSelectedFilterTab = view.findViewById<CanScrollViewPager>(R.id.filtersPager)?.currentItem ?: 0
    }

    private fun restoreSelectedTab() {
        view!!.findViewById<CanScrollViewPager>(R.id.filtersPager)?.run {
            currentItem = mSelectedValues?.mSelectedFilterTab ?: 0
        }
    }

    /**
     * Calls onPostLoad at once when the values exist. On Failure onPostLoad is never called, so
     * the tabs are not initialised.
     */
    private fun loadAvailableValues(onPostLoad: () -> Unit) {
        if (mAvailableValues != null) {
            onPostLoad()
        } else {
            getJourneysFromMemOrCacheOrNetwork(mAvailableJourneyList, mSearch) {
                when (it) {
                    is Failure -> onAnyRequestFailure(it.error)
                    is Success -> {
                        mAvailableJourneyList = it.data
                        mAvailableValues = FilterValues(mAvailableJourneyList)
                        onPostLoad()
                    }
                }
            }
        }
    }

    private fun loadSelectedValues() {
        if (mSelectedValues == null) {
            // Copying the available values means every offered option starts selected.
            mSelectedValues = FilterValues(mAvailableValues)
        }
    }

    override fun setTitle(actionBar: ActionBar?) {
        actionBar.setTitleToCities(mSearch)
        actionBar.setSubtitleToDates(mSearch)
    }

    private fun filterInBackground(): List<Journey> {
        // A journey survives only if every tab's filterOut returns false; a null list gives an
        // empty result.
        return mAvailableJourneyList?.filter { journey -> filters.none { filter -> filter.filterOut(journey) } } ?: listOf()
    }

    private fun applyFilters() {
        GlobalScope.launch(Dispatchers.Main) {
            showProgressDialog("filter", R.string.filtering)

            val filteredJourneys: List<Journey> = filterInBackground()

            dismissProgressDialog("filter")

            // The JSON of the selections is taken before anything else so both tracking calls
            // report the same values.
            if (!isActivityStateSavedOrFinishing()) {
                val selectedValuesJson = mSelectedValues?.toJson()

                if (filteredJourneys.isNotEmpty()) {
                    storeSelectedTab()

                    mOnFilterListener?.onFilter(filteredJourneys, mAvailableValues, mSelectedValues)
                    showSnackBar(R.string.filtered)
                    GATracker.trackFilterResults(selectedValuesJson)

                    navigateToBackPage()
                } else {
                    // On no results the page stays open so the user can change the filters.
                    showErrorDialog(R.string.no_results)
                    GATracker.trackNoFilterResults(selectedValuesJson)
                }
            }
        }
    }

    private fun resetFilters() {
        loadAvailableValues {
            // Replaces the user's picks with a new copy of the available values, then
            // re-initialises the tabs so they show it.
            mSelectedValues = FilterValues(mAvailableValues)
            if (null != mAvailableValues) {
                for (tab in filters) {
                    tab.init()
                }
            }
        }
    }

    override fun onCurrencySelected(currencyCode: String) {
        super.onCurrencySelected(currencyCode)

        // Only the price tab depends on currency; if it is missing, find returns null and nothing
        // happens.
        if (isResumed) (filters.find { it is FiltersTabPrice } ?: return).init()
    }

    private inner class FiltersTabsAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return filters[position]
        }

        /**
         * This count must stay equal to the number of addTab calls, or getItem would fail for the
         * missing positions.
         */
        override fun getCount() = TABS_COUNT

        override fun getPageTitle(position: Int): CharSequence? {
            // Positions without a title resource get a null title.
            return getPageTitleId(position).takeIf { it > 0 }?.let {
                getString(it).uppercase(Locale.getDefault())
            }
        }

        @StringRes
        private fun getPageTitleId(position: Int): Int {
            return when (position) {
                PRICES_TAB -> R.string.price
                STOPS_TAB -> R.string.stops
                AIRLINES_TAB -> R.string.airline
                TIMES_TAB -> R.string.times
                AIRPORTS_TAB -> R.string.airports
                else -> 0
            }
        }
    }

    /**
     * Reuses a tab already attached to the pager at that position, or creates one. On the first
     * view creation the list is empty and tabs are inserted at 0 to 4; later the five entries are
     * replaced in place. Insertion needs index equal to size, so calls must go in ascending order.
     */
    private fun addTab(index: Int, creator: () -> FiltersTab) {
        val tab: FiltersTab = findTab(index) ?: creator()
        if (index < filters.size) filters[index] = tab else filters.add(index, tab)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T: FiltersTab> findTab(tabIndex: Int): T? {
        // Looks up the tab by pager position and casts it to T unchecked.
        return findFragmentByPos<T>(view!!.findViewById<CanScrollViewPager>(R.id.filtersPager), tabIndex)
    }

    interface OnFilterListener {
        fun onFilter(filteredJourneyList: List<Journey>, availableValues: FilterValues?, selectedValues: FilterValues?)
    }
}
