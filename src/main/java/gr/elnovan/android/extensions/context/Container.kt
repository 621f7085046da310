/*
 * Holds the shared Tag Manager container state along with typed getters over its values. Each
 * getter accepts a null container and then yields null, except minSupportedVersion, which yields
 * 0.
 */
package gr.elnovan.android.extensions.context

import com.google.android.gms.tagmanager.Container
import com.google.android.gms.tagmanager.ContainerHolder

private const val CHECKIN_EXTRA_COST_AMOUNT = "checkinExtraCostAmount"
private const val CHECKIN_EXTRA_COST_CURRENCY = "checkinExtraCostCurrency"
private const val EXTRA_BAGGAGE_MAX_SAVINGS = "extraBaggageMaxSavings"
private const val MIN_SUPPORTED_VERSION = "minSupportedVersion"

var containerHolder: ContainerHolder? = null
val containerOpenLock = Any()

val Container?.minSupportedVersion: Long
    get() = this?.getLong(MIN_SUPPORTED_VERSION) ?: 0L

val Container?.extraBaggageMaxSavingsAmount: String?
    get() = this?.getString(EXTRA_BAGGAGE_MAX_SAVINGS)

/**
 * The airline code is appended to the key, so "A3" reads checkinExtraCostAmountA3, while a null
 * code reads a key ending in null.
 */
fun Container?.getCheckinExtraCostAmount(airlineCode: String?): String? = this?.getString(CHECKIN_EXTRA_COST_AMOUNT + airlineCode)

fun Container?.getCheckinExtraCostCurrency(airlineCode: String?): String? = this?.getString(CHECKIN_EXTRA_COST_CURRENCY + airlineCode)
