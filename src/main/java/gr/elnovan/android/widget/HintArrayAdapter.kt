/*
 * Extends ArrayAdapter so that position 0 is a hint row and real items start at position 1.
 * Counts, items, ids and positions are shifted by FIRST_CHOICE around the wrapped list. getView
 * and getDropDownView inflate a hint view for position 0 and pass every other adapter position to
 * the abstract setView or setDropDownView.
 */
package gr.elnovan.android.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView

import gr.elnovan.android.common.R
import gr.elnovan.android.extensions.view.clearTextAndHint

/**
 * This class is an implementation of an [ArrayAdapter] that supports a hint value as item at position 0
 * Override at will! But keep in mind that the first item <code>getItem(0)</code> is actually a hint!
 */
abstract class HintArrayAdapter<T>(
        context: Context?,
        @StringRes hintResId: Int,
        @LayoutRes private val mResource: Int,
        @LayoutRes ddResource: Int,
        objects: List<T>?
) : ArrayAdapter<T>(context, mResource, R.id.itemText, objects ?: ArrayList<T>()) {
    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Stored here so getDropDownView can inflate the drop-down layout itself; the init block
     * overwrites the 0 default.
     */
    private var mDropDownResource: Int = 0
    private var mHintView: View? = null
    private var mDDHintView: View? = null
    private var mHint: CharSequence? = null

    /**
     * super.getCount is the real item count without the hint, so one item gives 1 == FIRST_CHOICE.
     */
    fun hasOnlyOneChoice() = super.getCount() == FIRST_CHOICE
    fun hasMoreThanOneChoice() = super.getCount() > FIRST_CHOICE
    fun hasChoices() = super.getCount() > 0

    /**
     * Runs after the property initializers above, so the resource stored by
     * setDropDownViewResource is not reset to 0. A null context gives an empty hint.
     */
    init {
        setDropDownViewResource(ddResource)
        mHint = context?.getText(hintResId) ?: ""
    }

    /**
     * Adds one for the hint row; three items give a count of 4.
     */
    override fun getCount() = super.getCount() + 1

    constructor(context: Context?, @StringRes hintResId: Int, list: List<T>? = ArrayList())
        : this(context, hintResId, mResource = R.layout.ellipsized_item, ddResource = R.layout.dropdown_item, objects = list)


    /**
     * HINT_POSITION and NO_POSITION (−1) give null; position 3 returns list item 2.
     */
    override fun getItem(position: Int) = when (position) {
        HINT_POSITION, RecyclerView.NO_POSITION -> null
        else -> super.getItem(position - FIRST_CHOICE)
    }

    /**
     * ArrayAdapter uses the position as id, so position 0 gets id 1.
     */
    override fun getItemId(position: Int) = super.getItemId(position) + FIRST_CHOICE

    /**
     * An item at list index 2 gives 3; an item not in the list gives −1 + 1 = 0, the hint
     * position.
     */
    override fun getPosition(item: T?) = super.getPosition(item) + FIRST_CHOICE

    /**
     * Final because the init block calls it during construction.
     */
    final override fun setDropDownViewResource(resId: Int) {
        super.setDropDownViewResource(resId)
        mDropDownResource = resId
    }

    private fun getNewOrRecycled(
            convertView: View?,
            parent: ViewGroup,
            @LayoutRes layoutId: Int
    ) = convertView ?: mInflater.inflate(layoutId, parent, false)

    private fun getHintView(
            convertView: View?,
            parent: ViewGroup,
            @LayoutRes layoutId: Int
    ) = convertView ?: mInflater.inflate(layoutId, parent, false)

    /**
     * Implementations receive the shifted adapter position, so they should read data through
     * getItem(position), which undoes the shift.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = when (position) {
        HINT_POSITION -> {
            getHintView(
                    convertView = mHintView,
                    parent = parent,
                    layoutId = mResource
            ).also { setHintView(it) }
        }
        else -> {
            getNewOrRecycled(
                    convertView = convertView,
                    parent = parent,
                    layoutId = mResource
            ).also {
                setView(
                        view = it,
                        position = position
                )
            }
        }
    }

    abstract fun setView(view: View, position: Int)

    /**
     * Clears any recycled text so the hint shows; a layout without itemText is left as is.
     */
    private fun setHintView(view: View) {
        val txtView = view.findViewById<TextView>(R.id.itemText)
        txtView?.text = ""
        txtView?.hint = mHint
    }

    /**
     * The hint row in the drop-down uses the drop-down layout with its text and hint cleared.
     */
    override fun getDropDownView(pos: Int, convertView: View?, p: ViewGroup): View = when (pos) {
        HINT_POSITION -> {
            getHintView(
                    convertView = mDDHintView,
                    parent = p,
                    layoutId = mDropDownResource)
                    .apply { clearTextAndHint() }
        }
        else -> {
            getNewOrRecycled(
                    convertView = convertView,
                    parent = p,
                    layoutId = mDropDownResource
            ).also { setDropDownView(it, pos) }
        }
    }

    abstract fun setDropDownView(view: View, position: Int)
}
