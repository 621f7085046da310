/*
 * Extends the add-on variant with a compensation amount, an optional compensation period as text,
 * and a terms URL.
 */
package gr.elnovan.android.common

import gr.elnovan.android.money.Money

interface FlightsDelayedBaggageVariant: FlightsAddOnVariant {
    val compensation: Money
    val compensationPeriodInHours: String?
    val termsAndConditionsUrl: String?

}
