/*
 * Shows a form for creating or editing one price alert: airports, specific or flexible dates,
 * departure weekdays, stay length, max price, direct-only flag and email frequency. The held
 * priceAlert fills the widgets through loadPriceAlert on first creation and again after each
 * successful save. The submit button validates the form, builds a fresh PriceAlert from the
 * widgets, and creates it when none is held or updates it otherwise. Two CalendarButton child
 * fragments supply the specific dates and the custom range, and their listeners copy chosen dates
 * into priceAlert. The options menu pauses, activates or deletes the alert, and deletion is
 * confirmed through a dialog first.
 */
package gr.elnovan.android.my

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import gr.elnovan.android.calendar.CalendarButton
import gr.elnovan.android.calendar.OnCalendarSetListener
import gr.elnovan.android.calendar.OnRoundTripChangeListener
import gr.elnovan.android.commondata.Airport
import gr.elnovan.android.commondata.CommonDataUtils
import gr.elnovan.android.datetime.DateTime
import gr.elnovan.android.datetime.Iso8601Date
import gr.elnovan.android.datetime.goToFirstDayOfMonth
import gr.elnovan.android.datetime.goToFirstDayOfWeek
import gr.elnovan.android.datetime.goToLastDayOfMonth
import gr.elnovan.android.datetime.incrDay
import gr.elnovan.android.datetime.incrMonth
import gr.elnovan.android.datetime.toIso8601Date
import gr.elnovan.android.dialogs.AlertDialogFragment
import gr.elnovan.android.extensions.fragment.findChildFragmentById
import gr.elnovan.android.extensions.fragment.invalidateOptionsMenu
import gr.elnovan.android.extensions.fragment.persistent
import gr.elnovan.android.extensions.text.toStringOrNullIfEmpty
import gr.elnovan.android.extensions.view.isVisible
import gr.elnovan.android.extensions.view.setPluralText
import gr.elnovan.android.extensions.view.setTextFmt
import gr.elnovan.android.extensions.view.setVisibleIf
import gr.elnovan.android.forms.hide
import gr.elnovan.android.money.Money
import gr.elnovan.android.money.NO_RATE
import gr.elnovan.android.netrequests.Failure
import gr.elnovan.android.netrequests.Success
import gr.elnovan.android.widget.ArrayArrayAdapter
import gr.elnovan.android.widget.ClearableEditText
import gr.elnovan.android.widget.MultiAirportAutoCompleteView
import gr.elnovan.android.widget.RangeSeekBar

private const val PRICE_ALERT = "priceAlert"

/**
 * Positions in the departingOn spinner: 0 is anytime, 1 is a custom range, and the
 * SPECIFIC_RANGE_MONTHS_COUNT month entries follow from index 2, in the order DepartingOnAdapter
 * adds them.
 */
const val DEPARTING_ON_ANYTIME_INDEX = 0

/**
 * With 6, indexes 2 to 7 hold the current month and the five after it; loadPriceAlert maps a
 * stored whole-month range to one of these only when getSpecificRangeMonthsFromNow is below this
 * count.
 */
const val SPECIFIC_RANGE_MONTHS_COUNT = 6
const val DEPARTING_ON_SPECIFIC_RANGE_INDEX = 1

const val DEPARTING_ON_FIRST_MONTH_INDEX = 2

/**
 * The dateTypes spinner is read by position, so the order of the entries DateTypesAdapter loads
 * decides which index means specific and which means flexible.
 */
const val DATE_TYPE_SPECIFIC_INDEX = 0
const val DATE_TYPE_FLEXIBLE_INDEX = 1

class PriceAlertDetails : MyFragment {
    internal var mMenu: Menu? = null
    /**
     * Calendar for the specific departure and return dates; its round-trip setting is also read
     * for flexible alerts to decide whether stay durations are sent.
     */
    internal var mSpecificDates: CalendarButton? = null
    /**
     * Calendar for a custom departure range, visible only while the departingOn spinner is on the
     * custom-range entry.
     */
    internal var mSpecificRange: CalendarButton? = null

    /**
     * Null means a new alert is being created; non-null makes submit update instead of create and
     * lets the menu offer pause or activate. Calendar listeners replace it with edited copies, and
     * reloadPriceAlert replaces it with saved data.
     */
    internal var priceAlert: PriceAlert? by persistent("priceAlert")

    constructor() {
        layoutId = R.layout.my_price_alert_details
    }

    /**
     * Passing null opens an empty form for a new alert.
     */
    constructor(priceAlert: PriceAlert?) : this() {
        this.priceAlert = priceAlert
    }

    private fun isSpecificDatesSelected() = getDateTypeSelectedPosition() == DATE_TYPE_SPECIFIC_INDEX

    private fun isFlexibleSelected() = getDateTypeSelectedPosition() == DATE_TYPE_FLEXIBLE_INDEX

    private fun getDateTypeSelectedPosition() =
        requireView().findViewById<Spinner>(R.id.dateTypes).selectedItemPosition

    /**
     * True for any month entry, index 2 or higher, and only while the flexible date type is
     * chosen.
     */
    private fun isDepartingOnMonthSelected() =
        isFlexibleSelected() && getDepartingOnSelectionIndex() >= DEPARTING_ON_FIRST_MONTH_INDEX

    private fun isSpecificRangeSelected() =
        isFlexibleSelected() && getDepartingOnSelectionIndex() == DEPARTING_ON_SPECIFIC_RANGE_INDEX

    private fun getDepartingOnSelectionIndex() =
        requireView().findViewById<Spinner>(R.id.departingOn).selectedItemPosition

    // The month entries follow the "anytime" and "specific range" entries
    private fun getSelectedMonth() = Iso8601Date().incrMonth(getDepartingOnSelectionIndex() - DEPARTING_ON_FIRST_MONTH_INDEX)

    /**
     * An empty or blank title field falls back to generateTitle, so a built alert always carries a
     * title.
     */
    private fun getPriceAlertTitle() = requireView().findViewById<ClearableEditText>(R.id.title)
        .text.toStringOrNullIfEmpty()
        .let {
            if (it.isNullOrBlank())
                generateTitle()
            else
                it
        }

    private fun isFrequencyDailySelected() =
        requireView().findViewById<RadioButton>(R.id.priceAlertDaily).isChecked

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Needed so the fragment takes part in building and preparing the options menu.
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<MultiAirportAutoCompleteView>(R.id.origins)
            .setup(this, requireView().findViewById(R.id.originsProgress))

        requireView().findViewById<MultiAirportAutoCompleteView>(R.id.destinations)
            .setup(this, requireView().findViewById(R.id.destinationsProgress))

        requireView().findViewById<Spinner>(R.id.dateTypes).adapter = DateTypesAdapter(activity)

        // Slider values are weekday offsets turned into dates of the current week for formatE;
        // equal ends show one day, otherwise the from-day-to-day text.
        requireView().findViewById<RangeSeekBar>(R.id.departureDays)
            .setOnRangeSeekBarChangeListener { _, minValue, maxValue, _ ->
                val min = fromIntToDayOfWeek(minValue.toInt())
                if (minValue != maxValue) {
                    val max = fromIntToDayOfWeek(maxValue.toInt())
                    requireView().findViewById<TextView>(R.id.departureDaysText)
                        .setTextFmt(R.string.from_day_to_day, min.formatE() ?: "", max.formatE() ?: "")
                } else {
                    requireView().findViewById<TextView>(R.id.departureDaysText).text = min.formatE()
                }
            }
        // Lets the text labels follow the thumbs during a drag instead of only after release.
        requireView().findViewById<RangeSeekBar>(R.id.departureDays)
            .notifyWhileDragging = true
        // 1 and 7 are the bounds fed to fromIntToDayOfWeek, where 1 maps to the first day of the
        // week.
        requireView().findViewById<RangeSeekBar>(R.id.departureDays)
            .setAbsoluteMinMaxValues(1, 7, 1)

        requireView().findViewById<RangeSeekBar>(R.id.stayDuration)
            .notifyWhileDragging = true
        requireView().findViewById<RangeSeekBar>(R.id.stayDuration)
            .setOnRangeSeekBarChangeListener { _, minValue, maxValue, _ ->
                if (minValue != maxValue) {
                    requireView().findViewById<TextView>(R.id.stayDurationText)
                        .setTextFmt(
                            R.string.from_count_to_count_days,
                            minValue.toInt(),
                            maxValue.toInt()
                        )
                } else {
                    requireView().findViewById<TextView>(R.id.stayDurationText).apply {
                        setPluralText(R.plurals.count_days, minValue.toInt())
                    }
                }
            }
        // Stay duration runs from 1 to 29 days.
        requireView().findViewById<RangeSeekBar>(R.id.stayDuration)
            .setAbsoluteMinMaxValues(1, 29, 1)

        // Weekly is only a default for a fresh start; after recreation the restored choice is
        // kept, and loadPriceAlert may still override it on first creation.
        if (savedInstanceState == null) {
            requireView().findViewById<RadioGroup>(R.id.priceAlertFrequency)
                .check(R.id.priceAlertWeekly)
        }

        // The block builds a CalendarButton for the container, and the listeners below are
        // attached to whichever instance findOrAddChild returns.
        mSpecificDates = findOrAddChild(R.id.specificDatesContainer) {
            CalendarButton(true)
        }?.apply {
            setOnCalendarSetListener(object : OnCalendarSetListener {
                override fun setDates(from: DateTime?, to: DateTime?, index: Int) {
                    // While creating, priceAlert is null and nothing is stored here;
                    // buildPriceAlertFromEditedValues reads the calendar itself either way.
                    priceAlert = priceAlert?.copy(
                        departure_date = from.toIso8601Date(),
                        return_date = to.toIso8601Date(),
                    )
                }
            })
            setOnRoundTripChangeListener(object : OnRoundTripChangeListener {
                override fun onRoundTripChange(button: CalendarButton) {
                    // Stay duration only matters for flexible dates, so its rows are toggled only
                    // while the flexible layout shows; loadPriceAlert sets them straight from
                    // one_way.
                    if (requireView().findViewById<View>(R.id.flexibleDatesLayout).isVisible()) {
                        requireView().findViewById<View>(R.id.stayDurationLabel).fadeOrSetVisibleIf(button.isRoundTrip)
                        requireView().findViewById<View>(R.id.stayDurationText).fadeOrSetVisibleIf(button.isRoundTrip)
                        requireView().findViewById<View>(R.id.stayDuration).fadeOrSetVisibleIf(button.isRoundTrip)
                    }
                }
            })
        }

        requireView().findViewById<Spinner>(R.id.dateTypes)
            .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Specific shows the calendar's clickable area and hides the flexible layout, flexible
            // does the reverse; only the clickable area is hidden, not the child fragment.
            override fun onItemSelected(p: AdapterView<*>, v: View?, pos: Int, id: Long) {
                val isFlexible = pos == DATE_TYPE_FLEXIBLE_INDEX
                mSpecificDates?.view?.findViewById<LinearLayout>(R.id.clickableArea).resizeOrSetVisibleIf(!isFlexible)
                requireView().findViewById<View>(R.id.flexibleDatesLayout).resizeOrSetVisibleIf(isFlexible)
            }

            override fun onNothingSelected(p: AdapterView<*>) {}
        }

        mSpecificRange = findOrAddChild(R.id.specificRangeContainer) {
            // A range has only a start and an end, so the round-trip row is hidden.
            CalendarButton(true).apply {
                hide(R.id.roundTripRow)
            }
        }?.apply {
            // Hidden at first, until the departingOn listener sees the custom-range entry.
            hideChild(this)
            setOnCalendarSetListener(object : OnCalendarSetListener {
                override fun setDates(from: DateTime?, to: DateTime?, index: Int) {
                    // The range ends become the departure bounds, not departure and return dates.
                    priceAlert = priceAlert?.copy(
                        min_departure_date = from.toIso8601Date(),
                        max_departure_date = to.toIso8601Date(),
                    )
                }
            })
            setFromLabel(R.string.from_time)
            setToLabel(R.string.to_time)
        }

        requireView().findViewById<Spinner>(R.id.departingOn).apply {
            adapter = DepartingOnAdapter(activity)
        }
        requireView().findViewById<Spinner>(R.id.departingOn)
            .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>, v: View?, pos: Int, id: Long) {
                // Every entry other than the custom range, anytime and months alike, hides the
                // range calendar.
                if (pos == DEPARTING_ON_SPECIFIC_RANGE_INDEX) {
                    showChild(mSpecificRange)
                } else {
                    hideChild(mSpecificRange)
                }
            }

            override fun onNothingSelected(p: AdapterView<*>) {}
        }

        requireView().findViewById<Button>(R.id.submitButton).setOnClickListener {
            // An invalid form sends nothing; the validators show their own messages.
            if (!validateInput()) {
                return@setOnClickListener
            }
            // A held alert means it exists already, so it is updated; otherwise a new one is
            // created.
            if (priceAlert == null) {
                createPriceAlert()
            } else {
                updatePriceAlert()
            }
        }

        enableSubmit()

        // Loading only when isFirstTimeCreated holds keeps later view re-creations from
        // overwriting what the widgets restored.
        if (isFirstTimeCreated) {
            loadPriceAlert()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        mMenu = menu
        inflater?.inflate(R.menu.pause_activate_action, menu)
        inflater?.inflate(R.menu.delete_action, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        val pauseActivateItem = menu?.findItem(R.id.pause_activate)
        // Pause or activate is hidden for a new or an expired alert; otherwise its title and icon
        // offer the opposite of the current state.
        if (priceAlert == null || priceAlert?.isExpired() == true) {
            pauseActivateItem?.isVisible = false
        } else {
            pauseActivateItem?.isVisible = true
            if (priceAlert?.isActive() == true) {
                pauseActivateItem?.setTitle(R.string.pause)
                pauseActivateItem?.setIcon(android.R.drawable.ic_media_pause)
            } else {
                pauseActivateItem?.setTitle(R.string.activate)
                pauseActivateItem?.setIcon(android.R.drawable.ic_media_play)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item?.itemId == R.id.pause_activate) {
            pauseOrActivate()
        } else if (item?.itemId == R.id.delete) {
            // With no alert held there is nothing to delete, so the screen is simply left.
            if (priceAlert != null) {
                showConfirmDeletePriceAlertDialog(priceAlert)
            } else {
                navigateToBackPage()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun pauseOrActivate() {
        // Sends a copy with active inverted; the menu item is hidden when priceAlert is null, so a
        // copy normally exists.
        updatePriceAlert(
            priceAlert?.let { it.copy(active = !it.isActive()) }
        ) {
            if (it is Success) {
                reloadPriceAlert(it.data)
            }
        }
    }

    override fun onClick(dialog: AlertDialogFragment, which: Int) {
        // Dismissing a dialog or navigating after the state is saved or without an activity is not
        // allowed, so the click is dropped.
        if (isStateSavedOrNoActivity()) {
            return
        }

        if (dialog.tag == "confirmDeleteListItemDialog") {
            dialog.dismiss()
            // Only the positive button deletes; any other button just closes the dialog.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                deletePriceAlert()
            }
        } else {
            super.onClick(dialog, which)
        }
    }

    private fun deletePriceAlert() {
        // The screen is left only on success; on failure the form stays open.
        deletePriceAlert(priceAlert) {
            if (it is Success) {
                navigateToBackPage()
            }
        }
    }

    /**
     * Fills every widget from priceAlert. The date type spinner is set only for specific or
     * flexible alerts, and the flexible controls are filled only for flexible ones. A null field
     * leaves its text empty, its checkbox unchecked or the frequency weekly.
     */
    internal fun loadPriceAlert() {
        requireView().findViewById<ClearableEditText>(R.id.title).setText(priceAlert?.title)

        // Airports arrive later through the callback from loadAirportsTo, which fills the field
        // only once the lookup reports completion.
        CommonDataUtils.getAirportsByIata(
            activity,
            priceAlert?.origin_airport_codes,
            loadAirportsTo(requireView().findViewById(R.id.origins))
        )
        CommonDataUtils.getAirportsByIata(
            activity,
            priceAlert?.destination_airport_codes,
            loadAirportsTo(requireView().findViewById(R.id.destinations))
        )
        mSpecificDates?.setOneWay(priceAlert?.one_way == true)
        // The one-way flag is applied before the dates, whichever date type follows.
        if (priceAlert?.isSpecificDates == true) {
            requireView().findViewById<Spinner>(R.id.dateTypes).setSelection(DATE_TYPE_SPECIFIC_INDEX)
            mSpecificDates?.setDates(
                priceAlert?.departure_date,
                priceAlert?.return_date,
                0
            )
        } else if (priceAlert?.isFlexible == true) {
            requireView().findViewById<Spinner>(R.id.dateTypes).setSelection(DATE_TYPE_FLEXIBLE_INDEX)

            if (priceAlert?.max_departure_date == null) {
                requireView().findViewById<Spinner>(R.id.departingOn).setSelection(DEPARTING_ON_ANYTIME_INDEX)
            } else {
                // If getSpecificRangeMonthsFromNow returns 2, entry 4, the month two after the
                // current one, is selected; null or 6 and above fall back to the custom range with
                // its stored dates.
                priceAlert?.getSpecificRangeMonthsFromNow().let {
                    if (it != null && it < SPECIFIC_RANGE_MONTHS_COUNT) {
                        requireView().findViewById<Spinner>(R.id.departingOn).setSelection(it + DEPARTING_ON_FIRST_MONTH_INDEX)
                    } else {
                        requireView().findViewById<Spinner>(R.id.departingOn).setSelection(DEPARTING_ON_SPECIFIC_RANGE_INDEX)
                        mSpecificRange?.setDates(
                            priceAlert?.min_departure_date,
                            priceAlert?.max_departure_date,
                            0
                        )
                    }
                }
            }
            requireView().findViewById<RangeSeekBar>(R.id.departureDays)
                .setSelectedMinMaxValue(
                    priceAlert?.min_departure_day,
                    priceAlert?.max_departure_day
                )
            // Stay duration rows show only for an explicit one_way of false; null hides them just
            // as one-way does.
            requireView().findViewById<TextView>(R.id.stayDurationLabel)
                .setVisibleIf(priceAlert?.one_way == false)
            requireView().findViewById<TextView>(R.id.stayDurationText)
                .setVisibleIf(priceAlert?.one_way == false)
            requireView().findViewById<RangeSeekBar>(R.id.stayDuration)
                .setVisibleIf(priceAlert?.one_way == false)
            if (priceAlert?.one_way == false) {
                requireView().findViewById<RangeSeekBar>(R.id.stayDuration)
                    .setSelectedMinMaxValue(
                        priceAlert?.min_stay_duration,
                        priceAlert?.max_stay_duration
                    )
            }
        }

        // maxPrice is always labelled EUR, matching the currency used when building the alert.
        requireView().findViewById<ClearableEditText>(R.id.maxPrice)
            .setText(priceAlert?.maxPrice?.toString())
        requireView().findViewById<CheckBox>(R.id.onlyDirect).isChecked =
            priceAlert?.direct == true
        // Any interval other than 1 shows as weekly.
        requireView().findViewById<RadioGroup>(R.id.priceAlertFrequency)
            .check(
                if (priceAlert?.isFrequencyDaily == true)
                    R.id.priceAlertDaily
                else
                    R.id.priceAlertWeekly
            )
    }

    /**
     * Origins are required; destinations are checked only when something is typed. Specific dates
     * and the custom range defer to their child calendars, while anytime and month entries need no
     * date checks.
     */
    private fun validateInput(): Boolean {
        var result = requireView().findViewById<MultiAirportAutoCompleteView>(R.id.origins)
            .validate(R.string.select_origin_airport)
        if (!result) {
            return false
        }
        if (requireView().findViewById<MultiAirportAutoCompleteView>(R.id.destinations)
                .text?.isNotEmpty() == true
        ) {
            result =
                requireView().findViewById<MultiAirportAutoCompleteView>(R.id.destinations)
                    .validate(R.string.validation_error)
        }
        if (!result) {
            return false
        }

        if (isSpecificDatesSelected()) {
            if (findChildFragmentById<CalendarButton>(R.id.specificDatesContainer)?.validateInput() != true) {
                return false
            }
        } else if (isSpecificRangeSelected()) {
            // Both missing-date messages ask for a departure date, since each end of the range
            // bounds the departure.
            findChildFragmentById<CalendarButton>(R.id.specificRangeContainer)?.apply {
                setFromDateMissingMsgId(R.string.select_departure_date)
                setToDateMissingMsgId(R.string.select_departure_date)
            }

            val isValidInput: Boolean? =
                findChildFragmentById<CalendarButton>(R.id.specificRangeContainer)?.validateInput()

            // A missing child fragment gives null and counts as invalid.
            if (isValidInput == null || isValidInput == false) {
                return false
            }
        }
        return true
    }

    private fun enableSubmit() {
        requireView().findViewById<Button>(R.id.submitButton).isEnabled = true
    }

    private fun updatePriceAlert() {
        // The alert is rebuilt from the widgets, so unsaved calendar copies in priceAlert are
        // replaced by what the form shows.
        updatePriceAlert(
            buildPriceAlertFromEditedValues()
        ) {
            if (it is Success) {
                reloadPriceAlert(it.data)
            }
        }
    }

    private fun createPriceAlert() {
        // The progress dialog is keyed by this tag and dismissed first in the callback, whatever
        // the outcome.
        showProgressDialog("createPriceAlert")
        createPriceAlert(
            buildPriceAlertFromEditedValues()
        ) {
            dismissProgressDialog("createPriceAlert")
            if (it is Failure) {
                showSnackBarAlert(R.string.fail_price_alert_create)
            } else if (it is Success) {
                reloadPriceAlert(it.data)
                showSnackBar(R.string.successful_price_alert_create)
            }
        }
    }

    /**
     * Builds the whole alert from the widgets instead of copying priceAlert, so only id and active
     * carry over. Fields that do not apply to the chosen date type, or to a one-way trip, are set
     * to null. The price text is read as EUR without a rate and stored in cents; frequency becomes
     * 1 for daily and 7 otherwise, and a new alert starts active.
     */
    private fun buildPriceAlertFromEditedValues(): PriceAlert {
        val specificDates = findChildFragmentById<CalendarButton>(R.id.specificDatesContainer)
        val specificRange = findChildFragmentById<CalendarButton>(R.id.specificRangeContainer)

        return PriceAlert(
            id = priceAlert?.id,
            title = getPriceAlertTitle(),
            origin_airport_codes = requireView().findViewById<MultiAirportAutoCompleteView>(R.id.origins)
                .airportCodes.toList(),
            destination_airport_codes = if (requireView().findViewById<MultiAirportAutoCompleteView>(
                    R.id.destinations
                )
                    .airportCodes.isNotEmpty()
            )
                requireView().findViewById<MultiAirportAutoCompleteView>(R.id.destinations)
                    .airportCodes.toList()
            else
                null,
            one_way = specificDates?.isOneWay,
            dates_type = if (isSpecificDatesSelected()) {
                "Specific"
            } else if (isFlexibleSelected()) {
                "Flexible"
            } else {
                // Reached only if the dateTypes spinner sits at a position other than 0 or 1.
                null
            },
            departure_date = if (isSpecificDatesSelected())
                specificDates?.fromDate.toIso8601Date()
            else
                null,
            return_date =
            if (isSpecificDatesSelected() && specificDates?.isRoundTrip == true)
                specificDates?.toDate.toIso8601Date()
            else
                null,
            min_departure_date = if (isDepartingOnMonthSelected()) {
                // Selecting entry 3 gives next month: its first day here and its last day for
                // max_departure_date.
                getSelectedMonth().goToFirstDayOfMonth()
            } else if (isSpecificRangeSelected()) {
                // For a custom range, the range calendar's from and to dates become the departure
                // bounds.
                specificRange?.fromDate.toIso8601Date()
            } else {
                null
            },
            max_departure_date = if (isDepartingOnMonthSelected()) {
                getSelectedMonth().goToLastDayOfMonth()
            } else if (isSpecificRangeSelected()) {
                specificRange?.toDate.toIso8601Date()
            } else {
                null
            },
            min_departure_day = if (isFlexibleSelected())
                requireView().findViewById<RangeSeekBar>(R.id.departureDays).selectedMinValue?.toInt()
            else null,
            max_departure_day = if (isFlexibleSelected())
                requireView().findViewById<RangeSeekBar>(R.id.departureDays).selectedMaxValue?.toInt()
            else null,
            min_stay_duration = if (isFlexibleSelected() && specificDates?.isRoundTrip == true)
                requireView().findViewById<RangeSeekBar>(R.id.stayDuration).selectedMinValue?.toInt()
            else null,
            max_stay_duration = if (isFlexibleSelected() && specificDates?.isRoundTrip == true)
                requireView().findViewById<RangeSeekBar>(R.id.stayDuration).selectedMaxValue?.toInt()
            else null,
            max_price = if (requireView().findViewById<ClearableEditText>(R.id.maxPrice).text?.isNotEmpty() == true)
                Money(
                    requireView().findViewById<ClearableEditText>(R.id.maxPrice).text.toString(),
                    "EUR",
                    NO_RATE
                ).inCents()
            else null,
            direct = requireView().findViewById<CheckBox>(R.id.onlyDirect).isChecked,
            email_interval = if (isFrequencyDailySelected()) 1 else 7,
            active = priceAlert == null || priceAlert?.isActive() == true,
        )
    }

    /**
     * Cities that are unknown show up as airport names or codes, and an empty side shows the
     * anywhere text.
     */
    private fun generateTitle() =
        getString(
            R.string.from_origins_to_destinations,
            getCitiesForTitle(requireView().findViewById<MultiAirportAutoCompleteView>(R.id.origins).airports),
            getCitiesForTitle(requireView().findViewById<MultiAirportAutoCompleteView>(R.id.destinations).airports)
        )

    /**
     * Each airport gives its city, else its name, else its code, joined by commas; an empty
     * collection yields the anywhere text.
     */
    private fun getCitiesForTitle(citiesForTitle: Collection<Airport>) =
        citiesForTitle.map {
            it.cityOrNameOrIata
        }.joinToString(", ").toStringOrNullIfEmpty() ?: getString(R.string.anywhere)

    override fun setTitle(actionBar: ActionBar?) {
        actionBar?.setTitle(R.string.my_price_alerts)
    }

    /**
     * Stores the saved alert, marks the alert list and this alert's results as out of date, and
     * rebuilds the menu for the new active state. The form is refilled only while resumed.
     */
    private fun reloadPriceAlert(priceAlert: PriceAlert) {
        this.priceAlert = priceAlert
        setPriceAlertsOutOfDate(true)
        setPriceAlertResultsOutOfDate(priceAlert, true)
        invalidateOptionsMenu()
        if (isResumed) {
            loadPriceAlert()
        }
    }

    /**
     * Partial or null results are ignored, so the field is set once, with the complete lookup.
     */
    private fun loadAirportsTo(field: MultiAirportAutoCompleteView): (Map<String, Airport>?, Boolean) -> Unit =
        { airportsByIata: Map<String, Airport>?, complete: Boolean ->
            if (airportsByIata != null && complete)
                field.setAirports(airportsByIata.values)
        }

    class DateTypesAdapter(context: Context?) : ArrayArrayAdapter(context) {
        init {
            initValues(context, R.array.priceAlertDateTypes)
        }
    }

    /**
     * The string entries 0 and 1 must stay first, since the index constants and getSelectedMonth
     * count months from index 2.
     */
    private class DepartingOnAdapter(context: Context?) :
        ArrayAdapter<String>(context, android.R.layout.simple_spinner_item) {
        init {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

            add(context?.getString(R.string.anytime))
            add(context?.getString(R.string.specific_range))

            // Start from the first day of the current month so that incrMonth always lands on a
            // whole month. Entry 2 is the current month and entry 7 is five months ahead. This
            // must stay in step with getSelectedMonth and with the month-count check in loadPriceAlert.
            val month = Iso8601Date().goToFirstDayOfMonth()
            repeat(SPECIFIC_RANGE_MONTHS_COUNT) {
                if (it != 0) {
                    month.incrMonth()
                }
                add(month.formatMY())
            }
        }
    }

    companion object {
        /**
         * 1 gives the first day of the current week and 7 the sixth day after it; only the weekday
         * is used for display.
         */
        fun fromIntToDayOfWeek(value: Int): DateTime =
            Iso8601Date().goToFirstDayOfWeek().incrDay(value - 1)
    }
}
