/*
 * On click, shows an info alert dialog under the form's child fragment manager, holding the trip's
 * baggage tooltip.
 */
package gr.elnovan.android.flights

import android.view.View
import android.widget.ImageView
import gr.elnovan.android.dialogs.AlertDialogFragment

internal class TripBaggageTooltipClickListener internal constructor(
    private val imageView: ImageView,
    private val form: PassengerForm,
    private val trip: Trip) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The image view supplies the resources used to format the tooltip.
        AlertDialogFragment.InfoBuilder(form.childFragmentManager)
                .setMessage(trip.formatFbaTooltipFor(imageView.resources, form.type))
                .show()
    }
}
