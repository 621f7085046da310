/*
 * Shows a chosen waiver by wrapping it in a CancellationWaiverVariant and passing that to the
 * shared base fragment.
 */
package gr.elnovan.android.flights

import gr.elnovan.android.common.AbstractCancellationWaiverSelectedFragment

class CancellationWaiverSelectedFragment : AbstractCancellationWaiverSelectedFragment<CancellationWaiverVariant> {
    constructor()
    constructor(cancellationWaiver: CancellationWaiver):
        super(CancellationWaiverVariant(cancellationWaiver))
}
