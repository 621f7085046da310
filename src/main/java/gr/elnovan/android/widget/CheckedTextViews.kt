/*
 * Puts a primary and a secondary TextView inside the checkable group and fills their text and text
 * appearance from XML attributes. The superclass constructor inflates the layout and runs
 * onLayoutInflated before this init block, so both views already exist here and the secondary one
 * starts hidden.
 */
package gr.elnovan.android.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import gr.elnovan.android.common.R
import gr.elnovan.android.extensions.view.setTextAppearanceCompat
import gr.elnovan.android.extensions.view.setVisibleIf

abstract class CheckedTextViews(context: Context, attrs: AttributeSet) : CheckedViewGroup(context, attrs) {

  init {
    // Visits only the attributes present in the XML, and apply returns the TypedArray so recycle
    // frees it. If both text and textPrimary are given, whichever is handled last wins.
    context.obtainStyledAttributes(attrs, R.styleable.CheckedTextViews, 0, 0).apply {
      (0 until indexCount).map { i -> getIndex(i) }
          .forEach { index ->
            when (index) {
              R.styleable.CheckedTextViews_text, R.styleable.CheckedTextViews_textPrimary -> setTextPrimary(getText(index))
              R.styleable.CheckedTextViews_textSecondary -> setTextSecondary(getText(index))
              R.styleable.CheckedTextViews_textPrimaryAppearance -> {
                val textPrimaryAppearance = getResourceId(index, 0)
                findViewById<TextView>(R.id.textPrimary).setTextAppearanceCompat(textPrimaryAppearance)
              }
              R.styleable.CheckedTextViews_textSecondaryAppearance -> {
                val textSecondaryAppearance = getResourceId(index, 0)
                findViewById<TextView>(R.id.textSecondary).setTextAppearanceCompat(textSecondaryAppearance)
              }
            }
          }
    }.recycle()
  }

  override fun onLayoutInflated() {
    super.onLayoutInflated()

    findViewById<TextView>(R.id.textSecondary).visibility = View.GONE
  }

  fun setText(text: CharSequence) {
    setTextPrimary(text)
  }

  fun setTextPrimary(text: CharSequence?) {
    findViewById<TextView>(R.id.textPrimary).text = text
  }

  fun setTextSecondary(text: CharSequence?) {
    // Stores the value as the hint and shows the view only for non-null, non-empty text, so null
    // or empty text hides it.
    findViewById<TextView>(R.id.textSecondary).apply {
      hint = text
      setVisibleIf(text != null && text.isNotEmpty())
    }
  }
}
