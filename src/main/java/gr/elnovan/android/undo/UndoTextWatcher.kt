/*
 * Records each edit of a TextView as a ChangeTextAction holding the new text and a copy taken
 * before the edit.
 */
package gr.elnovan.android.undo

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

class UndoTextWatcher(private val mUndoManager: UndoManager?, private val mTextView: TextView?) : TextWatcher {
  private var mPreviousText: CharSequence? = null

  override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    if (mUndoManager?.isUndoing != true) {
      // toString copies the content, because the same buffer is edited afterwards.
      mPreviousText = s.subSequence(0, s.length).toString()
    }
  }

  override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

  }

  override fun afterTextChanged(s: Editable) {
    // Fires during undo too; addUserAction rejects it then.
    mUndoManager?.addUserAction(ChangeTextAction(mTextView, s, mPreviousText))
  }
}
