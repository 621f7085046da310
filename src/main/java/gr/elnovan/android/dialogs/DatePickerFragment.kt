/*
 * Shows a platform date picker whose starting date and optional lower and upper bounds are
 * converted from DateTime values to Iso8601Date and held in delegated properties. onCreateDialog
 * reads them, drops any bound that would exclude the starting date, and builds the dialog. The
 * picked date is relayed from onDateSet to an OnDatePickedListener: the one set through
 * setOnDatePickedListener, or else the parent fragment.
 */
package gr.elnovan.android.dialogs

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.view.WindowManager
import android.widget.DatePicker
import androidx.fragment.app.FragmentManager
import gr.elnovan.android.datetime.DateTime
import gr.elnovan.android.datetime.Iso8601Date
import gr.elnovan.android.datetime.toIso8601Date
import gr.elnovan.android.extensions.context.getContextForBuggySamsungDevices
import gr.elnovan.android.extensions.fragment.dateInArgs

private const val DATE_INIT = "dateInit"
private const val DATE_FROM = "dateFrom"
private const val DATE_TO = "dateTo"

class DatePickerFragment() : ArgedDialogFragment(), DatePickerDialog.OnDateSetListener {
    interface OnDatePickedListener {
        fun onDatePicked(tag: String?, year: Int, month: Int, day: Int)
    }

    private var mListener: OnDatePickedListener? = null
    /**
     * When nothing is stored this falls back to a fresh Iso8601Date(), the same fallback the
     * constructor uses for a null dateInit.
     */
    private var dateInit: Iso8601Date by dateInArgs(DATE_INIT, Iso8601Date())
    private var dateFrom: Iso8601Date? by dateInArgs(DATE_FROM)
    private var dateTo: Iso8601Date? by dateInArgs(DATE_TO)

    constructor(dateInit: DateTime?, dateFrom: DateTime?, dateTo: DateTime?) : this() {
        this.dateInit = dateInit.toIso8601Date() ?: Iso8601Date()
        this.dateFrom = dateFrom.toIso8601Date()
        this.dateTo = dateTo.toIso8601Date()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A bound on the wrong side of the start is discarded, not clamped: with a start of 10
        // March and a dateFrom of 15 March, dateFrom becomes null and the picker gets no minimum.
        if (dateFrom?.after(dateInit) == true) dateFrom = null
        if (dateTo?.before(dateInit) == true) dateTo = null

        // If context is null or the helper yields null, the let block is skipped and the base
        // class builds the dialog, without these bounds.
        context?.getContextForBuggySamsungDevices()?.let {
            DatePickerDialog(it, this, dateInit.year, dateInit.month, dateInit.dayOfMonth).apply {
                dateFrom?.let { fromDate -> datePicker.minDate = fromDate.timeInMillis }
                dateTo?.let { toDate -> datePicker.maxDate = toDate.timeInMillis }

                return this
            }
        }

        return super.onCreateDialog(savedInstanceState)
    }

    override fun onDateSet(picker: DatePicker, year: Int, month: Int, day: Int) {
        try {
            // An explicitly set listener wins; otherwise the parent fragment is cast, and a
            // missing or non-implementing parent throws into the empty catch, so no callback is
            // made.
            mListener = mListener ?: parentFragment as OnDatePickedListener
            mListener?.onDatePicked(tag, year, month, day)

        } catch (e: Exception) { }
    }

    fun setOnDatePickedListener(pickedListener: OnDatePickedListener) {
        this.mListener = pickedListener
    }

    /**
     * Both exceptions are swallowed, so a failed show displays nothing and reports nothing to the
     * caller.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            super.show(manager, tag)

        } catch (e: IllegalStateException) { }
          catch (e: WindowManager.BadTokenException) { }
    }
}
