/*
 * A form fragment for picking a departure date and, in round-trip mode, a return date, with
 * one-way and round-trip toggles kept mutually exclusive. Mode, dates, scroll position and the
 * waiting flag are held through the booleanInArgs, dateInArgs and intInArgs delegates. Tapping the
 * clickable area runs startCalendar, which registers this fragment with the PDActivity and opens
 * CalendarPage. The chosen dates come back through setDates, which stores them, shows them and
 * forwards them to mOnCalendarSetListener. validateInput then checks the stored dates and marks
 * the first bad field with one of the configurable messages.
 */
package gr.elnovan.android.calendar

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ToggleButton

import androidx.annotation.StringRes

import gr.elnovan.android.common.PDActivity
import gr.elnovan.android.common.R
import gr.elnovan.android.datetime.DateTime
import gr.elnovan.android.datetime.Iso8601Date
import gr.elnovan.android.datetime.toIso8601Date
import gr.elnovan.android.extensions.fragment.booleanInArgs
import gr.elnovan.android.extensions.fragment.dateInArgs
import gr.elnovan.android.extensions.fragment.intInArgs
import gr.elnovan.android.extensions.view.setFieldError
import gr.elnovan.android.forms.FormFragment

/**
 * Keys for the delegated properties below.
 */
private const val ROUND_TRIP_MODE = "roundTripMode"
private const val WAITING_FOR_DATES = "waitingForDates"
private const val FROM_DATE = "fromDate"
private const val TO_DATE = "toDate"
private const val SCROLL_POS = "scrollPos"

class CalendarButton : FormFragment, OnCalendarSetListener, CompoundButton.OnCheckedChangeListener {

    /**
     * A plain field, not delegated, so it starts false in every new instance until
     * setDateTimeFormat is called.
     */
    private var mShowTime = false
    private var mRoundTripMode: Boolean by booleanInArgs(ROUND_TRIP_MODE, true)
    /**
     * It is true only between startCalendar and the next onResume, and onAttach reads it to decide
     * whether to re-register with the activity.
     */
    private var mWaitingForDates: Boolean by booleanInArgs(WAITING_FOR_DATES, false)
    var fromDate: Iso8601Date? by dateInArgs<Iso8601Date>(FROM_DATE)
    var toDate: Iso8601Date? by dateInArgs<Iso8601Date>(TO_DATE)
    /**
     * This is handed to CalendarPage and comes back through setDates.
     */
    private var mScrollPos: Int by intInArgs(SCROLL_POS, 0)
    @StringRes
    private var mFromDateMissingMsgId: Int = R.string.select_departure_date
    @StringRes
    private var mFromDateInPastMsgId: Int = R.string.departure_date_in_past
    @StringRes
    private var mToDateMissingMsgId: Int = R.string.select_return_date
    @StringRes
    private var mToDateBeforeFromMsgId: Int = R.string.return_date_before_departure

    private var mOnCalendarSetListener: OnCalendarSetListener? = null
    private var mOnRoundTripChangeListener: OnRoundTripChangeListener? = null

    /**
     * The no-arg constructor runs first and sets layoutId; the mode reaches the views only later,
     * in onActivityCreated.
     */
    constructor(roundTripMode: Boolean) : this() {
        mRoundTripMode = roundTripMode
    }

    constructor() : super() {
        layoutId = R.layout.calendar_button
    }

    /**
     * This reads the toggle itself rather than mRoundTripMode, so it needs the view to exist;
     * requireView throws otherwise.
     */
    val isRoundTrip: Boolean
        get() {
            return requireView().findViewById<ToggleButton>(R.id.roundTrip).isChecked
        }

    val isOneWay: Boolean
        get() {
            return requireView().findViewById<ToggleButton>(R.id.oneWay).isChecked
        }

    fun setOneWay(enabled: Boolean) {
        runNowOrWhenResumed {
            requireView().findViewById<ToggleButton>(R.id.oneWay).isChecked = enabled
        }
    }

    /**
     * This decides whether CalendarPage works as a range picker and whether validateInput checks
     * toDate.
     */
    val isRangeMode: Boolean
        get() = isRoundTrip

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (mWaitingForDates) {
            // If the fragment was rebuilt while CalendarPage was open, this registers it again so
            // the picked dates still reach setDates.
            pdActivity?.setCalendarSetListener(this, true)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ToggleButton>(R.id.oneWay).setOnCheckedChangeListener(this)
        requireView().findViewById<ToggleButton>(R.id.roundTrip).setOnCheckedChangeListener(this)

        requireView().findViewById<LinearLayout>(R.id.clickableArea).setOnClickListener { startCalendar() }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This pushes the stored values into freshly created views after recreation. The toggle
        // listeners from onViewCreated are already in place.
        setDates(fromDate, toDate, mScrollPos)
        setRoundTripMode(mRoundTripMode)
    }

    override fun onResume() {
        super.onResume()
        // Coming back from the calendar page ends the waiting state.
        mWaitingForDates = false
    }

    private fun startCalendar() {
        // The flag is set before navigating, so a rebuild during the pick still re-registers in
        // onAttach. The host activity must be a PDActivity for this cast.
        mWaitingForDates = true
        (activity as PDActivity).setCalendarSetListener(this, false)
        // The current labels and scroll position are passed along so the page shows the same
        // captions and place.
        navigateToSidePage(CalendarPage(isRangeMode, fromDate, toDate, requireView().findViewById<TextView>(R.id.fromLabel).text, requireView().findViewById<TextView>(R.id.toLabel).text, mScrollPos))
    }

    override fun setDates(fromDate: DateTime?, toDate: DateTime?, scrollPos: Int) {
        // The dates are stored as Iso8601Date, but the display and listener below use the original
        // DateTime, which can carry a time when mShowTime is set.
        this.fromDate = fromDate.toIso8601Date()
        this.toDate = toDate.toIso8601Date()
        this.mScrollPos = scrollPos

        requireView().findViewById<TextView>(R.id.fromValue)?.text = formatDate(fromDate)
        requireView().findViewById<TextView>(R.id.toValue)?.text = formatDate(toDate)

        mOnCalendarSetListener?.setDates(fromDate, toDate, scrollPos)
    }

    fun setDateTimeFormat(showTime: Boolean) {
        mShowTime = showTime
    }

    private fun formatDate(date: DateTime?): String? {
        if (date == null)
            // A null date shows as empty text, which clears any earlier value.
            return ""
        return if (!mShowTime) date.formatEaDMaY() else date.formatEaDMaYT()
    }

    fun allowChangeRoundTripMode(allow: Boolean) {
        requireView().findViewById<LinearLayout>(R.id.roundTripRow).resizeOrSetVisibleIf(allow)
    }

    fun setRoundTripMode(enabled: Boolean) {
        mRoundTripMode = enabled
        // Rows that isAlwaysHidden reports are skipped, so a mode change does not resize or show
        // them.
        if (!requireView().findViewById<LinearLayout>(R.id.roundTripRow).isAlwaysHidden()) {
            requireView().findViewById<LinearLayout>(R.id.roundTripRow).resizeOrSetVisibleIf(enabled)
        }
        if (!requireView().findViewById<LinearLayout>(R.id.toRow).isAlwaysHidden()) {
            requireView().findViewById<LinearLayout>(R.id.toRow).resizeOrSetVisibleIf(enabled)
        }
        // Each assignment fires onCheckedChanged. For example, with enabled true and oneWay
        // checked, checking roundTrip unchecks oneWay, updates toRow and notifies
        // mOnRoundTripChangeListener. The following oneWay assignment then changes nothing.
        requireView().findViewById<ToggleButton>(R.id.roundTrip)?.isChecked = enabled
        requireView().findViewById<ToggleButton>(R.id.oneWay)?.isChecked = !enabled
    }

    // Keeps exactly one of the one-way / round-trip toggles checked.
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        val partner = requireView().findViewById<ToggleButton>(if (button === requireView().findViewById<View>(R.id.oneWay)) R.id.roundTrip else R.id.oneWay)
        if (isChecked && partner.isChecked) {
            // This toggle calls back into this method with isChecked false and the partner
            // checked, which matches neither branch, so it does not recurse further.
            partner.toggle()
            requireView().findViewById<LinearLayout>(R.id.toRow).resizeOrSetVisibleIf(isRangeMode)
            mOnRoundTripChangeListener?.onRoundTripChange(this)
        } else if (!isChecked && !partner.isChecked) {
            // Unchecking the only checked toggle checks it again, so tapping the active option has
            // no effect.
            button.toggle()
        }
    }

    fun validateInput(): Boolean {
        val today = Iso8601Date()
        // Checks stop at the first failure, so only one field error is shown. Equal from and to
        // dates pass, because only before() fails a check.
        if (fromDate == null) {
            requireView().findViewById<View>(R.id.fromValue).setFieldError(mFromDateMissingMsgId)
            return false
        } else if (fromDate?.before(today) ?: false) {
            requireView().findViewById<View>(R.id.fromValue).setFieldError(mFromDateInPastMsgId)
            return false
        } else if (isRangeMode) {
            if (toDate == null) {
                requireView().findViewById<View>(R.id.toValue).setFieldError(mToDateMissingMsgId)
                return false
            } else if (toDate?.before(fromDate) ?: false) {
                requireView().findViewById<View>(R.id.toValue).setFieldError(mToDateBeforeFromMsgId)
                return false
            }
        }
        return true
    }

    fun showFromDateError(@StringRes errMsgId: Int) {
        requireView().findViewById<View>(R.id.fromValue).setFieldError(errMsgId)
    }

    fun setFromDateMissingMsgId(@StringRes msgId: Int) {
        mFromDateMissingMsgId = msgId
    }

    fun setFromDateInPastMsgId(@StringRes msgId: Int) {
        mFromDateInPastMsgId = msgId
    }

    fun setToDateMissingMsgId(@StringRes msgId: Int) {
        mToDateMissingMsgId = msgId
    }

    fun setToDateBeforeFromMsgId(@StringRes msgId: Int) {
        mToDateBeforeFromMsgId = msgId
    }

    fun setFromLabel(@StringRes fromStringId: Int) {
        // startCalendar later hands this label text to CalendarPage.
        runNowOrWhenResumed { requireView().findViewById<TextView>(R.id.fromLabel).setText(fromStringId) }
    }

    fun setToLabel(@StringRes toStringId: Int) {
        runNowOrWhenResumed { requireView().findViewById<TextView>(R.id.toLabel).setText(toStringId) }
    }

    fun setOnCalendarSetListener(l: OnCalendarSetListener) {
        mOnCalendarSetListener = l
    }

    fun setOnRoundTripChangeListener(l: OnRoundTripChangeListener) {
        mOnRoundTripChangeListener = l
    }

}
