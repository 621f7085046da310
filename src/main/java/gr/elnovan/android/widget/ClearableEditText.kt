/*
 * Adds a clear action to an EditText by handing touch and focus events to a TextViewClearer, which
 * is created lazily and left null in edit mode.
 */
package gr.elnovan.android.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatEditText

/**
 * An [android.widget.EditText] whose text can be
 * cleared through a [TextViewClearer].
 */

class ClearableEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

  private val mClearer : TextViewClearer? by lazy {
    if (isInEditMode) null else {
      TextViewClearer(this)
          .showClearIconWithoutFocus(false)
    }
  }

  /**
   * A true result from the clearer consumes the touch, so the base handler never sees it.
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
}
