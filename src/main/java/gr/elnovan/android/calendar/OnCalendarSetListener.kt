/*
 * Callback that receives a chosen date range and a scroll position.
 */
package gr.elnovan.android.calendar

import gr.elnovan.android.datetime.DateTime

interface OnCalendarSetListener
{
    fun setDates(fromDate: DateTime?, toDate: DateTime?, scrollPos: Int)
}
