/*
 * Shows one add-on as a form: overridable setters fill the header, then each variant gets an
 * inflated expandable row. The rows act as a radio group: selecting one unchecks and collapses the
 * others and toggles its own expansion. Listeners receive the variant at the checked row's index,
 * so row order must match the Variants list. Selected and expanded indexes are saved to fragment
 * arguments in onStop and reapplied in onViewStateRestored, which runs after onViewCreated has
 * inflated the rows.
 */
package gr.elnovan.android.flights

import android.os.Bundle
import android.view.View

import androidx.core.view.forEach
import androidx.core.view.forEachIndexed
import androidx.core.widget.TextViewCompat

import gr.elnovan.android.extensions.fragment.intInArgs
import gr.elnovan.android.extensions.fragment.persistent
import gr.elnovan.android.extensions.view.inflate
import gr.elnovan.android.forms.FormFragment
import gr.elnovan.android.money.isZero
import gr.elnovan.android.widget.ExpandableView

import kotlinx.android.synthetic.main.addon_layout.*
import kotlinx.android.synthetic.main.addon_variant_layout.view.*

open class AddOnFragment : FormFragment {

    // Persisted under "ADD_ON" and null by default; while null, no variant rows are inflated and
    // the label text is set to null.
    var addOn: AddOn? by persistent<AddOn?>("ADD_ON") { null }

    constructor(): super() {
        layoutId = R.layout.addon_layout
    }

    // Delegates to the no-argument constructor so layoutId is set before the add-on is stored.
    constructor(addOn: AddOn): this() {
        this.addOn = addOn
    }

    // Both positions are null until onStop saves them, and are cleared again after each restore.
    private var selectedVariantPosition: Int? by intInArgs("variantSelected")
    private var expandedVariantPosition: Int? by intInArgs("variantExpanded")
    private val mListeners = mutableListOf<AddOnVariantSelectedListener>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadAddOnInfo()
        loadVariantInfo()
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        restoreSelectedExpandedState()
    }

    override fun onStop() {
        super.onStop()
        saveSelectedExpandedState()
    }

    private fun loadAddOnInfo() {
        setLabel()
        setIcon()
        setTerms()
        setMainMessage()
        setSecondaryMessage()
    }

    protected open fun setLabel() {
        addOnLabel.text = addOn?.AddOnType
    }

    protected open fun setIcon() {
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(addOnLabel, null, null, null, null)
    }

    protected open fun setTerms() {
        addOnTerms.visibility = View.GONE
    }

    protected open fun setMainMessage() {
        addOnMainMsg.text = ""
    }

    protected open fun setSecondaryMessage() {
        addOnSecondaryMsg.text = ""
    }

    private fun loadVariantInfo() {
        addOn?.Variants?.forEach { variant ->
            addOnVariantContainer.inflate<View>(R.layout.addon_variant_layout) {
                setVariantName(variant, this)
                setVariantCost(variant, this)
                setVariantCoverages(variant, this)
                setupSelection(this)
            }
        }
    }

    protected open fun setVariantName(variant: AddOnVariant, v: View) {
        v.addOnVariantName.text = variant.Name
    }

    protected open fun setVariantCost(variant: AddOnVariant, v: View) {
        val variantCost = variant.costPerPassenger
        // A zero cost shows only the formatted amount; any other cost is wrapped in the
        // cost_per_passenger string.
        v.addOnVariantCost.text = if (variantCost.isZero) variantCost.format()
        else getString(R.string.cost_per_passenger, variantCost.format())
    }

    protected open fun setVariantCoverages(variant: AddOnVariant, v: View) {
    }

    // The cast to ExpandableView happens only when a click arrives, so v must be an ExpandableView
    // row.
    internal fun setupSelection(v: View) {
        // Both the row and its radio button select the whole row
        val onClick: (View) -> Unit = {
            setSelected(v as ExpandableView)
        }

        v.setOnClickListener(onClick)

        v.addOnVariantSelect.setOnClickListener(onClick)
    }

    var selectedPosition: Int
        get() {
            // Returns the index of the first checked ExpandableView; other kinds of child still
            // advance the index.
            addOnVariantContainer.forEachIndexed { i, view ->
                if (view is ExpandableView) {
                    if (view.addOnVariantSelect.isChecked) {
                        return i
                    }
                }
            }
            // No checked row, or no rows at all, gives -1.
            return -1
        }
        set(position) {
            // Out-of-range positions are ignored, so -1 from getNullVariantPosition changes
            // nothing.
            if (position < 0 || position >= addOnVariantContainer.childCount) return
            val itemView = addOnVariantContainer.getChildAt(position) as ExpandableView
            setSelected(itemView)
        }

    val selectedVariant: AddOnVariant?
        get() {
            val position = selectedPosition
            // Without an add-on the count is -1, so no position passes. For example, position 2
            // with two variants returns null.
            val count = addOn?.Variants?.size ?: -1
            return if (position >= 0 && count > position) addOn?.Variants?.get(position)
            else null
        }

    private fun setSelected(expandableView: ExpandableView) {
        deselectAndCollapseOther(expandableView)
        expandableView.addOnVariantSelect.isChecked = true
        // Tapping the already selected row collapses it but leaves it checked, and listeners are
        // still notified.
        expandableView.setExpanded(!expandableView.isExpanded())
        notifySelected()
    }

    private fun deselectAndCollapseOther(expandableView: ExpandableView) {
        addOnVariantContainer.forEach { view ->
            if (view is ExpandableView) {
                if (view != expandableView) {
                    view.addOnVariantSelect.isChecked = false
                    view.setExpanded(false)
                }
            }
        }
    }

    fun isExpanded(position: Int): Boolean {
        val size = addOnVariantContainer.childCount
        return if (position >= 0 && size > position) {
            (addOnVariantContainer.getChildAt(position) as ExpandableView).isExpanded()
        }
        else false
    }

    private fun saveSelectedExpandedState() {
        addOnVariantContainer.forEachIndexed { i, view ->
            if (view is ExpandableView) {
                // When several rows match, the last matching index is kept.
                if (view.addOnVariantSelect.isChecked) selectedVariantPosition = i
                if (view.isExpanded()) expandedVariantPosition = i
            }
        }
    }

    private fun restoreSelectedExpandedState() {
        // Saved state counts as present if either position is set.
        if (selectedVariantPosition== null && expandedVariantPosition == null) {
            // nothing saved yet
            expandRecommendedVariant()
            return
        }

        addOnVariantContainer.forEachIndexed { i, view ->
            if (view is ExpandableView) {
                // When only the expanded position was saved, the selected position is null, so
                // every row ends up unchecked.
                view.addOnVariantSelect.isChecked = i == selectedVariantPosition
                if (i != expandedVariantPosition) {
                    view.collapseWithoutAnimation()
                }
                else {
                    view.expandWithoutAnimation()
                }
            }
        }

        // After clearing, a later restore without an onStop in between falls back to expanding the
        // recommended variants.
        selectedVariantPosition = null
        expandedVariantPosition = null
    }

    fun selectNullVariant() {
        selectedPosition = getNullVariantPosition()
    }

    private fun expandRecommendedVariant() {
        addOn?.Variants?.forEachIndexed { index, variant ->
            if (variant.isRecommended) {
                // A Variants index is used as a child index, which relies on loadVariantInfo
                // inflating the rows in list order.
                val child = addOnVariantContainer.getChildAt(index)
                if (child is ExpandableView) {
                    child.expandWithoutAnimation()
                }
            }
        }
    }

    private fun getNullVariantPosition(): Int {
        addOn?.Variants?.forEachIndexed { index, variant ->
            if (variant.isNullVariant) {
                return index
            }
        }
        return -1
    }

    fun addListener(listener: AddOnVariantSelectedListener) {
        mListeners.add(listener)
    }

    fun removeListener(listener: AddOnVariantSelectedListener) {
        mListeners.remove(listener)
    }

    private fun notifySelected() {
        val selectedVariant = selectedVariant
        // Every listener receives the same variant, which is null when no valid row is checked.
        mListeners.forEach {
            it.onAddOnVariantSelected(selectedVariant)
        }
    }

    fun disableAnimations() {
        // Only rows already in the container are affected; rows inflated later keep their
        // animation setting.
        addOnVariantContainer.forEach { child ->
            if (child is ExpandableView) {
                child.isAnimationEnabled = false
            }
        }
    }
}
