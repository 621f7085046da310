/*
 * Keeps a last-in, first-out stack of UserAction records and offers undo through an options-menu
 * item. Listeners installed by the extension functions report edits to addUserAction, which pushes
 * them only while the fragment reports interacting with the user, no undo is running and recording
 * is not paused. undo pops the newest action and reverses it, keeping isUndoing true until its
 * animation ends or the next pre-draw. This stops changes caused by the reversal from being
 * recorded as new actions.
 */
package gr.elnovan.android.undo

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.AdapterView
import android.widget.RadioGroup
import android.widget.TextView
import gr.elnovan.android.common.PDFragment
import gr.elnovan.android.common.R
import gr.elnovan.android.extensions.collections.isNullOrEmpty
import gr.elnovan.android.extensions.fragment.invalidateOptionsMenu
import gr.elnovan.android.extensions.fragment.postOnPreDraw
import java.util.Stack

class UndoManager(f: PDFragment) {
  var isUndoing = false
  private val mUndoStack = Stack<UserAction<*, *>>()
  var fragment: PDFragment = f
  private var mIsPaused = false

  fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    // The item exists only while there is history; invalidateOptionsMenu after each push and pop
    // rebuilds the menu so it appears or disappears.
    if (!mUndoStack.isNullOrEmpty()) {
      inflater.inflate(R.menu.undo_action, menu)
    }
  }

  fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == R.id.undo) {
      undo()
      return true
    }
    return false
  }

  fun addUserAction(userAction: UserAction<*, *>): Boolean {
    // Edits made while paused or undoing are dropped and reported as false.
    if (fragment.isInteractingWithUser() && !isUndoing && !mIsPaused) {
      mUndoStack.push(userAction)
      fragment.invalidateOptionsMenu()
      return true
    }
    return false
  }

  fun undo() {
    if (mUndoStack.isNullOrEmpty()) {
      return
    }

    // Set before undo() runs, so text or selection listeners fired by the reversal see it and are
    // rejected by addUserAction.
    isUndoing = true
    val animator = mUndoStack.pop().undo()
    if (animator != null) {
      animator.addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
          onUndoEnd()
        }
      })
    } else {
      // With no animation, the flag is cleared on the next pre-draw, after listener callbacks
      // triggered during undo() have run.
      fragment.postOnPreDraw {
        onUndoEnd()
      }
    }

    fragment.invalidateOptionsMenu()
  }

  private fun onUndoEnd() {
    isUndoing = false
  }

  fun AdapterView<*>.setUndoItemSelectedListener() {
    fragment.postOnPreDraw {
      this.onItemSelectedListener = UndoItemSelectedListener(this@UndoManager, this@setUndoItemSelectedListener)
    }
  }

  fun RadioGroup.setUndoCheckedChangeListener(f: PDFragment) {
    this.setOnCheckedChangeListener(UndoCheckedChangeListener(this@UndoManager, this))
  }

  fun TextView.addUndoTextChangedListener() {
    this.addTextChangedListener(UndoTextWatcher(this@UndoManager, this))
  }

  fun TextView.addCustomUndoTextChangedListener(customTextWatcher: UndoTextWatcher) {
    this.addTextChangedListener(customTextWatcher)
  }

  fun clearUndoHistory() {
    mUndoStack.clear()
  }

  /**
   * Only blocks recording; undo and existing history keep working.
   */
  fun setPaused(enabled: Boolean) {
    mIsPaused = enabled
  }
}
