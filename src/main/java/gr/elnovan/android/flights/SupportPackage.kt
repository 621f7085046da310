/*
 * Holds one flight support package as its raw deserialized fields and exposes them through the
 * AbstractSupportPackage contract. Nullable amounts become Money through fallbacks, and nullable
 * response and refund values become has-flags plus zero defaults. String codes are compared by
 * equality. The tooltip methods combine these derived values with a Context to build localized
 * text, and return null when no Context is given.
 */
package gr.elnovan.android.flights

import android.content.Context
import gr.elnovan.android.common.AbstractSupportPackage
import gr.elnovan.android.common.PDActivity
import gr.elnovan.android.extensions.context.getQuantityString
import gr.elnovan.android.money.Money
import gr.elnovan.android.money.MultiCurrencyAmount
import gr.elnovan.android.money.NO_RATE
import gr.elnovan.android.money.isZero

data class SupportPackage(
    internal val Id: String? = null,
    private val PackageType: String? = null,
    internal val CostPerPassenger: MultiCurrencyAmount? = null,
    internal val TotalCost: MultiCurrencyAmount? = null,
    private val ChangeFeePerPassenger: MultiCurrencyAmount? = null,
    internal val CancellationFeePerPassenger: MultiCurrencyAmount? = null,
    private val ResponseTimeValueType: String? = null,
    private val ResponseTimeInHours: Int? = null,
    private val SupportPriorityLevel: String? = null,
    private val RefundPeriodValueType: String? = null,
    private val RefundPeriodInDays: Int? = null,
    val PackageName: String? = null
) : AbstractSupportPackage() {
    /**
     * The base class reads the package kind through type; isBasic, isPremium and isPlatinum
     * compare it with exact, case-sensitive strings.
     */
    override val type: String? get() = PackageType

    fun getTotalCost(): Money = TotalCost?.toMoney() ?: Money()

    /**
     * When TotalCost is null, the result still carries the requested currency, but with NO_RATE as
     * its exchange rate, unlike the no-argument overload.
     */
    fun getTotalCost(currency: String): Money =
        TotalCost?.toMoney(currency) ?: Money(currency = currency, exchangeRate = NO_RATE)

    fun getCostPerPassenger(): Money = CostPerPassenger?.toMoney() ?: Money()

    /**
     * Derived from the per-passenger cost, so a missing CostPerPassenger falls back to Money()
     * before isZero is checked.
     */
    val isFree: Boolean get() = getCostPerPassenger().isZero

    val hasCancellationFee: Boolean get() = CancellationFeePerPassenger != null

    fun getCancellationFeePerPassenger(): Money? = CancellationFeePerPassenger?.toMoney()

    override val hasSupportPriorityLevel: Boolean get() = SupportPriorityLevel != null

    override fun isSupportPriorityLevel(level: String): Boolean {
        return SupportPriorityLevel == level
    }

    override fun isResponseTimeType(type: String): Boolean {
        return ResponseTimeValueType == type
    }

    override val hasResponseTimeType: Boolean get() = ResponseTimeValueType != null

    override val hasResponseHours: Boolean get() = ResponseTimeInHours != null

    /**
     * Zero when the hours are missing; check hasResponseHours to tell that apart from a real zero.
     */
    override val responseHours get() = ResponseTimeInHours ?: 0

    override fun isRefundPeriodType(type: String): Boolean {
        return RefundPeriodValueType == type
    }

    override val hasRefundPeriodType: Boolean get() = RefundPeriodValueType != null

    override val hasRefundDays: Boolean get() = RefundPeriodInDays != null

    /**
     * Same zero fallback as responseHours; hasRefundDays separates a missing value from a real
     * zero.
     */
    override val refundDays get() = RefundPeriodInDays ?: 0

    val isBasic get() = type == "Basic"

    val isPremium get() = type == "Premium"

    val isPlatinum get() = type == "Platinum"

    fun getCancellationFeeTooltip(a: PDActivity?): String? {
        return a?.getString(R.string.cancellation_fee_tooltip, a.brand)
    }

    /**
     * Picks a template by package type and fills in the process type. Premium and Platinum also
     * add a pluralized hour count, so a ResponseTimeInHours of 24 selects the plural for quantity
     * 24 and formats it with 24. Any other type, or a null Context, yields null.
     */
    fun getSupportPriorityLevelTooltip(c: Context?): String? {
        var s: String? = null

        if (c != null) {
            if (isBasic) {
                s = c.getString(R.string.support_priority_tooltip_basic, getProcessType(c))
            } else if (isPremium) {
                val quantityString = c.getQuantityString(R.plurals.count_hours, responseHours, responseHours)
                s = c.getString(R.string.support_priority_tooltip_premium, getProcessType(c), quantityString)
            } else if (isPlatinum) {
                val quantityString = c.getQuantityString(R.plurals.count_hours, responseHours, responseHours)
                s = c.getString(R.string.support_priority_tooltip_platinum, getProcessType(c), quantityString)
            }
        }

        return s
    }

    /**
     * The inherited top-priority flag is checked before the dedicated-agents flag, so the first
     * one that is set wins; otherwise the standard text is used.
     */
    private fun getProcessType(c: Context?): String {
        return if (c == null) {
            ""
        } else if (isSupportPriorityTopPriority) {
            c.getString(R.string.process_type_top_priority)
        } else if (isSupportPriorityDedicatedAgents) {
            c.getString(R.string.process_type_dedicated_agents)
        } else c.getString(R.string.process_type_standard)
    }

    fun getRefundPeriodTooltip(context: Context?): String? {
        return context?.getString(R.string.refund_period_tooltip)
    }
}
