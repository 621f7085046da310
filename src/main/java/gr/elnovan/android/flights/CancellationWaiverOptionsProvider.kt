/*
 * Each invocation builds a new CancellationWaiverOptionsFragment for the waiver given at
 * construction.
 */
package gr.elnovan.android.flights

internal class CancellationWaiverOptionsProvider(private val waiver: CancellationWaiver) : () -> CancellationWaiverOptionsFragment {
    override fun invoke(): CancellationWaiverOptionsFragment {
        return CancellationWaiverOptionsFragment(waiver)
    }
}
