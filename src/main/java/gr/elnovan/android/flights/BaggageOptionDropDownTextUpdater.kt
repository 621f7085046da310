/*
 * Function object for a view that sets its option text for the adapter position it captured.
 */
package gr.elnovan.android.flights

import android.view.View
import kotlin.jvm.internal.Lambda

/**
 * The Lambda arity of 1 matches invoke's single View parameter.
 */
internal class BaggageOptionDropDownTextUpdater internal constructor(
    private val adapter: PassengerForm.BaggageOptionsAdapter, private val position: Int) : Lambda<Unit>(1), (View) -> Unit {

    override operator fun invoke(v: View) {
        with(adapter) { v.setOptionText(position) }
    }
}
