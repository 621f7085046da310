/*
 * Records a date change on a text view, keeping the previous DateTime as the prior state; undo
 * changes no view and returns no animator.
 */
package gr.elnovan.android.undo

import android.animation.Animator
import android.text.Editable
import android.widget.TextView

import gr.elnovan.android.datetime.DateTime

class ChangeDateAction(textView: TextView, s: Editable, previousDate: DateTime) : UserAction<TextView, DateTime>(textView, mPreviousState = previousDate) {
    override fun undo(): Animator? {
        return null
    }
}
