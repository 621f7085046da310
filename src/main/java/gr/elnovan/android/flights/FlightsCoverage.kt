/*
 * Exposes the private constructor fields through the Coverage properties; without CoverageInfo it
 * reports not unlimited and a null amount, and isCovered defaults to false.
 */
package gr.elnovan.android.flights

import androidx.annotation.Keep
import gr.elnovan.android.common.Coverage
import gr.elnovan.android.money.Money

@Keep
data class FlightsCoverage (
    private val IsCovered: Boolean = false,
    private val CoverageInfo: CoverageInfo? = null,
): Coverage() {
    override val isCovered: Boolean
        get() = IsCovered
    override val isUnlimited: Boolean
        get() = CoverageInfo?.IsUnlimited ?: false
    override val amountWithFractionDigits: Money?
        get() = CoverageInfo?.Amount?.toMoney()
}
