/*
 * Backs the checkable group with an inner CheckBox that holds the checked state for reads and
 * writes. The superclass performClick therefore toggles that CheckBox and then notifies listeners
 * with its value.
 */
package gr.elnovan.android.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.CheckBox
import androidx.annotation.LayoutRes
import gr.elnovan.android.common.R

class CheckedTextViewsCheckBox(context: Context, attrs: AttributeSet) : CheckedTextViews(context, attrs) {

  @LayoutRes
  override fun getLayoutResId() = R.layout.checked_textviews_checkbox

  override fun setChecked(checked: Boolean) {
    findViewById<CheckBox>(R.id.checkBox).isChecked = checked
  }

  /**
   * The safe call yields false when the CheckBox is not found, such as before the layout is
   * inflated.
   */
  override fun isChecked() = findViewById<CheckBox>(R.id.checkBox)?.isChecked == true

  override fun toggle() {
    findViewById<CheckBox>(R.id.checkBox).toggle()
  }

  fun setOnCheckedChangeListener(listener: OnCheckedChangeListener?) {
    findViewById<CheckBox>(R.id.checkBox).setOnCheckedChangeListener { _, isChecked -> listener?.onCheckedChanged(this, isChecked) }
  }
}
