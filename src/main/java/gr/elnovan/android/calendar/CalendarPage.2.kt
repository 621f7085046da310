package gr.elnovan.android.calendar

private val LOG_TAG = CalendarPage::class.java.name

/**
 * Keys for saving and restoring the calendar page state in a Bundle; renaming one loses state
 * saved under the old name.
 */
private const val FROM_DATE = "fromDate"
private const val TO_DATE  = "toDate"
private const val SCROLL_POS = "scrollPos"
private const val RANGE_MODE = "rangeMode"
private const val FROM_LABEL = "fromLabel"
private const val TO_LABEL = "toLabel"
private const val TITLE = "title"
private const val SUBTITLE = "subtitle"
