/*
 * Holds one support package as nullable fields and answers the AbstractSupportPackage queries from
 * them. Each has-property is true only when its field is non-null. Each is-check compares a field
 * with the given string, so a null field never matches. The numeric getters fall back to zero.
 */
package gr.elnovan.android.my

import gr.elnovan.android.common.AbstractSupportPackage

data class SupportPackage(
        val id: String? = null,
        val package_type: String? = null,
        val package_name: String? = null,
        val support_priority_level: String? = null,
        val response_time_value_type: String? = null,
        val response_time_in_hours: Int? = null,
        val refund_period_value_type: String? = null,
        val refund_period_in_days: Int? = null,
        val cost_per_passenger: String? = null,
        val cost_per_passenger_currency_code: String? = null
) : AbstractSupportPackage() {

    /**
     * The abstract type is backed by package_type.
     */
    override val type: String?
        get() = package_type

    override val hasSupportPriorityLevel: Boolean
        get() = support_priority_level != null

    override fun isSupportPriorityLevel(level: String): Boolean {
        return support_priority_level == level
    }

    override fun isResponseTimeType(type: String): Boolean {
        return response_time_value_type == type
    }

    override val hasResponseTimeType: Boolean
        get() = response_time_value_type != null

    override val hasResponseHours: Boolean
        get() = response_time_in_hours != null

    /**
     * A missing value reads as 0, so callers need hasResponseHours to tell an absent value from a
     * real zero.
     */
    override val responseHours: Int
        get() = response_time_in_hours ?: 0

    override fun isRefundPeriodType(type: String): Boolean {
        return refund_period_value_type == type
    }

    override val hasRefundPeriodType: Boolean
        get() = refund_period_value_type != null

    override val hasRefundDays: Boolean
        get() = refund_period_in_days != null

    /**
     * As with responseHours, null becomes 0, and only hasRefundDays separates a missing refund
     * period from a zero-day one.
     */
    override val refundDays: Int
        get() = refund_period_in_days ?: 0
}
