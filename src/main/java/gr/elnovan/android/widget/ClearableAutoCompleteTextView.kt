/*
 * Adds a clear action to an autocomplete field by handing touch and focus events to a
 * TextViewClearer. After a suggestion replaces the text, it puts the cursor at the start.
 */
package gr.elnovan.android.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.text.Selection
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatAutoCompleteTextView

/**
 * An [android.widget.AutoCompleteTextView] whose text can be
 * cleared through a [TextViewClearer].
 */

open class ClearableAutoCompleteTextView(context: Context, attrs: AttributeSet?) : AppCompatAutoCompleteTextView(context, attrs) {

  /**
   * Created on first use. In the layout editor's edit mode it stays null, so touch and focus fall
   * through to the base view.
   */
  private val mClearer : TextViewClearer? by lazy {
    if (isInEditMode) null else {
      TextViewClearer(this)
          .showClearIconWithoutFocus(false)
    }
  }

  /**
   * The clearer sees the touch first, and a true result consumes it, so the base handler is
   * skipped.
   */
  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(event: MotionEvent) =
      (mClearer != null && mClearer!!.onTouch(this, event)) || super.onTouchEvent(event)

  override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
    super.onFocusChanged(focused, direction, previouslyFocusedRect)
    if (mClearer != null) {
      mClearer!!.onFocusChange(this, focused)
    }
  }

  override fun replaceText(text: CharSequence) {
    super.replaceText(text)
    if (getText() != null) {
      // Move the cursor back to the beginning of the text.
      Selection.setSelection(getText()!!, 0)
    }
  }
}
