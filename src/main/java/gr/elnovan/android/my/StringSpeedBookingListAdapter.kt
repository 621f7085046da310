/*
 * Adapter for a single text field. The field's text is the filled value, a clicked string is
 * written back into it, and only that field is watched.
 */
package gr.elnovan.android.my

import android.widget.TextView

open class StringSpeedBookingListAdapter(private val mField: TextView?) : SpeedBookingListAdapter<String>() {

    override val filledValue: String?
        get() = mField?.text?.toString()

    override fun getClickableText(item: String): CharSequence? = item

    override fun fillItemToFields(item: String?) {
        mField?.text = item
    }

    override fun monitorFields() {
        // With no field, nothing is monitored.
        monitorFields(mField ?: return)
    }

}
