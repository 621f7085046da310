/*
 * Shows an inline error message in a TextView popup, sized to fit its text and placed at the
 * anchor's top end. showAsDropDown first measures the text against the anchor through chooseSize,
 * then shows the popup. update watches whether the window flipped above the anchor and swaps the
 * background drawable through fixDirection. hide puts back the given focus listener on the text
 * view, dismisses the popup, then clears focus.
 */
package gr.elnovan.android.widget

import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView

import androidx.annotation.DrawableRes

import gr.elnovan.android.common.R
import gr.elnovan.android.extensions.text.toStringOrEmpty
import gr.elnovan.android.extensions.view.getPaddingEndCompat
import gr.elnovan.android.extensions.view.getPaddingStartCompat

import kotlin.math.ceil

/**
 * The view used to show the inline error.
 */
class ErrorPopup(private val mView: TextView?, width: Int, height: Int) : PopupWindow(mView, width, height) {

    @DrawableRes
    private val belowResId = R.drawable.popup_inline_error
    /**
     * Direction the background currently reflects; starts false to match the below drawable set in
     * init.
     */
    private var mAbove = false
    @DrawableRes
    private val aboveResId = R.drawable.popup_inline_error_above

    init {
        mView?.setBackgroundResource(belowResId)
        isFocusable = false
        inputMethodMode = INPUT_METHOD_NEEDED
    }

    fun getText(): CharSequence {
        return mView?.text ?: ""
    }

    fun fixDirection(above: Boolean) {
        mAbove = above
        mView?.setBackgroundResource(if (above) aboveResId else belowResId)
    }

    override fun update(x: Int, y: Int, w: Int, h: Int, force: Boolean) {
        super.update(x, y, w, h, force)
        val above = isAboveAnchor
        // The background is reset only when the placement flipped, not on every update.
        if (above != mAbove) {
            fixDirection(above)
        }
    }

    override fun showAsDropDown(anchor: View) {
        chooseSize(anchor)
        // A BadTokenException during showing is swallowed, so the popup simply stays hidden.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                //noinspection ResourceType
                val offset = View.MeasureSpec.getSize(width)
                // Right-aligns by offset instead of gravity; anchor 300 px and popup 120 px give x
                // = 180.
                super.showAsDropDown(anchor, anchor.width - offset, 0)
            } else {
                val gravity = Gravity.TOP or Gravity.END
                super.showAsDropDown(anchor, 0, 0, gravity)
            }
        } catch (e: WindowManager.BadTokenException) {
        }

    }

    private fun chooseSize(field: View) {
        val paddingHorizontal = mView.getPaddingStartCompat() + mView.getPaddingEndCompat()
        val paddingVertical = (mView?.paddingTop ?: 0) + (mView?.paddingBottom ?: 0)

        val desiredWidth = field.width
        val layout = StaticLayout(
            mView?.text.toStringOrEmpty(), mView?.paint, desiredWidth,
            Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true
        )

        // Width uses the widest wrapped line, not the wrap width, so lines of 80.3 and 120.6 px
        // plus 16 px padding give 137.
        val textWidth = layout.run {
            (0 until lineCount).map { getLineWidth(it) }.maxOrNull()
        } ?: 0.0f
        width = paddingHorizontal + ceil(textWidth).toInt()
        val textHeight = layout.height
        height = paddingVertical + textHeight
    }

    fun hide(origFocusListener: View.OnFocusChangeListener?) {
        mView?.onFocusChangeListener = origFocusListener
        // An IllegalArgumentException from dismiss is ignored so that focus is still cleared
        // afterwards.
        try {
            dismiss()
        } catch (ignored: IllegalArgumentException) {
        }
        mView?.clearFocus()
    }
}
