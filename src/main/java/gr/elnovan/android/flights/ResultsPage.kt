/*
 * Shows the journeys found for the current search in a list. The user can sort them through a
 * single-choice dialog, filter them in a side page, and open the details page for a tapped
 * journey. Journeys come from the in-memory list, the shared allJourneys, or a cache or network
 * fetch, and every path goes through loadJourneys, which refills the adapter and reapplies the
 * saved sort. The chosen sort index lives in args under sortOptionChecked and the filter values
 * are persisted, so both outlast the fragment being recreated; resetSortMenuAndFilters clears them
 * all together.
 */
package gr.elnovan.android.flights

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import androidx.annotation.CheckResult
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import gr.elnovan.android.PersistentValue
import gr.elnovan.android.extensions.fragment.isViewCreated
import gr.elnovan.android.extensions.fragment.restorePersisted
import gr.elnovan.android.extensions.fragment.storePersisted
import gr.elnovan.android.extensions.view.setSubtitleToDates
import gr.elnovan.android.logger.Log
import gr.elnovan.android.money.Money
import gr.elnovan.android.netrequests.Failure
import gr.elnovan.android.netrequests.NetRequestResult
import gr.elnovan.android.netrequests.Success
import kotlinx.android.synthetic.main.flights_results.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

private const val SORT_OPTION_CHECKED = "sortOptionChecked"
private const val SELECTED_VALUES = "selectedValues"
private const val AVAILABLE_VALUES = "availableValues"

class ResultsPage : FlightsFragment(), AdapterView.OnItemClickListener, DialogInterface.OnClickListener,
        FiltersPage.OnFilterListener {
    //-- Variables
    //-- Journey list for sorting
    private var adapter: ResultsAdapter? = null

    //-- Journey list
    var mJourneyList: List<Journey>? = null
        /**
         * Assigned only in onStart and getJourneysCallback, so it always holds the unfiltered
         * list; filtered lists go only to the adapter.
         */
        private set

    private var mSearch: Search? = null

    //-- Sort menu
    private var sortMenu: AlertDialog? = null
    private var sortMenuAdapter: SortMenuAdapter? = null

    //-- Filter options, persisted to the fragment's store files
    private var availableFilterValues: FilterValues? by PersistentValue<FilterValues?>("availableValues", { null },
            this::restorePersisted, this::storePersisted)
    private var selectedFilterValues: FilterValues? by PersistentValue<FilterValues?>("selectedValues", { null },
            this::restorePersisted, this::storePersisted)

    init {
        layoutId = R.layout.flights_results
        gaPageUrl = "/dreamflight/results"
    }

    override fun clearPersisted() {
        super.clearPersisted()
        availableFilterValues = null
        selectedFilterValues = null
    }

    /**
     * Paired with the removal in onDestroy, so filter results reach this page from attach until
     * destroy.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        flightsActivity?.addOnFilterListener(this)
    }

    /**
     * sortMenuAdapter is created before createSortMenu because the dialog is built around it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //-- Get the search passed to the activity
        mSearch = search

        //-- Create the results adapter
        adapter = ResultsAdapter(this)

        //-- Create the sort menu adapter
        sortMenuAdapter = SortMenuAdapter(activity)

        //-- Create the sort menu main
        createSortMenu()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //-- Setup the adapter
        requireView().flightsResultsList?.adapter = adapter

        //-- Populate the item click listener
        requireView().flightsResultsList?.onItemClickListener = this

        requireView().filterButton?.setOnClickListener { filterClicked() }
        requireView().sortButton?.setOnClickListener { sortClicked() }
        requireView().resetButton?.setOnClickListener { resetClicked() }

        // The reset button starts visible only when a filter is selected or a sort option was
        // saved.
        requireView().resetButton.fadeOrSetVisibleIf(selectedFilterValues != null || args.containsKey(
                "sortOptionChecked"))
    }

    override fun onStart() {
        super.onStart()

        // Without a search there is nothing to show, so the page schedules a return and skips
        // loading.
        if (!canRetrieveSearch()) {
            scheduleToGoBack()
            return
        }

        //-- Start the main task of calling the API
        if (mJourneyList == null) {
            // Falls back to the list shared through allJourneys, so a list fetched earlier is
            // reused without a request.
            mJourneyList = allJourneys
        }
        if (mJourneyList == null) {
            mSearch?.let {
                // A fetch starts only when neither list exists, and its result arrives in
                // getJourneysCallback.
                getJourneysFromCacheOrNetwork(it) {
                    getJourneysCallback(it)
                }
            }
        } else {
            // An active filter wins over the full list, so coming back to the page keeps the
            // filtered view.
            loadJourneys(filteredJourneys ?: mJourneyList)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        flightsActivity?.rmOnFilterListener(this)
    }

    private fun loadJourneys(journeyList: List<Journey>?) {
        if (journeyList == null) {
            return
        }

        //-- Add the values to the adapter
        adapter?.run {
            // With automatic notification off there is no redraw per add; the single
            // notifyDataSetChanged below refreshes the list once.
            setNotifyOnChange(false)
            clear()
            for (journey in journeyList) {
                add(journey)
            }
            notifyDataSetChanged()
        }


        //-- Get saved sort info
        val sortOptionChecked = args.getInt("sortOptionChecked", -1)
        //-- Sort journeys based on user preference
        if (sortOptionChecked != -1) {
            // -1 means no sort was chosen; any other saved index is reapplied to the freshly
            // loaded items, so filtering or refetching keeps the chosen order.
            GlobalScope.launch(Dispatchers.Main) {
                sortInBackground(sortOptionChecked)
            }
        }
    }

    override fun setTitle(actionBar: ActionBar?) {
        actionBar.setTitleToCities(mSearch)
        actionBar.setSubtitleToDates(mSearch)
    }

    /**
     * The adapter position maps straight to the journey shown in that row, and it is stored before
     * navigating to DetailsPage.
     */
    override fun onItemClick(pv: AdapterView<*>, v: View, position: Int, l: Long) {
        //-- Get the clicked item
        selectedJourney = adapter?.getItem(position)
        //-- Move to the next fragment
        navigateToPage(DetailsPage())
    }

    @CheckResult
    private fun canRetrieveSearch(): Boolean {
        // Tries to read the search again on each call, so a search that became available after
        // onCreate is still picked up.
        if (mSearch == null) {
            mSearch = search
        }
        return mSearch != null
    }

    private fun sortClicked() {
        sortMenu?.show()
    }

    private fun resetClicked() {
        resetSortMenuAndFilters()

        // mJourneyList is still set after the reset and is passed as the in-memory source; the
        // snackbar appears only on Success.
        getJourneysFromMemOrCacheOrNetwork(mJourneyList, mSearch) {
            getJourneysCallback(it)
            if (it is Success) {
                showSnackBar(R.string.results_reset)
            }
        }
    }

    private fun resetSortMenuAndFilters() {
        //-- Delete saved sort option
        args.remove("sortOptionChecked")

        // Rebuilt after the key is removed, so the dialog shows no option checked.
        createSortMenu()
        clearAllJourneys()
        clearFilteredJourneys()
        availableFilterValues = null
        selectedFilterValues = null

        requireView().resetButton.fadeOrSetVisibility(View.GONE)
    }

    private fun filterClicked() {
        navigateToSidePage(FiltersPage(availableFilterValues, selectedFilterValues))
    }


    /**
     * Runs on the main dispatcher. Progress is shown first, and the steps after sorting run only
     * if the view still exists when sorting returns.
     */
    fun sort(item: Int) {
        GlobalScope.launch(Dispatchers.Main) {
            // Show some progress
            showProgressDialog("sort", R.string.sorting)

            // Setup the sort and sort the results
            adapter?.setNotifyOnChange(false)
            sortInBackground(item)

            // Perform UI actions after sorting if the fragment view has not been destroyed
            if (isViewCreated()) {
                // Refresh adapter data
                adapter?.notifyDataSetChanged()
                // Set results list to first position
                requireView().flightsResultsList.setSelection(0)
                // We are done! Show message and remove progress
                showSnackBar(R.string.sorted)
                dismissProgressDialog("sort")
                // Show reset button, now that results may have been changed
                requireView().resetButton.fadeOrSetVisibility(View.VISIBLE)
            }
        }
    }

    /**
     * Maps the dialog index to a sort key through sortMenuAdapter and sorts the adapter in place;
     * a key other than the three handled ones leaves the order unchanged but still refreshes the
     * list.
     */
    private fun sortInBackground(item: Int) {
        adapter?.setNotifyOnChange(false)
        val sortType = sortMenuAdapter?.getSortOption(item)
        Log.d(LOG_TAG, "Sorting results by $sortType")

        // DURATION compares outbound minutes only, with a missing trip counted as 0; for example
        // 90 against 120 gives -30, so the 90-minute journey comes first.
        when (sortType) {
            "PRICE" -> adapter?.sort(Comparator { j1, j2 ->
                val money1 = j1.totalCost ?: Money()
                // A journey with no total cost is compared as a default Money value.
                val money2 = j2.totalCost ?: Money()
                money1.compareTo(money2)
            })
            "DURATION" -> adapter?.sort(Comparator { j1, j2 ->
                (j1.outTrip?.durationInMinutes?.toInt() ?: 0) - (j2.outTrip?.durationInMinutes?.toInt()
                        ?: 0)
            })
            "EARLIER" -> {
                adapter?.sort(Comparator { j1, j2 ->
                    val d1 = j1.outDepartureDate
                    val d2 = j2.outDepartureDate
                    when {
                        d1 != null && d2 != null -> d1.compareTo(d2)
                        // Journeys without an outbound departure date sort after dated ones; two
                        // undated journeys compare as equal.
                        d1 != null -> -1
                        d2 != null -> 1
                        else -> 0
                    }
                })
            }
        }

        // Needed because notification was turned off above; without it the new order would not be
        // redrawn.
        adapter?.notifyDataSetChanged()
    }

    private fun createSortMenu() {
        val sortOptionChecked = args.getInt("sortOptionChecked", -1)
        // With no activity sortMenu stays null and sortClicked does nothing; the saved index, or
        // -1 for none, is pre-checked.
        sortMenu = activity?.let {
            AlertDialog.Builder(it)
                    .setTitle(R.string.sort_results_by)
                    .setSingleChoiceItems(sortMenuAdapter, sortOptionChecked, this@ResultsPage)
                    .create()
        }
    }

    /**
     * The index is saved in args before sorting, so loadJourneys and createSortMenu can reapply it
     * later.
     */
    override fun onClick(dialog: DialogInterface, item: Int) {
        dialog.dismiss()
        //-- Save sort option
        args.putInt("sortOptionChecked", item)
        sort(item)
    }

    override fun onCurrencySelected(currencyCode: String) {
        super.onCurrencySelected(currencyCode)
        // Rebinding the rows lets setPrice format the totals again after the currency change.
        adapter?.notifyDataSetChanged()
    }

    override fun onFilter(filteredJourneyList: List<Journey>, availableValues: FilterValues?, selectedValues: FilterValues?) {
        // Stored in the shared filteredJourneys so that onStart shows this list instead of the
        // full one.
        filteredJourneys = filteredJourneyList

        // loadJourneys also reapplies the saved sort, so a filtered list keeps the chosen order.
        loadJourneys(filteredJourneyList)
        availableFilterValues = availableValues
        selectedFilterValues = selectedValues
    }

    fun refreshJourneys() {
        resetSortMenuAndFilters()

        // The empty list clears the adapter, so old results are not shown while the request runs;
        // no sort runs because the key was just removed.
        loadJourneys(ArrayList())
        showProgressDialog("refreshJourneys")
        // Goes to the network only, skipping memory and cache, unlike resetClicked.
        getJourneysFromNetwork(mSearch) {
            dismissProgressDialog("refreshJourneys")
            getJourneysCallback(it)
        }
    }

    /**
     * A failure goes to onAnyRequestFailure and leaves the current list on screen; on success the
     * data is stored both locally and in the shared allJourneys before it is loaded.
     */
    private fun getJourneysCallback(result: NetRequestResult<List<Journey>>) {
        when (result) {
            is Failure -> onAnyRequestFailure(result.error)
            is Success -> {
                mJourneyList = result.data
                allJourneys = result.data
                loadJourneys(mJourneyList)
            }
        }
    }
}
