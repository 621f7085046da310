/*
 * Callback that is told which CalendarButton changed round-trip state.
 */
package gr.elnovan.android.calendar

interface OnRoundTripChangeListener
{
    fun onRoundTripChange(button : CalendarButton)
}
