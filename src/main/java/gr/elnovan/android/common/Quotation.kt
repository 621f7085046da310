package gr.elnovan.android.common

import gr.elnovan.android.money.Money

/**
 * A [Quotation] is an [InsuranceContract] with a quoted total cost and cost per passenger.
 */
abstract class Quotation<COVERAGE : Coverage> : InsuranceContract<COVERAGE>() {

    abstract val id: String
    abstract val costPerPassenger: Money
    abstract val totalCost: Money
    abstract val isPopup: Boolean
    abstract val isRecommended: Boolean

    abstract fun getTotalCost(currency: String): Money

    /**
     * Matched by exact, case-sensitive name.
     */
    val isOptimal get() = name == "Optimal"

    val isCancellation get() = name == "Cancellation"

    /**
     * Quotations never carry attestation or certificate URLs.
     */
    override val attestationUrl: String? = null

    override val certificateUrl: String? = null
}
