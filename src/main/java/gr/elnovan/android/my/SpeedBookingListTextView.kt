/*
 * Shows an adapter's clickable texts as tappable entries and hides itself when there are none.
 * Setting an adapter moves the data observer to it and rebuilds the entries, and each later change
 * notification rebuilds them again. Tapping entry i tells the adapter onItemClick(i), rebuilds,
 * and then forwards the tap to the listener set with setOnItemClickListener.
 */
package gr.elnovan.android.my

import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import gr.elnovan.android.extensions.view.setVisibleIf
import gr.elnovan.android.widget.ClickableListTextView

class SpeedBookingListTextView : ClickableListTextView {

    var adapter: SpeedBookingListAdapter<*>? = null
        set(value) {
            // Assigning null is ignored, so the current adapter stays attached.
            if (value == null) return
            field?.unregisterDataSetObserver(mDataSetObserver)
            field = value
            field?.registerDataSetObserver(mDataSetObserver)
            updateClickableTexts()
        }

    fun setOnItemClickListener(l: OnItemClickListener) : SpeedBookingListTextView {
        mOnItemClickListener = l
        return this
    }

    internal var mOnItemClickListener: OnItemClickListener? = null

    @Suppress("MemberVisibilityCanBePrivate")
    private inner class SpeedBookingItemClickListener(val mPosition: Int) : OnItemClickListener {
        override fun onItemClick(textView: View, text: CharSequence) {
            adapter?.onItemClick(mPosition)
            updateClickableTexts()
            mOnItemClickListener?.onItemClick(textView, text)
        }
    }

    private val mDataSetObserver: DataSetObserver = SBDataSetObserver()
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Taking focus on touch moves focus off whichever field held it, which fires that field's
        // focus listener.
        if (event.action == MotionEvent.ACTION_DOWN) requestFocus()
        return super.onTouchEvent(event)
    }

    private fun updateClickableTexts() {
        // Clears the old entries first so rebuilds do not append duplicates.
        text = null
        val clickableTexts = adapter?.clickableTexts
        clickableTexts?.forEachIndexed { i, text -> add(text, SpeedBookingItemClickListener(i)) }
        setVisibleIf(clickableTexts != null && clickableTexts.isNotEmpty())
    }

    private inner class SBDataSetObserver : DataSetObserver() {
        override fun onChanged() {
            updateClickableTexts()
        }

        override fun onInvalidated() {
        }
    }

}
