/*
 * Binds the shared waiver-selected fragment to this package's CancellationWaiver, with both
 * constructors delegating to the base class.
 */
package gr.elnovan.android.my

import gr.elnovan.android.common.AbstractCancellationWaiverSelectedFragment

class CancellationWaiverSelectedFragment : AbstractCancellationWaiverSelectedFragment<CancellationWaiver> {
    constructor() : super()
    constructor(cancellationWaiver: CancellationWaiver) : super(cancellationWaiver)
}
