/*
 * Shows a DateTime value as formatted text in an inflated layout and keeps that value across state
 * save and restore. Only the view's own state is saved, as epoch milliseconds in a Bundle, and
 * restoring goes through the setter so the label is rebuilt.
 */
package gr.elnovan.android.widget

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.util.SparseArray
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import gr.elnovan.android.common.R
import gr.elnovan.android.datetime.DateTime
import gr.elnovan.android.datetime.Iso8601DateTime

private const val SUPER_STATE = "superState"
private const val DATETIME = "dateTime"

/**
 * A button for setting a date or a date time.
 */

class DateTimeButton(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

  constructor(context: Context): this(context, null)

  init {
    orientation = HORIZONTAL
    View.inflate(context, R.layout.date_button, this)
  }

  /**
   * The date value that will be displayed in the button UI.
   */
  var dateTime: DateTime? = null
    set(value) {
      field = value
      findViewById<TextView>(R.id.value).text = value?.formatEaDMaYT() ?: ""
    }

  override fun onSaveInstanceState(): Parcelable? {
    return Bundle().apply {
      putParcelable(SUPER_STATE, super.onSaveInstanceState())
      // A null value writes no key, so a later restore leaves dateTime as it is.
      dateTime?.let { putLong(DATETIME, it.timeInMillis) }
    }
  }

  override fun onRestoreInstanceState(parcelableState: Parcelable) {
    if (parcelableState !is Bundle) {
      super.onRestoreInstanceState(parcelableState)
      return
    }
    // The superclass state sits under its own key, so it is unwrapped before the base restore.
    super.onRestoreInstanceState(parcelableState.getParcelable(SUPER_STATE))
    if (parcelableState.containsKey(DATETIME)) {
      // The value always comes back as an Iso8601DateTime built from the saved milliseconds,
      // whatever DateTime type was stored.
      dateTime = Iso8601DateTime(parcelableState.getLong(DATETIME))
    }
  }

  override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) {
    super.dispatchFreezeSelfOnly(container)
  }

  override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
    super.dispatchThawSelfOnly(container)
  }
}
