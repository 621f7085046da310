/*
 * Records a text change on a TextView; undo puts the previous text back.
 */
package gr.elnovan.android.undo

import android.animation.Animator
import android.widget.TextView

class ChangeTextAction(textView: TextView?, text: CharSequence, previousText: CharSequence?)
    : UserAction<TextView, CharSequence>(textView, text, previousText) {
    override fun undo(): Animator? {
        // The text is cleared first and the old text is then appended to the empty view.
        mObject?.text = ""
        mObject?.append(mPreviousState)
        return null
    }
}
