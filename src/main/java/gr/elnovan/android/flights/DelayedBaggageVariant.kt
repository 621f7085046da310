/*
 * Adapts a generic AddOnVariant into a delayed-baggage variant by passing its fields to the base
 * constructor. It then serves the FlightsDelayedBaggageVariant properties by reading keyed entries
 * from Details on every access, with no caching. Cost uses the variant's Currency, while
 * compensation uses ReferenceCurrency, and both are built with NO_RATE.
 */
package gr.elnovan.android.flights

import gr.elnovan.android.common.FlightsDelayedBaggageVariant
import gr.elnovan.android.money.Money
import gr.elnovan.android.money.NO_RATE

class DelayedBaggageVariant(other: AddOnVariant) : AddOnVariant(
    other.Id,
    other.Name,
    other.Amount,
    other.Currency,
    other.ReferenceAmount,
    other.ReferenceCurrency,
    other.Details,
    other.ETravelTotalCommissionReferenceAmount
), FlightsDelayedBaggageVariant {
        override val costPerPassenger: Money
            get() {
                val costPerPassengerAmount =
                    Details.getAmount(
                        "CostPerPassengerAmount"
                    )
                // The cost amount is paired with Currency, not ReferenceCurrency.
                return Money(costPerPassengerAmount, Currency, NO_RATE)
            }

        override val compensation: Money
            get() {
                val compensationAmount =
                    Details.getAmount(
                        "CompensationReferenceAmount"
                    )
                // Compensation is a reference amount, so it is paired with ReferenceCurrency.
                return Money(compensationAmount, ReferenceCurrency, NO_RATE)
            }

    override val compensationPeriodInHours: String?
        get() {
            val compensationDurationNumberHours =
                Details.getNumber(
                    "CompensationPeriodInHours"
                )

            // A Double is printed with no decimals, so 24.0 gives "24" and 24.6 rounds to "25".
            // Any other type uses its own toString.
            return when (compensationDurationNumberHours) {
                is Double -> {
                    String.format("%.0f", compensationDurationNumberHours)

                }
                else -> {
                    compensationDurationNumberHours.toString()
                }
            }
        }

    override val termsAndConditionsUrl: String?
            get() = Details.getString(
                    "TermsAndConditionsUrl"
                )

    /**
     * Always true for this type.
     */
    override val isDelayedBaggage: Boolean
            get() = true

}
