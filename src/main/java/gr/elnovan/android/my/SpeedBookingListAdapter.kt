/*
 * Keeps a list of suggestion items, works out which item the current field contents match (the
 * clicked item), and offers every other item as a clickable text. setItems stores the items,
 * recomputes the clicked item from filledValue, notifies registered observers, and then asks the
 * subclass to attach listeners to its input views. When a suggestion is picked, onItemClick writes
 * it into the fields while mFillingFields is set, so the listeners fired by that write cannot undo
 * the pick. Later focus, selection or radio changes check whether the fields still equal the
 * clicked item, and clear it if not.
 */
package gr.elnovan.android.my

import android.database.DataSetObservable
import android.database.DataSetObserver
import android.view.View
import android.widget.AdapterView
import android.widget.RadioGroup
import androidx.annotation.IdRes
import androidx.collection.ArrayMap

abstract class SpeedBookingListAdapter<T : Any?> {

    // ********************************************************************************************
    // DATA SET OBSERVABLE
    // ********************************************************************************************

    private val mDataSetObservable = DataSetObservable()

    open fun notifyDataSetChanged() {
        mDataSetObservable.notifyChanged()
    }

    fun registerDataSetObserver(observer: DataSetObserver) {
        mDataSetObservable.registerObserver(observer)
    }

    fun unregisterDataSetObserver(observer: DataSetObserver) {
        // Observable throws when asked to unregister an observer it does not hold, and that
        // exception is swallowed, so unregistering twice or unregistering a stranger does nothing.
        try { mDataSetObservable.unregisterObserver(observer) }
        catch (e: Exception) {}
    }

    // ********************************************************************************************
    // ITEMS
    // ********************************************************************************************

    private var mItems : Collection<T>? = null

    /**
     * Follows the order of notClickedItems, and items whose getClickableText returns null are left
     * out.
     */
    val clickableTexts: List<CharSequence>
        get() = notClickedItems.mapNotNull { getClickableText(it) }

    /**
     * Uses plain equality against the clicked item, so every duplicate is hidden: items [A, B, A]
     * with A clicked give [B]. With no clicked item, null items are also dropped.
     */
    protected open val notClickedItems : List<T>
        get() = mItems?.filter { mClickedItem != it } ?: emptyList()

    /**
     * The clicked item is recomputed before observers are notified, so they read the new list with
     * the matching item already hidden. Listeners are attached again on every call.
     */
    fun setItems(items: Collection<T>?) : SpeedBookingListAdapter<T> {
        mItems = items
        initClickedItem()
        notifyDataSetChanged()
        monitorFields()
        return this
    }

    // ********************************************************************************************
    // FIELDS
    // ********************************************************************************************

    abstract fun monitorFields()

    /**
     * One listener of each kind is shared by all given views. A previous item-selected listener
     * stays chained, but a RadioGroup's or other view's own listener is replaced.
     */
    fun monitorFields(vararg views: View): SpeedBookingListAdapter<T> {
        val listenerFocus = MyOnFocusChangeListener()
        val listenerItemSelected = MyOnItemSelectedListener()
        val listenerCheckedChange = MyOnCheckedChangeListener()

        for (v in views) { when(v) {
            is AdapterView<*> -> listenerItemSelected.monitor(v)
            is RadioGroup -> v.setOnCheckedChangeListener(listenerCheckedChange)
            else -> v.onFocusChangeListener = listenerFocus
        } }

        return this
    }

    // ********************************************************************************************
    // CLICKED ITEM
    // ********************************************************************************************

    internal var mClickedItem : T? = null

    abstract fun getClickableText(item: T) : CharSequence?

    private fun initClickedItem() {
        val filledValue = filledValue
        // The last item equal to the filled value wins. Equality here is
        // filledValueEqualsItem. If nothing matches, there is no pick.
        mClickedItem = null
        mItems?.filter { filledValueEqualsItem(filledValue, it) }?.forEach { mClickedItem = it }
    }

    /**
     * The value the fields currently hold, read fresh on each access.
     */
    abstract val filledValue: T?

    open fun filledValueEqualsItem(filledValue: T?, item: T?) : Boolean =
        if (filledValue != null && item != null) filledValue == item
        else filledValue == null && item == null

    /**
     * The position indexes notClickedItems as they were before the click, which is how the view
     * numbers its entries. Out-of-range positions are ignored.
     */
    open fun onItemClick(position: Int) {
        notClickedItems.let {
            if (position < it.size) {
                mClickedItem = it[position]
                // The flag stops notifyIfClickedItemWasEdited from clearing the pick while
                // fillItemToFields changes the watched views.
                mFillingFields = true
                fillItemToFields(mClickedItem)
                mFillingFields = false
                notifyDataSetChanged()
            }
        }
    }

    abstract fun fillItemToFields(item: T?)

    private var mFillingFields = false

    private inner class MyOnFocusChangeListener : View.OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            notifyIfClickedItemWasEdited()
        }
    }

    private inner class MyOnItemSelectedListener : AdapterView.OnItemSelectedListener {
        /**
         * Maps each monitored view to the listener it had before, so calls can be forwarded to it
         * after this listener takes over.
         */
        internal var mOrigListeners : MutableMap<AdapterView<*>, AdapterView.OnItemSelectedListener?> = ArrayMap()

        fun monitor(v: AdapterView<*>) {
            mOrigListeners[v] = v.onItemSelectedListener
            v.onItemSelectedListener = this
        }

        override fun onItemSelected(
            parent: AdapterView<*>,
            view: View?,
            position: Int,
            id: Long
        ) {
            notifyIfClickedItemWasEdited()
            mOrigListeners[parent]?.onItemSelected(parent, view, position, id)
        }

        /**
         * Only refreshes observers and does not test for an edit, so the clicked item is kept.
         */
        override fun onNothingSelected(parent: AdapterView<*>) {
            notifyDataSetChanged()
            mOrigListeners[parent]?.onNothingSelected(parent)
        }
    }

    private inner class MyOnCheckedChangeListener : RadioGroup.OnCheckedChangeListener {
        override fun onCheckedChanged(group: RadioGroup, @IdRes checkedId: Int) {
            notifyIfClickedItemWasEdited()
        }
    }

    /**
     * For example, with "Athens" picked, editing the field to "Athen" fails the equality test, the
     * pick is dropped, and all items are offered again.
     */
    fun notifyIfClickedItemWasEdited() {
        if (mFillingFields) return
        if (!filledValueEqualsItem(filledValue, mClickedItem)) {
            mClickedItem = null
            notifyDataSetChanged()
        }
    }

}
