/*
 * Renders one passenger's details for a flight journey: the type with its position, names,
 * outbound and return routes, free and purchased extra baggage per trip, and e-ticket numbers.
 * Subclasses provide the passenger, journey and baggage selector through abstract properties. All
 * fields are filled when the view is created. Route text first shows airport codes and is later
 * replaced by city names from an asynchronous lookup. The extra-baggage rows are set per trip,
 * then hidden together when the passenger bought none on either trip.
 */
package gr.elnovan.android.common

import android.os.Bundle
import android.view.View
import android.widget.TextView
import gr.elnovan.android.commondata.CommonDataUtils
import gr.elnovan.android.dialogs.AlertDialogFragment
import gr.elnovan.android.extensions.collections.isNullOrEmpty
import gr.elnovan.android.extensions.fragment.intInArgs
import gr.elnovan.android.extensions.fragment.isViewCreated
import gr.elnovan.android.extensions.text.localeFormat
import gr.elnovan.android.extensions.view.setCompoundDrawableRightEnd
import gr.elnovan.android.extensions.view.setHintFmt
import gr.elnovan.android.extensions.view.setTextColorRes
import gr.elnovan.android.extensions.view.setVisibleIf
import gr.elnovan.android.forms.FormFragment

/**
 * Contains common logic for fragments that show a passenger.
 */
abstract class AbstractPassengerInfoFragment<P : FlightsPassenger, J : FlightsJourney<out T>, B : ExtraBaggageSelector<in T, in P>, T : FlightsTrip<*>> : FormFragment() {
    /**
     * Zero-based index from the arguments; it numbers the passenger in the header and is appended
     * to the persistence subdirectory.
     */
    protected var typeId by intInArgs("typeId", 0)

    init {
        layoutId = R.layout.flights_passenger_info
    }

    abstract var passenger: P?

    abstract var journey: J?

    abstract var extraBaggageSelector: B?

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val passengerType = passenger?.getType(context)

        (requireView().findViewById(R.id.passengerType) as TextView).also {
            // Shows the type name followed by a 1-based number, so typeId 0 displays 1; a null
            // type leaves only the number.
            it.hint = "%s %d".localeFormat(passengerType ?: "", typeId + 1)
        }
        (requireView().findViewById(R.id.lastName) as TextView).also{it.text = passenger?.lastName}
        (requireView().findViewById(R.id.firstName) as TextView).also{it.text = passenger?.firstName}
        setAirports(requireView().findViewById(R.id.outTripCities) as TextView, journey?.outTrip)
        setAirports(requireView().findViewById(R.id.retTripCities) as TextView, journey?.retTrip)
        setFreeBaggage(requireView().findViewById(R.id.outTripFreeBaggage) as TextView, journey?.outTrip)
        setFreeBaggage(requireView().findViewById(R.id.retTripFreeBaggage) as TextView, journey?.retTrip)
        setExtraBaggage(requireView().findViewById(R.id.outTripExtraBaggage) as TextView?, journey?.outTrip)
        setExtraBaggage(requireView().findViewById(R.id.retTripExtraBaggage) as TextView?, journey?.retTrip)

        // Must run after the setExtraBaggage calls, which make each row visible whenever its trip
        // exists; this step then hides both rows if neither trip has a selection.
        hideExtraBaggageIfNonePurchased()
        setETickets()
    }

    private fun setAirports(textView: TextView, trip: FlightsTrip<*>?) {
        textView.setVisibleIf(trip != null)
        trip?.let { t ->
            val fromIata = t.departureAirport
            val toIata = t.arrivalAirport
            // The raw codes are shown at once so the route is visible before the lookup finishes.
            textView.setHintFmt(R.string.from_to_oneway, fromIata ?: "", toIata ?: "")
            // Replace the IATA codes with city names once the airports are loaded
            CommonDataUtils.getAirportsByIata(activity, trip) { result, error ->
                if (result != null && isViewCreated()) {
                    // The callback may arrive after the view is gone, hence the isViewCreated
                    // check. Each end falls back from the airport's display name to its code, then
                    // to an empty string.
                    val fromAirport = result[fromIata]
                    val toAirport = result[toIata]
                    textView.setHintFmt(R.string.from_to_oneway,
                            fromAirport?.cityOrNameOrIata ?: fromIata ?: "",
                            toAirport?.cityOrNameOrIata ?: toIata ?: "")
                }
            }
        }
    }

    private fun setFreeBaggage(textView: TextView, trip: FlightsTrip<*>?) {
        textView.setVisibleIf(trip != null)
        trip ?: return

        val pt = passenger?.type
        textView.text = trip.formatFbaFor(textView.resources, pt)
        // When the allowance differs between legs, an info icon is added, and a tap shows a dialog
        // with the per-leg tooltip if one is produced.
        if (!trip.hasSameFbaInEachLeg(pt)) {
            textView.setCompoundDrawableRightEnd(R.drawable.info)
            textView.setOnClickListener {
                val tooltip = trip.formatFbaTooltipFor(textView.resources, pt)
                if (tooltip != null) {
                    AlertDialogFragment.InfoBuilder(childFragmentManager).setMessage(tooltip).show()
                }
            }
        }
    }

    private fun setExtraBaggage(textView: TextView?, trip: T?) {
        textView ?: return
        textView.setVisibleIf(trip != null)
        trip ?: return

        // Without a selector, the row keeps the visibility set above but gets no text.
        if (extraBaggageSelector == null) return

        val purchasedBaggage = getExtraBaggageFor(trip, passenger)
        val text =
                if (purchasedBaggage?.isAdded == true) purchasedBaggage.formatWithLabel(textView.resources)
                else getString(R.string.no_purchased_baggage)
        textView.text = text
        // A failed purchase is marked with a trailing asterisk and the auto_cancel colour, unless
        // the text is empty.
        if (purchasedBaggage?.isFailed == true && !text.isNullOrEmpty()) {
            textView.append(" *")
            textView.setTextColorRes(R.color.auto_cancel)
        }
    }

    private fun hideExtraBaggageIfNonePurchased() {
        if (extraBaggageSelector == null) return

        val selectedExtraOutTripBaggage = getExtraBaggageFor(journey?.outTrip, passenger)
        val selectedExtraRetTripBaggage = getExtraBaggageFor(journey?.retTrip, passenger)

        if (selectedExtraOutTripBaggage == null && selectedExtraRetTripBaggage == null) {
            (requireView().findViewById(R.id.outTripExtraBaggage) as TextView?).setVisibleIf(false)
            (requireView().findViewById(R.id.retTripExtraBaggage) as TextView?).setVisibleIf(false)
        }
    }

    private fun getExtraBaggageFor(trip: T?, passenger: P?): BaggageOption? = extraBaggageSelector?.getExtraBaggageFor(trip, passenger)

    private fun setETickets() {
        val etickets = passenger?.eTicketNumbers

        // Label and value are shown or hidden together, and the numbers are joined with commas
        // only when present.
        val hasEtickets = !etickets.isNullOrEmpty()
        (requireView().findViewById(R.id.eticketsLabel) as TextView?).setVisibleIf(hasEtickets)
        (requireView().findViewById(R.id.etickets) as TextView?).setVisibleIf(hasEtickets)
        if (hasEtickets) {
            (requireView().findViewById(R.id.etickets) as TextView)?.text = etickets?.joinToString(", ")
        }
    }

    /**
     * Appending typeId gives each passenger position its own subdirectory; for example, positions
     * 0 and 1 end in 0 and 1.
     */
    override val persistSubdirectory: String
        get() = super.persistSubdirectory + typeId
}
