/*
 * Shows a grid of journey prices in which rows are outbound departure dates and columns are return
 * dates, and each cell holds the cheapest journey for that date pair. loadPM3Journeys works out
 * the date ranges and the lowest price from the journey list, fills mPricesTable, and then
 * inflates the price cells and the row and column headers. Three scroll views are kept in step by
 * listeners. Tapping a cell selects it, darkens its row and column headers and shows the journey
 * in journeyView. Tapping journeyView or choosing from the context menu starts a new search for
 * that journey's dates, which navigates to ResultsPage on success. mIsJourneyViewClicked blocks
 * selection changes while that search runs and is cleared when it fails, completes or its progress
 * dialog is dismissed.
 */
package gr.elnovan.android.flights

import android.animation.Animator
import android.animation.AnimatorInflater
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.fragment.app.DialogFragment

import gr.elnovan.android.PersistentValue
import gr.elnovan.android.SparseTable
import gr.elnovan.android.datetime.DateTime
import gr.elnovan.android.datetime.Iso8601Date
import gr.elnovan.android.datetime.incrDay
import gr.elnovan.android.dialogs.ProgressDialogFragment
import gr.elnovan.android.extensions.context.getDrawableCompat
import gr.elnovan.android.extensions.fragment.getColor
import gr.elnovan.android.extensions.fragment.isViewCreated
import gr.elnovan.android.extensions.fragment.restorePersisted
import gr.elnovan.android.extensions.fragment.storePersisted
import gr.elnovan.android.extensions.view.inflate
import gr.elnovan.android.extensions.view.setBackgroundCompat
import gr.elnovan.android.extensions.view.setSubtitleToDates
import gr.elnovan.android.ga.GATracker
import gr.elnovan.android.money.Money
import gr.elnovan.android.netrequests.Failure
import gr.elnovan.android.netrequests.Success
import gr.elnovan.android.widget.LinearLayoutFix
import gr.elnovan.android.widget.TwoDScrollView

/**
 * A page that displays a matrix of journey prices around the search dates.
 */
class PM3ResultsPage : FlightsFragment(), PM3ContextMenu.OnContextMenuClickListener {

    /**
     * The search behind this grid, copied from search in onCreate. onCreateSearchSuccess replaces
     * search but never this field, so the grid and the follow-up search parameters keep describing
     * the original search.
     */
    private var mSearch: Search? = null
    private var mJourneyList: List<Journey>? = null

    /**
     * Earliest outbound date, set by loadPM3Journeys, which makes it the date of row 0. Header
     * dates are computed as offsets from it.
     */
    private lateinit var mOutDateMin: DateTime
    /**
     * Earliest return date and the date of column 0. It stays uninitialized when no journey has a
     * return date, which is why getSearchDatePosition checks isInitialized first.
     */
    private lateinit var mRetDateMin: DateTime
    /**
     * Lowest totalCost in the list, or Money() when there is none. Cells whose price compares
     * equal to it are drawn green and bold, so tied prices are all highlighted.
     */
    private lateinit var mPriceMin: Money

    /**
     * Cheapest journey per cell, keyed by the row and column that Journey.getRow and getCol return
     * for the minimum dates.
     */
    private val mPricesTable = SparseTable<Journey>()

    /**
     * Set when journeyView is tapped. While it is true, onPriceCellClick ignores taps, so the
     * selection cannot change under a running search.
     */
    private var mIsJourneyViewClicked = false
    /**
     * Last animation started on journeyView. onPriceCellClick returns early while it is still
     * running.
     */
    private var mJourneyViewAnimation: Animator? = null

    private val mBgDarkener by lazy { ViewBgDarkener() }
    private val mBgUndarkener by lazy { ViewBgUndarkener() }

    /**
     * Selected cell position, null when none. It is read and written through restorePersisted and
     * storePersisted under the key "selectedPosition", and clearPersisted resets it.
     */
    private var selectedPosition: SparseTable.Position? by PersistentValue(
        "selectedPosition",
        { null },
        { key: String -> restorePersisted<SparseTable.Position>(key) },
        { key: String, value: SparseTable.Position? -> storePersisted(key, value) }
    )

    init {
        layoutId = R.layout.flights_pm3_results
        gaPageUrl = "/dreamflight/calendarSearch"
    }

    /**
     * Each coordinate is the day difference between the search date and the minimum date. For
     * example, a departure on the 13th with mOutDateMin on the 10th gives row 3. A missing search,
     * a missing date or an uninitialized minimum gives 0.
     */
    private fun getSearchDatePosition(): SparseTable.Position {
        val outPos = if ( ::mOutDateMin.isInitialized ) mSearch?.DepartureDate?.getDiffDays(mOutDateMin) ?: 0 else 0
        val retPos = if ( ::mRetDateMin.isInitialized ) mSearch?.ReturnDate?.getDiffDays(mRetDateMin) ?: 0 else 0
        return SparseTable.Position(outPos, retPos)
    }

    override fun clearPersisted() {
        super.clearPersisted()
        selectedPosition = null
    }

    /**
     * Journey stored at the persisted selected position.
     */
    private fun getSelectedPm3Journey(): Journey? {
        return mPricesTable[selectedPosition]
    }

    //region Fragment events

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mSearch = search
        mJourneyList = pm3Journeys
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Synchronize scrolling
        requireView().let {
            // The price grid drives the headers: the row headers follow its vertical offset and
            // the column headers its horizontal one. The isViewCreated check stops callbacks that
            // arrive after the view is gone.
            it.findViewById<TwoDScrollView>(R.id.pricesScroll).setOnScrollChangedListener(object : TwoDScrollView.OnScrollChangedListener {
                override fun onScrollChanged(x: Int, y: Int, oldX: Int, oldY: Int) {
                    if ( !isViewCreated() ) return
                    requireView().findViewById<TwoDScrollView>(R.id.rowHeadersScroll).scrollTo(0, y)
                    requireView().findViewById<TwoDScrollView>(R.id.columnHeadersScroll).scrollTo(x, 0)
                }
            })
            // Scrolling the row headers moves the grid vertically and keeps the grid's current
            // horizontal offset.
            it.findViewById<TwoDScrollView>(R.id.rowHeadersScroll).setOnScrollChangedListener(object : TwoDScrollView.OnScrollChangedListener {
                override fun onScrollChanged(x: Int, y: Int, oldX: Int, oldY: Int) {
                    if ( !isViewCreated() ) return
                    requireView().findViewById<TwoDScrollView>(R.id.pricesScroll)?.scrollTo(requireView().findViewById<TwoDScrollView>(R.id.pricesScroll).scrollX, y)
                }
            })
            // Scrolling the column headers moves the grid horizontally and keeps its vertical
            // offset.
            it.findViewById<TwoDScrollView>(R.id.columnHeadersScroll).setOnScrollChangedListener(object : TwoDScrollView.OnScrollChangedListener {
                override fun onScrollChanged(x: Int, y: Int, oldX: Int, oldY: Int) {
                    if ( !isViewCreated() ) return
                    requireView().findViewById<TwoDScrollView>(R.id.pricesScroll).scrollTo(x, requireView().findViewById<TwoDScrollView>(R.id.pricesScroll).scrollY)
                }
            })
        }

        loadPM3Journeys(mJourneyList)

        // createSearch resets the flag again when nothing is selected, so a tap with no selection
        // leaves no lasting block.
        requireView().findViewById<LinearLayout>(R.id.journeyView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mIsJourneyViewClicked = true
                createSearch(getSelectedPm3Journey())
            }
        })
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // On first creation, journeyView starts hidden and the grid centres on the search-date
        // cell. Otherwise the persisted selection is reapplied, and when returning from the back
        // stack the grid centres on the selected cell.
        if ( isFirstTimeCreated ) {
            requireView().findViewById<LinearLayout>(R.id.journeyView).resizeOrSetVisibility(View.GONE)
            scrollToCenterPriceOfSearchDates()
        } else {
            restoreSelectedJourney()
            if ( isRestoredFromBackstack() ) {
                scrollToCenterPrice(selectedPosition)
            }
        }
    }

    override fun onAfterResumeViewStateFullyRestored() {
        super.onAfterResumeViewStateFullyRestored()

        // When a request is still pending, the search for the selected journey is issued again.
        clearAllJourneys()
        clearFilteredJourneys()
        if ( isRequestPending() ) {
            createSearch(getSelectedPm3Journey())
        }
    }

    override fun setTitle(actionBar: ActionBar?) {
        actionBar.setTitleToCities(mSearch)
        actionBar.setSubtitleToDates(mSearch)
        actionBar?.subtitle = actionBar?.subtitle?.toString() + " +/-3"
    }

    //endregion

    //region PM3

    private fun loadPM3Journeys(journeyList: List<Journey>?) {
        // Minimum and maximum dates are taken only over non-null outbound and return dates. An
        // empty or null list leaves all four null.
        var outDateMax: DateTime?
        var outDateMin: DateTime?
        var retDateMax: DateTime? = null
        var retDateMin: DateTime? = null
        run {
            val outDates = journeyList?.map { it -> it.outDepartureDate }?.filterNotNull()
            outDateMin = outDates?.minOrNull()
            outDateMax = outDates?.maxOrNull()
            val retDates = journeyList?.map { it -> it.retDepartureDate }?.filterNotNull()
            retDateMin = retDates?.minOrNull()
            retDateMax = retDates?.maxOrNull()
        }
        // Rows span every day from the earliest to the latest outbound date. For example, the 10th
        // to the 16th gives 6 + 1 = 7 rows; with no outbound dates there are 0 rows.
        val numRows = outDateMax?.let{ outDateMax -> outDateMin?.let{ outDateMin -> outDateMax!!.getDiffDays(outDateMin!!) + 1 } } ?: 0
        // The + 1 sits outside the elvis, so a list with no return dates (one-way) still yields
        // one column. The 10th to the 14th gives 5 columns.
        val numCols = (retDateMax?.let{ retDateMax -> retDateMin?.let{ retDateMin -> retDateMax!!.getDiffDays(retDateMin!!) } } ?: 0) + 1
        run {
            val costs = journeyList?.map { it -> it.totalCost }?.filterNotNull()
            mPriceMin = costs?.minOrNull() ?: Money()
        }

        // The table and all three view containers are emptied so that reloading, for example after
        // a currency change, does not append duplicates.
        mPricesTable.clear()
        requireView().findViewById<LinearLayout>(R.id.pricesView).removeAllViews()
        requireView().findViewById<LinearLayout>(R.id.rowHeaders).removeAllViews()
        requireView().findViewById<LinearLayout>(R.id.columnHeaders).removeAllViews()

        // The lateinit fields are assigned only when a minimum exists. Otherwise they keep their
        // previous value or stay uninitialized.
        if ( outDateMin != null ) mOutDateMin = outDateMin!!
        if ( retDateMin != null ) mRetDateMin = retDateMin!!

        // Place each journey in the prices table, keeping the cheapest one per cell.
        journeyList?.forEach { journey ->
            val row = journey.getRow(outDateMin)
            val col = journey.getCol(retDateMin)
            // When two journeys land on the same cell, the cheaper one is kept.
            if ( journey.isCheaperThan(mPricesTable[SparseTable.Position(row, col)]) ) {
                mPricesTable.put(row, col, journey)
            }
        }

        // For each position in the table create a cell and set up its contents.
        for ( row in 0..numRows-1 ) {
            // One row layout is created per outbound date, holding numCols cells. The table must
            // be filled first because setup reads mPricesTable and mPriceMin.
            requireView().findViewById<LinearLayout>(R.id.pricesView).inflate<ViewGroup>(R.layout.flights_pm3_results_row) {
                for ( col in 0..numCols-1 ) {
                    inflate<PriceCellView>(R.layout.flights_pm3_results_item) {
                        setup(row=row, col=col)
                    }
                }
            }
        }

        // Create the UI for row and col headers.
        if ( retDateMin != null ) {
            for ( col in 0..numCols-1 ) {
                createColHeaderView(col)
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.returnLabelRow).visibility = View.GONE
            requireView().findViewById<LinearLayoutFix>(R.id.departureLabelRow).visibility = View.GONE
        }
        for ( row in 0..numRows-1 ) {
            createRowHeaderView(row)
        }
    }

    /**
     * Clears the click flag and replays a click on the persisted position. Rebuilt cells start
     * unchecked, so the click falls into the re-select case: the cell is checked, its headers are
     * darkened and journeyView is refilled without changing selectedPosition. With no selection,
     * journeyView is hidden.
     */
    private fun restoreSelectedJourney() {
        mIsJourneyViewClicked = false
        val pos = selectedPosition
        if ( pos != null ) {
            onPriceCellClick(pos)
        } else {
            requireView().findViewById<LinearLayout>(R.id.journeyView).resizeOrSetVisibility(View.GONE)
        }
    }

    /**
     * True only when the cell's journey leaves on the search's outbound day and returns on its
     * return day. An empty cell or missing dates give false.
     */
    fun isSearchDatesCell(cellView: PriceCellView?): Boolean {
        val journey = mPricesTable[cellView?.position]
        if (
            journey?.outDepartureDate?.isSameDayAs(mSearch?.outDepartureDate) == true &&
            journey?.retDepartureDate?.isSameDayAs(mSearch?.retDepartureDate) == true
        ) {
            return true
        }
        return false
    }


    private fun scrollToCenterPriceOfSearchDates() {
        scrollToCenterPrice(getSearchDatePosition())
    }

    /**
     * Does nothing when the position has no cell. The second argument passes whether the fragment
     * is not yet resumed.
     */
    private fun scrollToCenterPrice(pos: SparseTable.Position?) {
        getPriceCell(pos)?.let { cellView ->
            requireView().findViewById<TwoDScrollView>(R.id.pricesScroll)?.requestCenterChild(cellView, !isResumed)
        }
    }

    /**
     * pricesView child row is the row layout, and its child col is the cell. A null position, an
     * index out of range or a non-PriceCellView child gives null.
     */
    private fun getPriceCell(pos: SparseTable.Position?): PriceCellView? {
        return pos?.let { pos ->
            val row = pos.row
            val col = pos.col
            (requireView().findViewById<LinearLayout>(R.id.pricesView)?.getChildAt(row) as? ViewGroup)?.getChildAt(col) as? PriceCellView
        }
    }

    /**
     * Selects the cell only when it is not already selected, so opening the context menu on the
     * selected cell does not toggle it off.
     */
    private fun onPriceCellLongClick(pos: SparseTable.Position?) {
        if ( pos != selectedPosition ) {
            onPriceCellClick(pos)
        }
    }

    /**
     * Works as a state machine. With nothing selected, a tap selects the cell. A tap on a
     * different cell switches to it. A tap on the selected cell unselects it if it is checked, or
     * re-checks it if it is not (after a rebuild). Empty cells are ignored.
     */
    private fun onPriceCellClick(pos: SparseTable.Position?) {
        val journey = mPricesTable[pos] ?: return

        val journeyViewAnimation = mJourneyViewAnimation
        if ( journeyViewAnimation != null && journeyViewAnimation.isStarted ) {
            return
        }

        if ( mIsJourneyViewClicked ) {
            return
        }

        val selectedCell = getPriceCell(selectedPosition)
        val cell = getPriceCell(pos)

        // selectNew means no cell is selected yet. switchNew means a different cell is selected.
        // alreadySelected means the tapped cell is the selected one. Because ?: binds tighter than
        // &&, unselect is alreadySelected && isChecked.
        val selectNew = selectedCell == null && cell != null
        val switchNew = selectedCell != cell && cell != null && selectedCell != null
        val alreadySelected = selectedCell == cell && cell != null
        val selectNewUndarken = alreadySelected && selectedCell?.isChecked == false
        val unselect = alreadySelected && selectedCell?.isChecked ?: true

        // Darkening wraps a header background in one LayerDrawable level and undarkening unwraps
        // one, so every darken needs one matching undarken. Switching within the same row unwraps
        // the row header and then wraps it again.
        if ( unselect || switchNew ) {
            selectedCell?.isChecked = false
            applyBgToHeaders(mBgUndarkener, selectedPosition)
        }
        if ( selectNew || switchNew || selectNewUndarken ) {
            cell?.isChecked = true
            applyBgToHeaders(mBgDarkener, pos)
        }

        // In the re-select case the position is already stored, so selectedPosition is left
        // unchanged.
        if ( selectNew || switchNew ) {
            selectedPosition = pos
        } else if ( unselect ) {
            selectedPosition = null
        }


        // Update the journey view and start/stop animations.
        if ( selectNew || switchNew || selectNewUndarken ) {
            setJourneyView(requireView().findViewById(R.id.journeyView), journey)
            requireView().findViewById<LinearLayout>(R.id.journeyView).findViewById<TextView>(R.id.price).setTextColor(cell?.textColors)
            requireView().findViewById<LinearLayout>(R.id.journeyView).findViewById<TextView>(R.id.price).typeface = cell?.typeface
        }

        // Selecting slides journeyView in and hides the prompt, and unselecting does the reverse.
        // Switching only plays a single throb on the already visible view. The stored animator
        // lets further taps be ignored until it finishes.
        if ( selectNew || selectNewUndarken ) {
            mJourneyViewAnimation = requireView().findViewById<LinearLayout>(R.id.journeyView).resizeOrSetVisibility(View.VISIBLE)
            requireView().findViewById<TextView>(R.id.selectPricePrompt).resizeOrSetVisibility(View.GONE)

        } else if ( unselect ) {
            mJourneyViewAnimation = requireView().findViewById<LinearLayout>(R.id.journeyView).resizeOrSetVisibility(View.GONE)
            requireView().findViewById<TextView>(R.id.selectPricePrompt).resizeOrSetVisibility(View.VISIBLE)

        } else if ( switchNew ) {
            mJourneyViewAnimation = AnimatorInflater.loadAnimator(activity, R.animator.throb_once)
            mJourneyViewAnimation?.setTarget(requireView().findViewById<LinearLayout>(R.id.journeyView))
            mJourneyViewAnimation?.start()
        }
    }

    /**
     * Without a journey, the flag is cleared and no search is made.
     */
    private fun createSearch(journey: Journey?) {
        if ( journey == null ) {
            mIsJourneyViewClicked = false
            return
        }

        showProgressDialog("createSearch", showCancel = true)
        // Repeats the original search's route, passengers, airline and class with this journey's
        // dates, and pm3Days = false. When mSearch is null, the counts fall back to 1 adult, 0
        // children and 0 infants.
        createSearch(
            from          = mSearch?.From,
            to            = mSearch?.To,
            oneWay        = mSearch?.OneWay == true,
            departureDate = journey.outDepartureDate,
            returnDate    = journey.retDepartureDate,
            pm3Days       = false,
            onlyDirect    = mSearch?.Direct == true,
            adultCount    = mSearch?.Adults ?: 1,
            childCount    = mSearch?.Children ?: 0,
            infantCount   = mSearch?.Infants ?: 0,
            airlineId     = mSearch?.Airline,
            seatClassId   = mSearch?.SeatClass,
            useCache      = true
        ) { result ->
            when ( result ) {
                is Failure -> {
                    // On failure the progress dialog is closed here. On success it stays open
                    // until the journeys have been fetched.
                    dismissProgressDialog("createSearch")
                    onAnyRequestFailure(result.error)
                }
                is Success -> onCreateSearchSuccess(result.data)
            }
        }
    }

    /**
     * Stores the new search in the shared search property and sets its currency rates before
     * fetching its journeys. The dialog is dismissed before either outcome is handled.
     */
    private fun onCreateSearchSuccess(search: Search) {
        this.search = search
        setResultCurrenciesRates(search.Currency)

        getJourneysFromCacheOrNetwork(search) {
            dismissProgressDialog("createSearch")
            when (it) {
                is Failure -> onAnyRequestFailure(it.error)
                is Success -> onGetJourneysSuccess(search, it.data)
            }
        }
    }

    /**
     * An empty list is tracked and reported while the page stays put. Otherwise the journeys are
     * stored in allJourneys and ResultsPage is opened. The click flag is cleared in both cases.
     */
    private fun onGetJourneysSuccess(search: Search, journeyList: List<Journey>) {
        if ( journeyList.isEmpty() ) {
            GATracker.trackNoResults(search.Id)
            showErrorDialog(R.string.no_results)
        } else {
            GATracker.trackSearchCompleted(label = search.From + " - " + search.To)
            allJourneys = journeyList
            navigateToPage(ResultsPage())
        }
        mIsJourneyViewClicked = false
    }

    /**
     * Clearing the flag makes the cells tappable again after any failed request.
     */
    override fun onAnyRequestFailure(error: Exception) {
        mIsJourneyViewClicked = false
        super.onAnyRequestFailure(error)
    }

    override fun onUserDismissProgressDialog(dialog: ProgressDialogFragment) {
        super.onUserDismissProgressDialog(dialog)
        mIsJourneyViewClicked = false
    }

    /**
     * The grid is rebuilt and the selection replayed, because the rebuilt cells and headers are
     * new, unchecked and undarkened views.
     */
    override fun onCurrencySelected(currencyCode: String) {
        super.onCurrencySelected(currencyCode)
        loadPM3Journeys(mJourneyList)
        restoreSelectedJourney()
    }

    /**
     * The price is shown with zero fraction digits. The background depends on whether this is the
     * search-date cell and whether it is empty. Text auto-sizes uniformly from 8 to 16 sp in 1 sp
     * steps on one line.
     */
    internal fun PriceCellView.setup(row: Int, col: Int) {
        val pos = SparseTable.Position(row, col)
        position = pos

        val journey = mPricesTable[pos]
        val price = journey?.totalCost?.copy()
        if ( price != null ) {
            text = price.copy(fractionDigits = 0).format()

            if ( price.compareTo(mPriceMin) == 0 ) {
                setTextColor(getColor(R.color.price_green))
                setTypeface(Typeface.DEFAULT_BOLD)
            }
        } else {
            text = ""
        }

        val searchDateCell = isSearchDatesCell(this)

        if ( journey == null && searchDateCell ) {
            setBackgroundResource(R.drawable.pm3_cell_searchdates_bg_disabled)
        } else if ( searchDateCell ) {
            setBackgroundResource(R.drawable.pm3_cell_searchdates_bg_normal)
        } else if ( journey == null ) {
            setBackgroundResource(R.drawable.pm3_cell_bg_disabled)
        }

        // One-way results have a single column, so their cells are widened to twice
        // price_cell_width. This happens only when the cell already has layout params.
        if ( journey != null && journey.isOneWay && layoutParams != null ) {
            val width = resources.getDimensionPixelSize(R.dimen.price_cell_width) * 2
            layoutParams.width = width
        }

        setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM)
        setAutoSizeTextTypeUniformWithConfiguration(8, 16, 1, TypedValue.COMPLEX_UNIT_SP)
        maxLines = 1

        setOnClickListener {
            onPriceCellClick(pos)
        }

        addPriceCellContextMenu(this, journey)
    }

    /**
     * Only cells with a journey get a long-click menu, titled with the journey's dates. It is not
     * shown after state is saved or without an activity, because a fragment transaction then would
     * throw. Returning true consumes the long click.
     */
    private fun addPriceCellContextMenu(cell: PriceCellView?, journey: Journey?) {
        if ( cell != null && journey != null ) {
            cell.setOnLongClickListener {
                val title = getString(R.string.show_all_flights, journey.formatDates())
                if ( !isStateSavedOrNoActivity() ) {
                    cell.position?.let {
                        val menu = PM3ContextMenu(title, it)
                        menu.show(childFragmentManager, "contextMenu")
                    }
                }
                true
            }
        }
    }

    /**
     * Selects the chosen cell if needed, dismisses the menu and searches for the selected journey.
     */
    override fun onContextMenuClicked(pos: SparseTable.Position?) {
        onPriceCellLongClick(pos)

        val menu = childFragmentManager.findFragmentByTag("contextMenu") as DialogFragment?
        menu?.dismiss()

        createSearch(getSelectedPm3Journey())
    }

    /**
     * The row header date is mOutDateMin plus row days, for example row 2 from the 10th gives the
     * 12th. Must run after mOutDateMin is set.
     */
    private fun createRowHeaderView(row: Int) {
        requireView().findViewById<LinearLayout>(R.id.rowHeaders).inflate<PriceCellView>(R.layout.flights_pm3_results_item) {
            setBackgroundResource(R.color.monthdays_bg_normal)
            val date = Iso8601Date(mOutDateMin).incrDay(row)
            setDateToHeaderView(date)
        }
    }

    /**
     * The column header date is mRetDateMin plus col days. It is only called when return dates
     * exist, so mRetDateMin is initialized.
     */
    private fun createColHeaderView(col: Int) {
        requireView().findViewById<LinearLayout>(R.id.columnHeaders).inflate<PriceCellView>(R.layout.flights_pm3_results_item) {
            setBackgroundResource(R.color.monthdays_bg_alternate)
            val date = Iso8601Date(mRetDateMin).incrDay(col)
            setDateToHeaderView(date)
        }
    }

    /**
     * Headers reuse the price cell layout but show the date as a two-line hint with empty text, in
     * bold at the header font size. A null view is ignored.
     */
    private fun PriceCellView?.setDateToHeaderView(date: DateTime) {
        this?.let { view ->
            view.text = ""
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.resources.getDimension(R.dimen.pm3_headers_font_size))
            view.typeface = Typeface.DEFAULT_BOLD
            view.hint = date.formatEa() + "\n" + date.formatDMa()
        }
    }

    /**
     * A null position does nothing. Missing header children are skipped, and any exception while
     * modifying them is swallowed.
     */
    private fun applyBgToHeaders(bgModifier: ViewBgModifier, pos: SparseTable.Position?) {
        if ( pos == null ) return
        try {
            requireView().findViewById<LinearLayout>(R.id.rowHeaders)?.getChildAt(pos.row)?.let {
                bgModifier.modifyBackground(it)
            }
            requireView().findViewById<LinearLayout>(R.id.columnHeaders)?.getChildAt(pos.col)?.let {
                bgModifier.modifyBackground(it)
            }
        } catch ( _ : Exception ) {}
    }

    private interface ViewBgModifier {

        fun modifyBackground(v: View)

    }

    /**
     * Replaces the background with a two-layer LayerDrawable: the old background underneath and
     * pm3_bg_dark on top. Without a context, nothing changes.
     */
    private class ViewBgDarkener : ViewBgModifier {

        override fun modifyBackground(v: View) {
            v.context?.let {
                val layers = arrayOf<Drawable?>(
                    v.getBackground(),
                    it.getDrawableCompat(R.color.pm3_bg_dark)
                )
                v.setBackgroundCompat(LayerDrawable(layers))
            }
        }

    }

    /**
     * Restores layer 0, the background from before the last darken. A background that is not a
     * LayerDrawable is left unchanged, and nested darkens need one undarken each.
     */
    private class ViewBgUndarkener : ViewBgModifier {

        override fun modifyBackground(v: View) {
            (v.getBackground() as? LayerDrawable)?.let {
                v.setBackgroundCompat(it.getDrawable(0))
            }
        }

    }

    //endregion

}
