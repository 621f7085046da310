/*
 * On invocation, takes the available quotations of the travel insurance and returns an
 * InsuranceQuotationsFragment for them passed through xsell(). It returns null when there is no
 * travel insurance or no available quotations.
 */
package gr.elnovan.android.flights

import gr.elnovan.android.insurance.InsuranceQuotationsFragment

internal class InsuranceQuotationsProvider(private val travelInsurance: TravelInsurance?) :
        () -> InsuranceQuotationsFragment? {
    override fun invoke(): InsuranceQuotationsFragment? =
            travelInsurance?.AvailableQuotations?.let {
                InsuranceQuotationsFragment(it).xsell()
            }
}
