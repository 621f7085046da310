/*
 * Lists flight insurance quotations as expandable rows with radio buttons, optionally followed by
 * a "none" row. Tapping a row checks it and unchecks the others. Registered listeners are told
 * which quotation is chosen, or null for the none row. Display flags live in args and are set
 * through the chaining presets xsell and standalone. Rows are inflated in onViewCreated, and then
 * onViewStateRestored reapplies the checked and expanded positions that onStop wrote to args.
 */
package gr.elnovan.android.insurance

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import gr.elnovan.android.common.Quotation
import gr.elnovan.android.common.R
import gr.elnovan.android.extensions.fragment.isViewCreated
import gr.elnovan.android.extensions.fragment.persistent
import gr.elnovan.android.extensions.fragment.setOnClickGoToUrlOrGone
import gr.elnovan.android.extensions.text.bold
import gr.elnovan.android.extensions.view.findChildPosition
import gr.elnovan.android.extensions.view.inflate
import gr.elnovan.android.extensions.view.setVisibleIf
import gr.elnovan.android.flights.FlightsQuotation
import gr.elnovan.android.forms.FormFragment
import gr.elnovan.android.money.isGlobalCurrency
import gr.elnovan.android.widget.ExpandableView

private const val EXPAND_ALL = "expandAll"
private const val SHOW_OPTION_NONE = "showOptionNone"
private const val QUOTATIONS = "quotations"
private const val SHOW_CANCELLATION_DISCLAIMER = "showCancellationDisclaimer"
private const val QUOTATION_SELECTED = "quotationSelected"
private const val QUOTATION_EXPANDED = "quotationExpanded"

class InsuranceQuotationsFragment : FormFragment {

    /**
     * Listeners are called in insertion order on every selection, including a tap on the row that
     * is already selected.
     */
    private var mListeners: MutableList<InsuranceQuotationSelectedListener> = ArrayList()

    constructor() {
        layoutId = R.layout.insurance_quotations
    }

    /**
     * Stores the list through the persistent delegate; display flags are applied separately with
     * the preset methods.
     */
    constructor(quotations: List<FlightsQuotation>) : this() {
        mQuotations = quotations
    }

    /**
     * The internal setter lets code in the same module replace the list, while other code can only
     * read it.
     */
    var mQuotations: List<FlightsQuotation>? by persistent<List<FlightsQuotation>>("quotations")
        internal set

    // The "none" item is placed right after the quotation items.
    val isNoneSelected: Boolean
        get() {
            // For example, with three quotations the none row sits at position 3. When the none
            // row is not shown, no child exists at that position, so this is false.
            return hasQuotations && selectedPosition == mQuotations?.size
        }

    val selected: FlightsQuotation?
        get() {
            val position = selectedPosition
            val quotations = mQuotations
            // Both -1 and the none row's index fall outside the quotation list, so they give null.
            if (quotations != null && position != -1 && position < quotations.size) {
                return quotations[position]
            }
            return null
        }

    var selectedPosition: Int
        get() {
            return quotationList.findChildPosition { it.selectButton.isChecked }
        }
        set(position) {
            // Out-of-range positions, and calls made before the view exists, are ignored and leave
            // the current selection as it is.
            if (isViewCreated() && position >= 0 && position < quotationList.childCount) {
                setSelected(getQuotationItemView(position))
            }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadInsuranceQuotations()
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        restoreSelectedExpandedState()
    }

    override fun onStop() {
        super.onStop()
        saveSelectedExpandedState()
    }

    private fun loadInsuranceQuotations() {
        // Visibility is set before the empty check, so the list and both disclaimers are hidden
        // when there are no quotations.
        quotationList.setVisibleIf(hasQuotations)
        // The currency disclaimer appears only when the global currency is not EUR.
        disclaimer.resizeOrSetVisibleIf(hasQuotations && !isGlobalCurrency("EUR"))
        cancellationDisclaimer.resizeOrSetVisibleIf(shouldShowCancellationDisclaimer && hasAnyCancellationCoverage)

        if (!hasQuotations) {
            return
        }

        // Quotation rows come first and in list order, so a row's child index equals its index in
        // mQuotations.
        mQuotations?.forEach { quotation ->
            quotationList.inflateInsuranceQuotationItem { expandableView: ExpandableView ->
                setupInsuranceQuotationItem(expandableView, quotation)
                setupSelection(expandableView)
            }
        }

        // This row uses the same selection wiring as the quotation rows, so choosing it also
        // notifies listeners, with a null quotation.
        if (shouldShowOptionNone) {
            quotationList.inflateInsuranceQuotationItem { expandableView: ExpandableView ->
                setupNoneItem(expandableView)
                setupSelection(expandableView)
            }
        }
    }

    private fun ViewGroup?.inflateInsuranceQuotationItem(setup: (ExpandableView) -> Unit): ExpandableView? {
        return inflate(R.layout.insurance_quotation_item, setup = setup)
    }

    private fun setupSelection(expandableView: ExpandableView) {
        val listener = View.OnClickListener {
            setSelected(expandableView)
        }

        // The row and its radio button share one listener, so tapping either one selects the row.
        expandableView.setOnClickListener(listener)
        expandableView.selectButton.setOnClickListener(listener)
    }

    private fun setSelected(expandableView: ExpandableView) {
        deselectAndCollapseOther(expandableView)
        val wasSelected = expandableView.selectButton.isChecked
        expandableView.selectButton.isChecked = true
        // Outside expand-all mode this toggles the row. Tapping an unselected row expands it,
        // tapping the selected expanded row collapses it, and tapping the selected collapsed row
        // expands it again.
        expandableView.setExpanded(
                shouldExpandAll()
                        || !wasSelected
                        || !expandableView.isExpanded()
        )
        notifySelected()
    }

    private fun notifySelected() {
        val selected = this.selected
        for (listener in mListeners) {
            listener.onInsuranceQuotationSelected(selected)
        }
    }

    private fun deselectAndCollapseOther(selected: ExpandableView) {
        val count = quotationList.childCount
        // The loop includes the none row, so selecting any row unchecks every other one; in
        // expand-all mode the other rows stay expanded.
        for (i in 0 until count) {
            val view = getQuotationItemView(i)
            if (view !== selected) {
                view.selectButton.isChecked = false

                if (!shouldExpandAll()) {
                    view.setExpanded(false)
                }
            }
        }
    }

    private fun setupInsuranceQuotationItem(expandableView: ExpandableView, quotation: Quotation<*>) {
        expandableView.name.text = quotation.getName(expandableView.context)
        expandableView.cost.text = getString(R.string.cost_per_passenger, quotation.costPerPassenger.format())
        setCoverage(expandableView.requiredForVisa, quotation, "RequiredForVisa")
        setCoverage(expandableView.medicalAssistance24, quotation, "MedicalAssistance24")
        setCoverage(expandableView.repatriationExpenses, quotation, "RepatriationExpenses")
        setCoverage(expandableView.medicalHospitalizationExpenses, quotation, "MedicalHospitalizationExpenses")
        setCoverage(expandableView.baggageLossDamage, quotation, "BaggageLossDamage")
        setCoverage(expandableView.personalAccident, quotation, "PersonalAccident")
        setCoverage(expandableView.cashTransfer, quotation, "CashTransfer")
        setCoverage(expandableView.cancellation, quotation, "Cancellation")
        setOnClickGoToUrlOrGone(expandableView.terms, quotation.termsUrl)
        // In expand-all mode every row is expanded with its arrow hidden. Otherwise only a
        // recommended quotation opens, and only when isFirstTimeCreated is true, which leaves
        // later recreations to the restored state.
        if (shouldExpandAll() || isFirstTimeCreated && quotation.isRecommended) {
            expandableView.expandWithoutAnimation()
        }
        if (shouldExpandAll()) {
            expandableView.setDrawArrow(false)
        }
    }

    private fun setupNoneItem(expandableView: ExpandableView) {
        expandableView.name.setText(R.string.none)
        expandableView.cost.setText(R.string.no_need_travel_insurance)
        // The none row has no coverage body, only the name and the no-insurance note.
        expandableView.removeBody()
    }

    private fun setCoverage(coverageView: View?, quotation: Quotation<*>, coverageKey: String) {
        // Rows whose layout lacks this coverage view are skipped.
        if (coverageView == null) {
            return
        }

        val coverage = quotation.getCoverage(coverageKey)
        if (coverage != null) {
            coverageView.setVisibleIf(true)

            val context = coverageView.context
            val coverageName = coverage.getName(context)

            val coverageNameView = coverageView.coverageName
            // Only the visa requirement is shown in bold.
            coverageNameView.text =
                    if (coverageKey == "RequiredForVisa") coverageName?.bold()
                    else coverageName

            val info = coverageView.info
            val infoText = coverage.getInfo(context)
            info.text = infoText

            // The info line is hidden when its text is null or empty.
            info.setVisibleIf(!infoText.isNullOrEmpty())

            val tooltip = coverage.getTooltip(context)
            // The tap-to-explain dialog is attached only when both a name and a tooltip exist.
            if (coverageName != null && tooltip != null) {
                coverageView.setOnClickListener {
                    showInfoDialog(coverageName, tooltip)
                }
            }
        } else {
            coverageView.setVisibleIf(false)
        }
    }

    private val hasQuotations: Boolean
        get() = !mQuotations.isNullOrEmpty()

    private fun restoreSelectedExpandedState() {
        // There is nothing to apply unless onStop stored at least one position.
        if (!args.containsKey(ARG_QUOTATION_SELECTED)
                && !args.containsKey(ARG_QUOTATION_EXPANDED)) {
            return
        }

        // A missing key defaults to -1, which matches no row, so every row ends up unchecked or
        // collapsed.
        val selectedPosition = args.getInt(ARG_QUOTATION_SELECTED, -1)
        val expandedPosition = args.getInt(ARG_QUOTATION_EXPANDED, -1)

        val count = quotationList.childCount
        for (i in 0 until count) {
            val view = getQuotationItemView(i)
            val selectButton = view.selectButton
            selectButton.isChecked = i == selectedPosition
            // In expand-all mode the expansion is left as setup made it.
            if (!shouldExpandAll()) {
                if (i == expandedPosition) {
                    view.expandWithoutAnimation()
                } else {
                    view.collapseWithoutAnimation()
                }
            }
        }

        // The keys are removed so that the same positions are not applied again on a later
        // restore.
        args.remove(ARG_QUOTATION_SELECTED)
        args.remove(ARG_QUOTATION_EXPANDED)
    }

    private fun saveSelectedExpandedState() {
        val count = quotationList.childCount
        for (i in 0 until count) {
            val view = getQuotationItemView(i)
            val selectButton = view.selectButton
            // Nothing is written when no row is checked.
            if (selectButton.isChecked) {
                args.putInt(ARG_QUOTATION_SELECTED, i)
            }
            // If several rows are expanded, the last index wins.
            if (!shouldExpandAll() && view.isExpanded()) {
                args.putInt(ARG_QUOTATION_EXPANDED, i)
            }
        }
    }

    /**
     * Picks the first quotation flagged isPopup. With none flagged the position stays -1, which
     * the setter ignores, so the current selection is kept.
     */
    fun selectPopup() {
        if (!hasQuotations) {
            return
        }

        var selectedPosition = -1
        var index = 0
        for (quotation in mQuotations.orEmpty()) {
            if (quotation.isPopup) {
                selectedPosition = index
                break
            }
            ++index
        }

        this.selectedPosition = selectedPosition
    }

    fun selectNone() {
        if (!hasQuotations) {
            return
        }

        // When the none row is not shown, this index is out of range and the call has no effect.
        this.selectedPosition = mQuotations?.size ?: -1
    }

    fun addListener(listener: InsuranceQuotationSelectedListener) {
        mListeners.add(listener)
    }

    fun removeListener(listener: InsuranceQuotationSelectedListener) {
        mListeners.remove(listener)
    }

    /**
     * Cross-sell preset: the none row is shown, rows are collapsed and toggled by tap, and the
     * cancellation disclaimer is off.
     */
    fun xsell(): InsuranceQuotationsFragment {
        return showOptionNone(true)
                .expandAll(false)
                .showCancellationDisclaimer(false)
    }

    /**
     * Standalone preset: there is no none row, every row is expanded, and the cancellation
     * disclaimer is allowed.
     */
    fun standalone(): InsuranceQuotationsFragment {
        return showOptionNone(false)
                .expandAll(true)
                .showCancellationDisclaimer(true)
    }

    fun showOptionNone(show: Boolean): InsuranceQuotationsFragment {
        args.putBoolean(ARG_SHOW_OPTION_NONE, show)
        return this
    }

    /**
     * Defaults to true when no preset has been applied.
     */
    private val shouldShowOptionNone
        get() = args.getBoolean(ARG_SHOW_OPTION_NONE, true)

    private fun expandAll(expandAll: Boolean): InsuranceQuotationsFragment {
        args.putBoolean(ARG_EXPAND_ALL, expandAll)
        return this
    }

    private fun shouldExpandAll(): Boolean {
        // Defaults to false, so rows collapse and toggle unless a preset turns expand-all on.
        return args.getBoolean(ARG_EXPAND_ALL, false)
    }

    private fun showCancellationDisclaimer(show: Boolean): InsuranceQuotationsFragment {
        args.putBoolean(ARG_SHOW_CANCELLATION_DISCLAIMER, show)
        return this
    }

    private val shouldShowCancellationDisclaimer: Boolean
        get() = args.getBoolean(ARG_SHOW_CANCELLATION_DISCLAIMER, false)

    private val hasAnyCancellationCoverage: Boolean
        get() {
            for (quotation in mQuotations.orEmpty()) {
                // A quotation counts when it is itself a cancellation product or when it carries
                // the Cancellation coverage key.
                if (quotation.isCancellation || quotation.hasCoverage("Cancellation")) {
                    return true
                }
            }
            return false
        }

    fun disableAnimations() {
        // This affects only rows already inflated, so it must run after onViewCreated.
        val count = quotationList.childCount
        val list: MutableList<ExpandableView> = ArrayList()
        for (i in 0 until count) {
            list.add(getQuotationItemView(i))
        }
        for (v in list) {
            v.isAnimationEnabled = false
        }
    }

    private fun getQuotationItemView(position: Int): ExpandableView {
        // Every child is added through inflateInsuranceQuotationItem, whose setup receives an
        // ExpandableView, and this cast relies on that.
        return quotationList.getChildAt(position) as ExpandableView
    }

    interface InsuranceQuotationSelectedListener {
        fun onInsuranceQuotationSelected(quotation: FlightsQuotation?)
    }

    private val quotationList: LinearLayout
        get() = view!!.findViewById(R.id.quotationList)

    private val disclaimer: TextView
        get() = view!!.findViewById(R.id.insuranceCurrencyDisclaimer)

    private val cancellationDisclaimer: TextView
        get() = view!!.findViewById(R.id.insuranceCancellationDisclaimer)

    private val ExpandableView.name: TextView
        get() = findViewById(R.id.name)

    private val ExpandableView.cost: TextView
        get() = findViewById(R.id.cost)

    private val View.selectButton: RadioButton
        get() = findViewById(R.id.selectButton)

    private val ExpandableView.requiredForVisa: View?
        get() = findViewById(R.id.requiredForVisa)

    private val ExpandableView.medicalAssistance24: View?
        get() = findViewById(R.id.medicalAssistance24)

    private val ExpandableView.repatriationExpenses: View?
        get() = findViewById(R.id.repatriationExpenses)

    private val ExpandableView.medicalHospitalizationExpenses: View?
        get() = findViewById(R.id.medicalHospitalizationExpenses)

    private val ExpandableView.baggageLossDamage: View?
        get() = findViewById(R.id.baggageLossDamage)

    private val ExpandableView.personalAccident: View?
        get() = findViewById(R.id.personalAccident)

    private val ExpandableView.cashTransfer: View?
        get() = findViewById(R.id.cashTransfer)

    private val ExpandableView.cancellation: View?
        get() = findViewById(R.id.cancellation)

    private val ExpandableView.terms: TextView?
        get() = findViewById(R.id.terms)

    private val View.coverageName: TextView
        get() = findViewById(R.id.coverageName)

    private val View.info: TextView
        get() = findViewById(R.id.info)

    companion object {
        // Keys for the positions and flags kept in args.
        private const val ARG_QUOTATION_SELECTED = "quotationSelected"
        private const val ARG_QUOTATION_EXPANDED = "quotationExpanded"
        private const val ARG_SHOW_OPTION_NONE = "showOptionNone"
        private const val ARG_EXPAND_ALL = "expandAll"
        private const val ARG_SHOW_CANCELLATION_DISCLAIMER = "showCancellationDisclaimer"
    }
}
