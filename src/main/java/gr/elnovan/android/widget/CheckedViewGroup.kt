package gr.elnovan.android.widget

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.util.SparseArray
import android.view.View
import android.widget.Checkable
import android.widget.LinearLayout
import androidx.annotation.LayoutRes

private const val SUPER_STATE = "superState"
private const val CHECKED = "checked"

/**
 * Superclass for Checkable [LinearLayout] implementations that holds
 * the checked state property, for a use case of a toggleable group
 * of child views.
 *
 * The layout of children Views is provided by the [getLayoutResId]
 * of the implementation.
 */

abstract class CheckedViewGroup(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), Checkable{
  /**
   * Only the base Checkable implementation uses this field; subclasses that override setChecked
   * and isChecked bypass it.
   */
  private var mChecked: Boolean = false
  private val mOnCheckedChangeListeners = mutableSetOf<OnCheckedChangeListener>()

  init {
    // Called from the constructor, so getLayoutResId and onLayoutInflated run before the subclass
    // fields and init blocks are set up and must not depend on them.
    inflate(context, getLayoutResId(), this)
    onLayoutInflated()
  }

  /**
   * Called when inflation is complete and we have the root view in place.
   *
   * Subclasses that override this method, should call the super class
   * implementation before applying their changes.
   */
  protected open fun onLayoutInflated() {

  }

  override fun performClick(): Boolean {
    // Listeners are notified only here, after the toggle, so a programmatic setChecked or toggle
    // never reaches them.
    toggle()
    notifyOnCheckedChangeListeners()
    // The click listener runs after the check listeners, so it already sees the new state.
    return super.performClick()
  }

  private fun notifyOnCheckedChangeListeners() {
    mOnCheckedChangeListeners.forEach {
      it.onCheckedChanged(this, isChecked)
    }
  }

  /**
   * Returns the layout resource id that will be inflated.
   *
   * @return [LayoutRes] The layout resource id
   */
  @LayoutRes
  protected abstract fun getLayoutResId(): Int

  override fun setChecked(checked: Boolean) {
    // Skipping an unchanged value avoids a needless drawable refresh.
    if (mChecked != checked) {
      mChecked = checked
      refreshDrawableState()
    }
  }


  override fun isChecked() = mChecked

  override fun toggle() {
    isChecked = !isChecked
  }

  private val checkedStateSet = intArrayOf(android.R.attr.state_checked)

  /**
   * The checked state gets its own slot on top of what the caller asks for, otherwise merging
   * could overflow the array.
   */
  override fun onCreateDrawableState(extraSpace: Int): IntArray {
    // Reserve one extra slot for the checked state.
    val drawableState = super.onCreateDrawableState(extraSpace + 1)
    if (isChecked) {
      mergeDrawableStates(drawableState, checkedStateSet)
    }
    return drawableState
  }

  /**
   * Register a callback to be invoked when the checked state of this view changes.
   *
   * If you have more than one listener, invoke the registration on all of them.
   *
   * @param l the callback that will run
   */
  fun addOnCheckedChangeListener(l: OnCheckedChangeListener) {
    mOnCheckedChangeListeners.add(l)
  }

  fun removeOnCheckedChangeListener(l: OnCheckedChangeListener) {
    mOnCheckedChangeListeners.remove(l)
  }

  /**
   * Interface definition for a callback to be invoked when the checked state of a
   * [CheckedViewGroup] changed.
   */
  interface OnCheckedChangeListener {
    /**
     * Called when the checked state of the view has changed.
     *
     * @param view The view whose state has changed.
     * @param isChecked  The new checked state of view.
     */
    fun onCheckedChanged(view: CheckedViewGroup, isChecked: Boolean)
  }

  /**
   * We are calling [View#dispatchFreezeSelfOnly(container: SparseArray<Parcelable>)]
   * and [View#dispatchThawSelfOnly(container: SparseArray<Parcelable>)] from [View]
   * in order to rule out the parent [android.widget.LinearLayout]'s view hierarchy
   * state saving and allow us to manage our custom view state ourselves.
   */
  override fun onSaveInstanceState(): Parcelable? {
    // State is wrapped in a Bundle, so restore must unwrap it by the same keys.
    return Bundle().apply {
      putParcelable(SUPER_STATE, super.onSaveInstanceState())
      putBoolean(CHECKED, isChecked)
    }
  }

  override fun onRestoreInstanceState(state: Parcelable) {
    if (state is Bundle) {
      super.onRestoreInstanceState(state.getParcelable(SUPER_STATE))
      isChecked = state.getBoolean(CHECKED)
    } else {
      // Any state that is not a Bundle was not produced by this class and is passed through
      // untouched.
      super.onRestoreInstanceState(state)
    }
  }

  override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) {
    // Children are kept out of the view state container, so they don't restore their own copies
    // over the state restored here.
    super.dispatchFreezeSelfOnly(container)
  }

  override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
    super.dispatchThawSelfOnly(container)
  }
}
