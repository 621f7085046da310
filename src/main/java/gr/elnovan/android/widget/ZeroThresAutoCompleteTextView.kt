/*
 * An auto-complete field that filters even with no text typed and opens its drop-down on focus or
 * click while empty. This happens only while attached to a window, and a BadTokenException from
 * showing the drop-down is swallowed.
 */
package gr.elnovan.android.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet

class ZeroThresAutoCompleteTextView : ClearableAutoCompleteTextView {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}

    /**
     * Guards showDropDown, which needs a window, from being called before attach or after detach.
     */
    private var mAttachedToWindow = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        mAttachedToWindow = true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mAttachedToWindow = false
    }

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        if (mAttachedToWindow && focused && text.isEmpty())
            try {
                showDropDown()
            } catch (ex: android.view.WindowManager.BadTokenException) {
                //The drop-down can't be shown on this window; ignore
            }
    }

    override fun performClick(): Boolean {
        val ret = super.performClick()
        if (mAttachedToWindow && text.isEmpty())
            try {
                showDropDown()
            } catch (ex: android.view.WindowManager.BadTokenException) {
                //The drop-down can't be shown on this window; ignore
            }
        return ret
    }

    /**
     * A threshold of 0, together with enoughToFilter always returning true, makes an empty field
     * filter too.
     */
    override fun getThreshold(): Int = 0
    override fun enoughToFilter(): Boolean = true
}
