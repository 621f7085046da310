/*
 * Adapts a lambda to View.OnClickListener and passes each clicked view to it.
 */
package gr.elnovan.android.flights

import android.view.View

internal class ViewOnClickListener(private val function: (View) -> Unit) :
    View.OnClickListener {
    override fun onClick(view: View) = function(view)
}
