package gr.elnovan.android.common

import gr.elnovan.android.money.Money

interface FlightsDelayedBaggageVariant: FlightsAddOnVariant {
    fun getCompensation(): Money
    /**
     * The period is a string and may be null.
     */
    fun getCompensationPeriodInHours(): String?
    fun getTermsAndConditionsUrl(): String?

}
