/*
 * Adds a clear icon to a TextView as a compound drawable and clears the text when the icon is
 * tapped. The icon is shown while the text is non-empty and the view is focused, or regardless of
 * focus after showClearIconWithoutFocus(true). When hidden, the icon's slot gets back the drawable
 * that was there at construction. The init block registers only the text watcher, so onTouch and
 * onFocusChange run only if the caller also sets this instance as the view's touch and focus
 * listener.
 */
package gr.elnovan.android.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.MotionEvent
import android.view.SoundEffectConstants
import android.view.View
import android.widget.TextView
import gr.elnovan.android.common.R
import gr.elnovan.android.extensions.context.getDrawableCompat
import gr.elnovan.android.extensions.view.getCompoundDrawablesCompat
import gr.elnovan.android.extensions.view.getPaddingEndCompat
import gr.elnovan.android.extensions.view.getPaddingStartCompat
import gr.elnovan.android.extensions.view.isLayoutDirectionRTL
import gr.elnovan.android.extensions.view.setCompoundDrawablesCompat

/**
 * Indices into the four-slot compound drawable array; isClearIconPressed places slot 0 at the
 * start edge and slot 2 at the end edge.
 */
private const val POSITION_START = 0
private const val POSITION_END = 2
/**
 * Drawable state sets: the selected state highlights the icon while it is pressed, and the empty
 * set resets it.
 */
internal val STATE_SELECTED = intArrayOf(android.R.attr.state_selected)
internal val STATE_NONE = IntArray(0)

class TextViewClearer(private val mTextView: TextView) : View.OnTouchListener, View.OnFocusChangeListener, TextWatcher {
    // Stays null when the view has no context; otherwise it is given its intrinsic size as bounds.
    private var mClearIcon: Drawable? = null
    private var mClearIconPosition = 0
    // The drawable found in the icon's slot at construction. Hiding the icon always writes this
    // back, overwriting anything set there later.
    private var mOrigDrawable: Drawable? = null
    private var mShowWithoutFocus = false
    // Returns this for chaining. The flag is read only on the next focus or text change, so the
    // icon does not update at once.
    fun showClearIconWithoutFocus(showWithoutFocus: Boolean): TextViewClearer {
        mShowWithoutFocus = showWithoutFocus
        return this
    }

    init {
        mTextView.context?.let {
            mClearIcon = it.getDrawableCompat(R.drawable.clear_icon)
            mClearIcon?.setBounds(0, 0, mClearIcon?.intrinsicWidth ?: 0, mClearIcon?.intrinsicHeight ?: 0)
        }
        // End-aligned text gets the icon at the start, otherwise at the end
        mClearIconPosition = if (mTextView.gravity and Gravity.END == Gravity.END) POSITION_START else POSITION_END
        // The size check guards the index before the original drawable is copied.
        val dra = mTextView.getCompoundDrawablesCompat()
        if (dra != null && mClearIconPosition < dra.size) mOrigDrawable = dra[mClearIconPosition]
        mTextView.addTextChangedListener(this)
    }

    // On ACTION_DOWN over the icon the event is consumed, so the TextView does not begin its own
    // press. Clearing the text on ACTION_UP fires afterTextChanged, which hides the icon because
    // the text is now empty.
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> if (isClearIconPressed(event)) {
                mClearIcon?.state = STATE_SELECTED
                return true
            } else {
                mClearIcon?.state = STATE_NONE
                return false
            }
            MotionEvent.ACTION_UP -> if (isClearIconPressed(event)) {
                mTextView.playSoundEffect(SoundEffectConstants.CLICK)
                mTextView.text = ""
                return true
            } else {
                mClearIcon?.state = STATE_NONE
                return false
            }
            MotionEvent.ACTION_CANCEL -> {
                mClearIcon?.state = STATE_NONE
                // The cancel event is still reported as handled when its position lies over the
                // icon.
                return isClearIconPressed(event)
            }
        }
        return false
    }

    // Returns false when the slot no longer holds this icon. Otherwise it tests only the x
    // coordinate against the icon's span, with both edges exclusive. Example: LTR, end slot, width
    // 400, end padding 16, icon width 48 gives a span of 336 to 384, so x = 350 hits.
    private fun isClearIconPressed(event: MotionEvent): Boolean {
        val currentDra = mTextView.getCompoundDrawablesCompat()
        return if (currentDra == null || currentDra[mClearIconPosition] != mClearIcon) {
            //The icon that we set is no longer there...
            false
        } else {
            //The icon is our current drawable
            val iconLeft: Int
            val iconRight: Int
            // In RTL the end slot sits at the left edge, inset by the end padding, and the start
            // slot sits at the right edge.
            if (mTextView.isLayoutDirectionRTL) {
                if (mClearIconPosition == POSITION_END) {
                    iconLeft = mTextView.getPaddingEndCompat()
                    iconRight = iconLeft + (mClearIcon?.intrinsicWidth ?: 0)
                } else {
                    iconRight = mTextView.width - mTextView.getPaddingStartCompat()
                    iconLeft = iconRight - (mClearIcon?.intrinsicWidth ?: 0)
                }
            } else {
                if (mClearIconPosition == POSITION_END) {
                    iconRight = mTextView.width - mTextView.getPaddingEndCompat()
                    iconLeft = iconRight - (mClearIcon?.intrinsicWidth ?: 0)
                } else {
                    iconLeft = mTextView.getPaddingStartCompat()
                    iconRight = iconLeft + (mClearIcon?.intrinsicWidth ?: 0)
                }
            }
            val x = event.x
            x > iconLeft && x < iconRight
        }
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        // Example: focus lost, mShowWithoutFocus false, text "ab" hides the icon. The same text
        // with the flag set keeps it shown.
        val showCleaner = (mShowWithoutFocus || hasFocus) && mTextView.text.isNotEmpty()
        setClearIconVisibleIf(showCleaner)
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        //Not used
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        //Not used
    }

    override fun afterTextChanged(s: Editable) {
        // Uses isFocused because this callback has no focus argument.
        val showCleaner = (mShowWithoutFocus || mTextView.isFocused) && s.isNotEmpty()
        setClearIconVisibleIf(showCleaner)
    }

    private fun setClearIconVisibleIf(visible: Boolean) {
        val dra = mTextView.getCompoundDrawablesCompat()
        // Edits the returned array and then reapplies all four slots, so the other three keep
        // their current drawables.
        dra?.set(mClearIconPosition, if (visible) mClearIcon else mOrigDrawable)
        dra?.let { mTextView.setCompoundDrawablesCompat(it[0], it[1], it[2], it[3]) }
    }
}
