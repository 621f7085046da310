/*
 * Builds support-package flags on top of raw level and type checks that subclasses implement.
 * Support priority counts only when both a priority level and a response time type are present and
 * neither is NotApplicable. A refund period counts when its type is present and is not
 * NotApplicable. The specific-value flags also need the matching number present, so responseHours
 * and refundDays carry meaning only when those flags are true.
 */
package gr.elnovan.android.common

abstract class AbstractSupportPackage
{
    abstract val type: String?



    abstract val hasSupportPriorityLevel: Boolean
    abstract fun isSupportPriorityLevel(level: String): Boolean


    abstract val hasResponseTimeType: Boolean
    abstract fun isResponseTimeType(type: String): Boolean
    abstract val hasResponseHours: Boolean
    abstract val responseHours: Int

    abstract val hasRefundPeriodType: Boolean
    abstract fun isRefundPeriodType(type: String): Boolean
    abstract val hasRefundDays: Boolean
    abstract val refundDays: Int



    val hasSupportPriority: Boolean
        get()
        {
            return hasSupportPriorityLevel
                    && !isSupportPriorityLevel(NOT_APPLICABLE)
                    && hasResponseTimeType
                    && !isResponseTimeType(NOT_APPLICABLE)
        }

    val isSupportPriorityStandard: Boolean
        get()
        {
            // These level checks do not consult hasSupportPriorityLevel, so their result comes
            // from the subclass check alone.
            return isSupportPriorityLevel(STANDARD)
        }

    val isSupportPriorityDedicatedAgents: Boolean
        get()
        {
            return isSupportPriorityLevel(DEDICATED_AGENTS)
        }

    val isSupportPriorityTopPriority: Boolean
        get()
        {
            return isSupportPriorityLevel(TOP_PRIORITY)
        }

    val isResponseTimeSpecific: Boolean
        get()
        {
            return isResponseTimeType(SPECIFIC_VALUE) && hasResponseHours
        }




    val hasRefundPeriod: Boolean
        get()
        {
            return hasRefundPeriodType && !isRefundPeriodType(NOT_APPLICABLE)
        }

    val isRefundPeriodSpecific: Boolean
        get()
        {
            return isRefundPeriodType(SPECIFIC_VALUE) && hasRefundDays
        }



}
