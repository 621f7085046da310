/*
 * Holds a flights insurance quotation as this fragment's contract and keeps it through fragment
 * re-creation by reading and writing it with restorePersisted and storePersisted.
 */
package gr.elnovan.android.flights

import gr.elnovan.android.PersistentValue
import gr.elnovan.android.common.AbstractInsuranceContractFragment
import gr.elnovan.android.extensions.fragment.restorePersisted
import gr.elnovan.android.extensions.fragment.storePersisted

class InsuranceContractFragment(
) : AbstractInsuranceContractFragment<FlightsQuotation>() {

    /* Insurance contract, persisted across fragment re-creation */
    override var contract: FlightsQuotation? by PersistentValue(
        key = "contract",
        defaultValueProvider = { null },
        persistGet = this::restorePersisted,
        persistSet = this::storePersisted,
    )

    /**
     * Delegates to the no-argument constructor, which Android uses to re-create fragments; after
     * re-creation only the persisted contract comes back.
     */
    constructor(
        travelInsurance: TravelInsurance,
    ) : this() {
        // The assignment goes through the PersistentValue delegate, so it reaches persistSet under
        // the key "contract".
        contract = travelInsurance.SelectedQuotation
        hasStatusSuccess = travelInsurance.hasStatusSuccess()
        isInFlights = true
        showLinks = true
    }
}
