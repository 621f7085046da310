/*
 * Lets the user pick one date, or a from/to date range, on a scrolling grid of days. The grid runs
 * from the week holding the current month's first day to the end of the week holding the last day
 * of the same month a year ahead. The fragment owns the selected grid positions mFromPos and
 * mToPos; taps arrive through onItemClick and drags through onTouch, and both end in setDates,
 * which rewrites the from/to labels and makes MonthdaysAdapter rebind. Each MonthdayView reads
 * those positions to pick its style and to draw its arrows and month borders. State moves through
 * Bundles: the secondary constructor writes it into args, onSaveInstanceState writes it into the
 * saved state, initState reads either back once the grid is filled, and the OK button hands the
 * dates to the attached OnCalendarSetListener.
 */
package gr.elnovan.android.calendar

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatTextView
import gr.elnovan.android.common.PDFragment
import gr.elnovan.android.common.R
import gr.elnovan.android.datetime.DateTime
import gr.elnovan.android.datetime.Iso8601Date
import gr.elnovan.android.datetime.decrDay
import gr.elnovan.android.datetime.goToFirstDayOfMonth
import gr.elnovan.android.datetime.goToFirstDayOfWeek
import gr.elnovan.android.datetime.goToLastDayOfMonth
import gr.elnovan.android.datetime.incrDay
import gr.elnovan.android.datetime.incrYear
import gr.elnovan.android.extensions.context.dpToPx
import gr.elnovan.android.extensions.fragment.getDrawable
import gr.elnovan.android.extensions.fragment.isLayoutDirectionRTL
import gr.elnovan.android.extensions.fragment.isViewCreated
import gr.elnovan.android.extensions.view.animateFromOtherViewToSelf
import gr.elnovan.android.extensions.view.getItemViewAtPosition
import gr.elnovan.android.extensions.view.setBackgroundCompat
import gr.elnovan.android.extensions.view.setTextAppearanceCompat
import gr.elnovan.android.extensions.view.setVisibleIf
import gr.elnovan.android.logger.Log
import kotlinx.android.synthetic.main.calendar_page.*
import kotlin.math.abs

class CalendarPage constructor() : PDFragment(), AdapterView.OnItemClickListener, View.OnTouchListener {
    /**
     * Fixed at first use for the life of this fragment, so days never turn into past days while
     * the page stays open.
     */
    private val today: Iso8601Date by lazy { Iso8601Date() }

    /**
     * Date of grid position 0: the first day of the current month, stepped back day by day to the
     * first day of its week. For example, if weeks start on Monday and the month starts on a
     * Wednesday, position 0 is the Monday two days earlier. getPosition, setDate and the adapter
     * fill all count offsets from this date.
     */
    private val mCalendarStart: Iso8601Date by lazy {
        Iso8601Date().apply {
            goToFirstDayOfMonth()
            while (!this.isFirstDayOfWeek()) {
                this.decrDay()
            }
        }
    }

    /** Whether we are in round-trip mode */
    var isInRoundTripMode: Boolean = true
        private set

    private val mMonthdaysAdapter: MonthdaysAdapter by lazy { MonthdaysAdapter(activity) }

    /**
     * Stays null if the attached context does not implement OnCalendarSetListener; the OK button
     * then delivers nothing.
     */
    private var mCalendarSetListener: OnCalendarSetListener? = null

    /**
     * Grid positions of the chosen dates, with -1 meaning no date; only setDates writes them, so
     * the labels always match them.
     */
    private var mFromPos: Int = 0
    private var mToPos: Int = 0

    /** The drawable for when the user has touched a day cell */
    internal var touchedBackground: Drawable? = null

    /**
     * Decoded once on first draw and shared by every MonthdayView: green marks the from day and
     * red marks the to day.
     */
    private val arrowRed: Bitmap by lazy {
        BitmapFactory.decodeResource(
            resources,
            R.drawable.calendar_arrow_red
        )
    }
    private val arrowGreen: Bitmap by lazy {
        BitmapFactory.decodeResource(
            resources,
            R.drawable.calendar_arrow_green
        )
    }

    /**
     * One Paint shared by all day cells; onDraw resets its colour and stroke width before each
     * use.
     */
    private val borderPaint = Paint()

    /** If user drags this much, we know it's a drag. */
    private var mDragThreshold = 0
    /**
     * Reference point for the drag threshold, moved to the current finger position each time
     * movement passes mDragThreshold.
     */
    private var mStartDragX: Float = 0.0f
    private var mStartDragY: Float = 0.0f

    /** If we are currently dragging from date */
    private var draggingFrom = false

    /** If we are currently dragging to date */
    private var draggingTo = false

    /** True if the user has dragged at least one cell */
    private var hasDragged = false

    /**
     * Layout id for PDFragment to inflate.
     */
    init {
        layoutId = R.layout.calendar_page
    }

    /**
     * Packs the arguments into args with the same keys that initState reads, so a new page shows
     * these dates and scroll position when there is no saved state.
     */
    constructor(
        rangeMode: Boolean,
        fromDate: DateTime?,
        toDate: DateTime?,
        fromLabel: CharSequence?,
        toLabel: CharSequence?,
        scrollPos: Int
    ) : this() {

        storeState(args!!, rangeMode, fromDate, toDate, fromLabel, toLabel, scrollPos)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A cast failure is only logged, which leaves the listener null instead of failing the
            // attach.
            mCalendarSetListener = context as OnCalendarSetListener
        } catch (e: ClassCastException) {
            Log.e(
                LOG_TAG,
                "The containing context $context must implement OnCalendarSetListener"
            )
        }

        // The system touch slop, scaled for the screen, serves as the distance that counts as a
        // drag.
        val configuration = ViewConfiguration.get(context)
        mDragThreshold = configuration.scaledTouchSlop
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on the first creation, so a re-created fragment keeps the title stored earlier
        // instead of reading one that this page may have set.
        if (isFirstTimeCreated) {
            // Fill in args with title/subtitle from the ActionBar.
            // So setTitle() works on re-creation
            pdActivity?.supportActionBar?.let { actionBar ->
                args!!.putCharSequence("title", actionBar.title)
                args!!.putCharSequence("subtitle", actionBar.subtitle)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        touchedBackground = getDrawable(
            R.drawable.calendar_date_touched
        )

        // Set OK button
        requireView().findViewById<Button>(R.id.okButton).setOnClickListener(View.OnClickListener {
            // Read before navigating back, and guarded by isViewCreated, so the scroll position
            // comes from the grid as it stands; 0 is sent if there is no view.
            val firstVisiblePosition = if (isViewCreated()) monthdays.firstVisiblePosition else 0

            navigateToBackPage()

            mCalendarSetListener?.setDates(getDate(mFromPos), getDate(mToPos), firstVisiblePosition)
        })

        // Set Clear button
        clearButton.setOnClickListener { setDates(-1, -1) }

        // Set the WEEKDAYS grid
        weekdaysGridView.adapter = WeekdaysAdapter(activity)

        // Set the MONTHDAYS grid
        setMonthdaysAdapter()

        // With no saved state the page starts from the constructor arguments in args. The adapter
        // has to be set first, because initState needs the adapter count for getPosition and grid
        // items for the date labels.
        if (savedInstanceState == null) {
            initState(args!!)

        } else {
            initState(savedInstanceState)
        }
    }

    /**
     * Refills the grid with every day from mCalendarStart to calendarEnd and attaches the tap and
     * touch listeners.
     */
    private fun setMonthdaysAdapter() {
        // For example, if today is in March, the end is the last day of March next year, then
        // pushed forward to the last day of its week, so the grid ends on a full week.
        val calendarEnd = Iso8601Date(today).incrYear().goToLastDayOfMonth()
        while (!calendarEnd.isLastDayOfWeek()) {
            calendarEnd.incrDay()
        }

        monthdays.adapter = mMonthdaysAdapter
        monthdays.setOnItemClickListener(this)
        monthdays.setOnTouchListener(this)

        // The fill happens after the adapter is attached, so the grid shows it through the
        // adapter's own notify.
        mMonthdaysAdapter.update(mCalendarStart, calendarEnd)
    }

    /**
     * On every start after the first, the grid is refilled and rebound; on the first start
     * onActivityCreated has already done this.
     */
    override fun onStart() {
        super.onStart()

        // Refresh the monthdays adapter
        // every time we come back here
        if (!isFirstTimeCreated) {
            setMonthdaysAdapter()
        }
    }

    /**
     * Reads the title and subtitle that onCreate copied into args.
     */
    override fun setTitle(actionBar: ActionBar?) {
        actionBar?.title = args!!.getCharSequence("title")
        actionBar?.subtitle = args!!.getCharSequence("subtitle")
    }

    /**
     * The scroll position is passed as -1, so storeState leaves it out; a restore keeps the dates
     * and labels but does not scroll.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val rangeMode = isInRoundTripMode
        val fromDate = getDate(mFromPos)
        val toDate = getDate(mToPos)
        val fromLabel = fromDateLabel?.text
        val toLabel = toDateLabel?.text

        storeState(outState, rangeMode, fromDate, toDate, fromLabel, toLabel, -1)
    }

    /**
     * Turns stored values into grid positions and shows them; a key missing from the bundle counts
     * as no value.
     */
    private fun initState(inState: Bundle) {
        // The stored mode wins; without the key the current value (true by default) stays.
        isInRoundTripMode = inState.getBoolean("rangeMode", isInRoundTripMode)
        toDateLabel.setVisibleIf(isInRoundTripMode)
        toDateValue.setVisibleIf(isInRoundTripMode)

        val fromPos: Int
        val toPos: Int

        val fromDate =
            if (inState.containsKey("fromDate")) Iso8601Date(inState.getLong("fromDate")) else null
        // A from date before today is dropped. getPosition can also give -1 when the date lies
        // past the grid's end.
        fromPos =
            if (fromDate != null && !fromDate.before(today)) getPosition(fromDate) else -1

        // A to date is kept only in range mode, only if it is not in the past, and only if a from
        // date survived. For example, a saved past from date with a future to date restores with
        // neither.
        toPos =
            if (inState.containsKey("toDate") && isInRoundTripMode) {
                val toDate = Iso8601Date(inState.getLong("toDate"))
                if (!toDate.before(today)) {
                    if (fromPos != -1) getPosition(toDate) else -1
                } else {
                    -1
                }
            } else {
                -1
            }

        // Labels are restored after setDates, so stored label texts override the defaults that
        // setDates writes.
        setDates(fromPos, toPos)
        if (inState.containsKey("fromLabel")) {
            fromDateLabel.text = inState.getCharSequence("fromLabel")
        }
        if (inState.containsKey("toLabel")) {
            toDateLabel?.text = inState.getCharSequence("toLabel")
        }

        // STEP: Scroll to the saved position
        if (inState.containsKey("scrollPos")) {
            // scrollTo ignores negative positions.
            scrollTo(inState.getInt("scrollPos"))
        }
    }

    /**
     * Writes only the values that are present: null dates and labels, and negative scroll
     * positions, leave their keys out, which is what initState's containsKey checks rely on.
     */
    private fun storeState(
        store: Bundle,
        rangeMode: Boolean,
        fromDate: DateTime?,
        toDate: DateTime?,
        fromLabel: CharSequence?,
        toLabel: CharSequence?,
        scrollPos: Int
    ) {
        store.putBoolean("rangeMode", rangeMode)

        if (fromDate != null) {
            store.putLong("fromDate", fromDate.getTimeInMillis())
        }

        if (toDate != null) {
            store.putLong("toDate", toDate.getTimeInMillis())
        }

        if (fromLabel != null) {
            store.putCharSequence("fromLabel", fromLabel)
        }

        if (toLabel != null) {
            store.putCharSequence("toLabel", toLabel)
        }

        if (scrollPos > -1) {
            store.putInt("scrollPos", scrollPos)
        }
    }

    /**
     * Tap rules: in single mode any day from today on becomes the only date. In range mode the
     * first valid tap sets from; the second sets to, or swaps when it lands earlier; a tap while
     * both are set clears both.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        if (parent === monthdays) {
            val date = monthdays.getItemAtPosition(position) as DateTime? ?: return

            // Taps on past days are ignored here, and likewise in the first two range cases below.
            if (!isInRoundTripMode && !date.before(today)) {
                setDates(position, -1)
                fromDateValue.animateFromOtherViewToSelf(view)

            } else {
                if (mFromPos < 0 && mToPos < 0 && !date.before(today)) {
                    setDates(position, -1)
                    fromDateValue.animateFromOtherViewToSelf(view)

                } else if (mFromPos > -1 && mToPos < 0 && !date.before(today)) {
                    // An earlier second tap becomes the new from and the old from becomes to. For
                    // example, from at 10 and a tap at 5 gives from 5, to 10.
                    if (position < mFromPos) {
                        setDates(position, mFromPos)
                        fromDateValue.animateFromOtherViewToSelf(view)

                    } else {
                        setDates(mFromPos, position)
                        toDateValue.animateFromOtherViewToSelf(view)
                    }

                } else if (mFromPos > -1 && mToPos > -1) {
                    // This clear has no past-day check, so any tap on a day clears a full range.
                    setDates(-1, -1)
                }
            }

            // setDates has already notified, so this call also rebinds the grid after taps that
            // changed nothing.
            mMonthdaysAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Touches on the grid both move the range endpoints and update the touched highlight.
     */
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        var needsRedraw = false

        if (view.id == R.id.monthdays) {
            needsRedraw = dragDates(event)
            indicateTouchedDay(event)
        }

        if (needsRedraw) {
            mMonthdaysAdapter.notifyDataSetChanged()
        }

        // Returning true consumes the event, so the grid does not handle it itself while an
        // endpoint is being dragged.
        return needsRedraw
    }

    /**
     * Grid position that indicateTouchedDay last highlighted, kept so its highlight can be removed
     * when the finger moves on.
     */
    private var prevPos = GridView.INVALID_POSITION

    /**
     * Drag dates
     *
     * @param ev The touch event
     * @return true if a from or to date has been dragged
     */
    private fun dragDates(ev: MotionEvent): Boolean {
        // INVALID_POSITION when the finger is not over a cell.
        val touchPos = monthdays.pointToPosition(ev.x.toInt(), ev.y.toInt())
        val touchDate = monthdays.getItemAtPosition(touchPos) as DateTime?

        when (ev.action) {
            // A drag can only start on the cell of the from or to date.
            MotionEvent.ACTION_DOWN -> {
                hasDragged = false

                // Initiate dragging
                draggingFrom = touchPos != GridView.INVALID_POSITION && touchPos == mFromPos
                // When from and to share one cell both flags start true; the from branch below
                // runs first and clears draggingTo, so the drag moves the from date.
                draggingTo = touchPos != GridView.INVALID_POSITION && touchPos == mToPos

                // Initiate the object's position reference
                if (draggingFrom || draggingTo) {
                    mStartDragX = ev.x
                    mStartDragY = ev.y
                }
            }

            // Moves are ignored unless an endpoint is being dragged over a cell holding a day from
            // today on.
            MotionEvent.ACTION_MOVE -> if (!shouldIgnoreMove(touchPos, touchDate)) {
                val dx = abs(ev.x - mStartDragX)
                val dy = abs(ev.y - mStartDragY)
                // Reaching the threshold marks a drag and moves the reference point, so the next
                // check measures from here.
                if (dx > mDragThreshold || dy > mDragThreshold) {
                    hasDragged = true
                    mStartDragX = ev.x
                    mStartDragY = ev.y
                }

                // FROM dragging
                if (draggingFrom && touchPos != mFromPos &&
                    (mToPos < 0 || touchPos <= mToPos)) {
                    // From may move onto to but not past it. For example, with from 10 and to 15,
                    // moving over 12 sets from 12, while 17 is refused.
                    hasDragged = true
                    setDates(touchPos, mToPos)

                    // Stop possible TO dragging
                    draggingTo = false
                }

                // TO dragging
                if (draggingTo && touchPos != mToPos && touchPos >= mFromPos) {
                    // To may move down onto from but not before it.
                    hasDragged = true
                    setDates(mFromPos, touchPos)
                    draggingFrom = false
                }
            }
        }

        // False until a real drag has happened, so a plain tap on an endpoint still reaches
        // onItemClick.
        return (draggingFrom || draggingTo) && hasDragged
    }

    /**
     * True when no endpoint is being dragged, the finger is off the grid, the position has no
     * date, or that date is in the past.
     */
    private fun shouldIgnoreMove(touchPos: Int, touchDate: DateTime?): Boolean {
        return !draggingFrom && !draggingTo ||
                touchPos == GridView.INVALID_POSITION ||
                touchDate == null || touchDate.before(today)
    }

    /**
     * Indicate the day that is touched.
     *
     * @param ev The touch event
     * @return always false
     */
    private fun indicateTouchedDay(ev: MotionEvent): Boolean {
        // Only highlights or clears cells; whether the event is consumed is decided by dragDates.
        val touchPos = monthdays.pointToPosition(ev.x.toInt(), ev.y.toInt())
        val touchedView = monthdays.getItemViewAtPosition(touchPos) as MonthdayView?

        if (touchedView != null) {
            val prevTouchedView = monthdays.getItemViewAtPosition(prevPos) as MonthdayView?

            when (ev.action) {
                // Every press highlights the cell under it, whether or not a drag starts.
                MotionEvent.ACTION_DOWN -> {
                    touchedView.setTouched(true)
                    prevPos = touchPos
                }

                // Without an endpoint drag the grid scrolls, so the press highlight is removed.
                MotionEvent.ACTION_MOVE -> if (!draggingFrom && !draggingTo) {
                    touchedView.setTouched(false)

                } else {
                    // isAlreadyTouched prevents stacking a second touched layer when the finger
                    // stays on one cell.
                    if (!touchedView.isAlreadyTouched)
                        touchedView.setTouched(true)                // Highlight the current view.
                    if (touchPos != prevPos) {                      // If there was a previous view
                        prevTouchedView?.setTouched(false)          // Then remove its highlighting
                        prevPos = touchPos
                    }
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // In case of a slow move, remove prev highlighting too
                    prevTouchedView?.takeIf { it != touchedView }?.setTouched(false)
                    touchedView.setTouched(false)
                }
            }
        }
        return false
    }

    /**
     * Sets the from and to positions and refreshes the date texts and the grid.
     *
     * @param from The position of the from date, or -1 for none.
     * @param to   The position of the to date, or -1 for none.
     */
    private fun setDates(from: Int, to: Int) {
        // Any pair may be passed; the callers keep from at or before to, and past days out.
        mFromPos = from
        mToPos = to

        setFromDateText()
        // Runs after the from text, since it checks mFromPos to choose between a prompt and blank
        // text.
        setToDateText()

        mMonthdaysAdapter.notifyDataSetChanged()
    }

    /**
     * A chosen from date is shown in black; with none, the "select" prompt is shown in white.
     */
    private fun setFromDateText() {
        if (mFromPos > -1) {
            val fromDate = monthdays.getItemAtPosition(mFromPos) as DateTime? ?: return

            fromDateValue?.let {
                it.setTextColor(Color.BLACK)
                it.text = fromDate.formatEaDMY()
            }

        } else {
            fromDateValue?.let {
                it.setText(R.string.select)
                it.setTextColor(Color.WHITE)
            }
        }
    }

    /**
     * Three cases: a chosen to date is shown in black; with only a from date, the prompt in white
     * asks for the to date; with neither, the text is cleared.
     */
    private fun setToDateText() {
        if (mToPos > -1) {
            val toDate = monthdays.getItemAtPosition(mToPos) as DateTime? ?: return
            toDateValue?.let {
                it.setTextColor(Color.BLACK)
                it.text = toDate.formatEaDMY()
            }

        } else if (mFromPos > -1) {
            // Colour is set before text here, the reverse of setFromDateText; both orders give the
            // same result.
            toDateValue?.let {
                it.setTextColor(Color.WHITE)
                it.setText(R.string.select)
            }

        } else  {
            toDateValue?.text = ""
        }
    }

    /**
     * Scroll to the given position
     *
     * @param position The position to scroll to; negative values are ignored
     */
    private fun scrollTo(position: Int) {
        if (position < 0) return
        monthdays.setSelection(position)
    }

    /**
     * Get the position of the given date in the Views list
     *
     * @param date The date to look up
     * @return The position of the date, or -1 if it is past the end of the list
     */
    fun getPosition(date: DateTime): Int {
        // Day offset of the date from mCalendarStart, which is also its grid position, since the
        // adapter holds one day per position from that date.
        val diffDays = date.getDiffDays(mCalendarStart)
        // Offsets at or past the adapter count give -1. For example, with the start on the 29th,
        // the 10th of the next month is offset 12 in a month of 30 days.
        return if (diffDays >= mMonthdaysAdapter.count) -1 else diffDays
    }

    /**
     * Get date from position
     *
     * @param pos The position in the list
     * @return The date at the position, or null
     */
    private fun getDate(pos: Int): DateTime? {
        // Gives null for negative positions and for items that are not DateTime, so callers can
        // pass -1 directly.
        var date: DateTime? = null

        if (pos >= 0) {
            val o = monthdays?.getItemAtPosition(pos)
            if (o is DateTime) {
                date = o
            }
        }

        return date
    }

    /**
     * Adapter to show the weekDays
     */
    private class WeekdaysAdapter(private val activity: Activity?) : BaseAdapter() {
        /**
         * Seven short weekday names, computed once, starting from the first day of the week so the
         * header lines up with the month grid.
         */
        private val weekdaysShort = arrayOfNulls<String>(7)

        init {

            // Only the weekday of this date is used; stepping one day seven times covers each
            // weekday once.
            val date = Iso8601Date().goToFirstDayOfWeek()

            var i = 0
            val len = weekdaysShort.size
            while (i < len) {
                weekdaysShort[i] = date.formatEa()
                date.incrDay()
                i++
            }
        }

        /**
         * Reuses convertView when given and only sets its gravity and text.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView

            if (convertView == null) {
                convertView = TextView(activity)
            }

            (convertView as? TextView)?.let {
                it.gravity = Gravity.CENTER
                it.text = weekdaysShort[position]
            }

            return convertView
        }

        override fun getCount(): Int {
            return weekdaysShort.size
        }

        /**
         * Header cells carry no item or id.
         */
        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return 0
        }
    }

    /**
     * Adapter of Monthdays
     */
    private inner class MonthdaysAdapter(c: Context?) :
        ArrayAdapter<DateTime>(c, R.layout.ellipsized_item) {

        /***
         * Fill the list with every day from start to end
         */
        fun update(start: DateTime, end: DateTime) {
            // Turning notify off keeps each add from notifying the grid; the single
            // notifyDataSetChanged at the end both notifies and sets the flag back on.
            this.setNotifyOnChange(false)
            this.clear()

            // Inclusive count: start and end on the same day give length 1.
            val length = end.getDiffDays(start) + 1
            for (i in 0 until length) {
                val date = Iso8601Date(start).incrDay(i)
                this.add(date)
            }
            super.notifyDataSetChanged()
        }

        /**
         * {@inheritDoc}.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Cells are created once and reused; setDate skips work when the position is
            // unchanged, but the state is applied on every bind.
            var convertView = convertView
            if (convertView == null) {
                convertView = MonthdayView(context)
            }

            if (convertView is MonthdayView) {
                convertView.setDate(position)
                convertView.setState(getDayState(position))
            }

            return convertView
        }

        /**
         * @return SELECTED for the from day and the days up to the to day, else NORMAL
         */
        private fun getDayState(position: Int): DayState {
            // SELECTED covers the from position and every position after it up to and including
            // to. For example, from 3 and to 6 select 3 to 6; with to at -1 only position 3 is
            // selected.
            return if (mFromPos >= 0 && position == mFromPos ||
                mFromPos + 1 <= position && mToPos >= position
            ) DayState.SELECTED else DayState.NORMAL
        }
    }

    /**
     * Monthdays class.
     */
    inner class MonthdayView(ctxt: Context) : AppCompatTextView(ctxt) {
        /**
         * Always set by setDate before setState or onDraw use it.
         */
        lateinit var date: DateTime

        /** Position of the view on the list */
        private var position = -1

        /**
         * Width of the month border lines, 1dp in pixels, also kept out of the space
         * adjustTextSize allows for text.
         */
        private var monthBorderWidth = 0f

        /** Returns true if the calling class can use 'touched' states. */
        val isAlreadyTouched: Boolean
            get() = background is LayerDrawable

        init {
            // Fixed 48dp row height, with 1dp padding on every side.
            val height = ctxt.dpToPx(48F)
            layoutParams = AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                height
            )

            gravity = Gravity.CENTER

            val padding = ctxt.dpToPx(1F)
            setPadding(padding, padding, padding, padding)
        }

        /**
         * Set the date for the given position.
         * 1. The first and last day of a month show the month and
         * the day on two lines, at 16sp; onLayout() shrinks it
         * further if it doesn't fit.
         * 2. Any other day shows only the day, at 22sp.
         */
        fun setDate(position: Int) {
            // Repeated binds of the same position keep the current text and size, including any
            // shrink done by adjustTextSize.
            if (position == this.position)
                return

            this.position = position
            // Derived from mCalendarStart plus the position, giving the same day the adapter holds
            // there.
            date = Iso8601Date(mCalendarStart).incrDay(position)
            monthBorderWidth = context.dpToPx(1F).toFloat()

            // The first and last day of each month get a two-line label with the month, at a
            // smaller size.
            if (date.isFirstDayOfMonth() ||
                date.isLastDayOfMonth()) {

                val text = date.formatMa() + "\n" + date.formatD()
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
                setText(text)

            } else {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 22F)
                setText(date.formatD())
            }
        }

        /**
         * Text is fitted only when the cell size changes, using the space left inside the compound
         * padding.
         */
        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            if (changed) {
                val w = right - left - compoundPaddingLeft - compoundPaddingRight
                val h = bottom - top - compoundPaddingTop - compoundPaddingBottom
                adjustTextSize(w, h)
            }

            super.onLayout(changed, left, top, right, bottom)
        }

        /**
         * Adjust textSize so the actual sub-texts for DAY and DATE do not overflow
         */
        private fun adjustTextSize(maxWidth: Int, maxHeight: Int) {
            // Only the two-line month labels are fitted; single-line day numbers are left as they
            // are.
            val t = text
            if (t != null) {
                val index = t.indexOf('\n')
                if (index < 0)
                    return

                val text = t.toString()

                // The rounded border width is taken off both sides of the space so text does not
                // run under the month lines.
                var newMaxWidth = maxWidth.toFloat() - Math.rint(monthBorderWidth.toDouble()).toFloat()
                var newMaxHeight = maxHeight.toFloat() - Math.rint(monthBorderWidth.toDouble()).toFloat()

                var textSize = textSize
                // Only the first line, the month part before the newline, is measured for width.
                var width = paint.measureText(text, 0, index)
                var height = textSize * 2.4f // the gap for \n
                // Shrinks one pixel at a time until both fit. For example, starting at 40px with
                // 90px of height, the estimated height goes 96, 93.6, 91.2, 88.8, stopping at
                // 37px.
                while (width > newMaxWidth || height > newMaxHeight) {
                    textSize--
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                    height = textSize * 2.4f
                    width = paint.measureText(text, 0, index)
                }
            }
        }

        /**
         * Set state
         */
        fun setState(state: DayState) {
            // Past days always get the disabled text style, whatever their state; the background
            // below still follows the state.
            if (date.before(today)) {
                setTextAppearanceCompat(R.style.Monthdays_Text_Disabled)

            } else if (state == DayState.NORMAL) {
                setTextAppearanceCompat(R.style.Monthdays_Text)

            } else if (state == DayState.SELECTED) {
                setTextAppearanceCompat(R.style.Monthdays_Text_Range)
            }

            // Months alternate background colour by month number, so neighbouring months stand
            // apart.
            var bkgRes = R.color.monthdays_bg_normal

            /** Should we highlight alternate? */
            if (date.month % 2 == 0)
                bkgRes = R.color.monthdays_bg_alternate

            // A SELECTED background replaces the month colour and also removes any touched layer
            // set by setTouched.
            when (state) {
                DayState.NORMAL ->
                    setBackgroundResource(bkgRes)

                DayState.SELECTED ->
                    // Highlight the SELECTED day
                    setBackgroundResource(R.drawable.Monthdays_Background_Range)
            }
        }

        /**
         * Draws the outline of each month on top of the cell, then the from and to arrows.
         */
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)

            borderPaint.color = Color.BLACK
            borderPaint.strokeWidth = monthBorderWidth

            // The start edge is drawn on a month's first day unless that day already opens a grid
            // row.
            if (date.isFirstDayOfMonth()) {
                if (!date.isFirstDayOfWeek()) {
                    drawBorder(canvas, Edge.START, borderPaint)
                }
            }

            // The first seven days carry a top line, which follows the month's stepped top edge
            // across two rows when day 1 is mid-week.
            if (date.isFirst7DaysOfMonth()) {
                drawBorder(canvas, Edge.TOP, borderPaint)
            }

            if (date.isLastDayOfMonth()) {
                if (!date.isLastDayOfWeek()) {
                    drawBorder(canvas, Edge.END, borderPaint)
                }
            }

            if (date.isLast7DaysOfMonth()) {
                drawBorder(canvas, Edge.BOTTOM, borderPaint)
            }

            // Day 8 sits under day 1; this draws a top segment, half the border width long, from
            // the left end where the stepped outline turns its corner.
            if (date.dayOfMonth == 8) {
                if (!date.isFirstDayOfWeek()) {
                    canvas.drawLine(0f, 0f, monthBorderWidth / 2, 0f, borderPaint)
                }
            }

            // For example, in a 30-day month this is day 23, which sits above day 30; a half-width
            // bottom segment at the right end joins that corner.
            if (date.dayOfMonth == date.lastDayOfMonth - 7) {
                if (!date.isLastDayOfWeek()) {
                    canvas.drawLine(
                        width - monthBorderWidth / 2,
                        height.toFloat(),
                        width.toFloat(),
                        height.toFloat(),
                        borderPaint
                    )
                }
            }

            // Arrows mirror with the layout direction: from sits at the top start corner, to at
            // the bottom end corner.
            val rtl = isLayoutDirectionRTL

            if (position == mFromPos) {
                val left = (if (rtl) width - arrowGreen.width else 0).toFloat()
                canvas.drawBitmap(arrowGreen, left, 0f, null)
            }

            // When from and to fall on the same day, both arrows are drawn.
            if (position == mToPos) {
                val left = (if (!rtl) width - arrowRed.width else 0).toFloat()
                canvas.drawBitmap(arrowRed, left, (height - arrowRed.height).toFloat(), null)
            }
        }

        /**
         * TOP and BOTTOM span the full width; START and END map to the right or left side
         * depending on the layout direction.
         */
        private fun drawBorder(canvas: Canvas, edge: Edge, paint: Paint) {
            val rtl = isLayoutDirectionRTL
            when (edge) {
                Edge.TOP -> canvas.drawLine(
                    0f, 0f,
                    width.toFloat(), 0f, paint
                )

                Edge.BOTTOM -> canvas.drawLine(
                    0f,
                    height.toFloat(),
                    width.toFloat(),
                    height.toFloat(),
                    paint
                )

                Edge.START -> {
                    val w = if (rtl) width else 0
                    canvas.drawLine(w.toFloat(), 0f, w.toFloat(), height.toFloat(), paint)
                }

                Edge.END -> {
                    val w = if (rtl) 0 else width
                    canvas.drawLine(w.toFloat(), 0f, w.toFloat(), height.toFloat(), paint)
                }
            }
        }

        /**
         * Adds or removes the touched highlight on top of the current background.
         *
         * @param isTouched Whether the day is touched
         */
        fun setTouched(isTouched: Boolean) {
            // Touched is shown by layering touchedBackground over the current background, and
            // removed by restoring layer 0. isAlreadyTouched reports the state by checking for a
            // LayerDrawable.
            val bg = background
            if (isTouched) {
                // Each call with true wraps the current background again, even if it is already
                // wrapped.
                val newBg = LayerDrawable(arrayOf(bg, touchedBackground))
                setBackgroundCompat(newBg)
            } else if (this.isAlreadyTouched) {
                setBackgroundCompat((bg as LayerDrawable).getDrawable(0))
            }
        }
    }

    /**
     * SELECTED marks the from day and every day up to the to day; NORMAL marks all other days.
     */
    enum class DayState {
        NORMAL, SELECTED
    }

    /**
     * START and END are resolved against the layout direction in drawBorder.
     */
    enum class Edge {
        TOP, BOTTOM, START, END
    }
}

/**
 * Tag for the log line written when the attached context lacks OnCalendarSetListener.
 */
private val LOG_TAG = CalendarPage::class.java.name

private const val FROM_DATE = "fromDate"
private const val TO_DATE  = "toDate"
private const val SCROLL_POS = "scrollPos"
private const val RANGE_MODE = "rangeMode"
private const val FROM_LABEL = "fromLabel"
private const val TO_LABEL = "toLabel"
private const val TITLE = "title"
private const val SUBTITLE = "subtitle"
