// Stand-in for the Kotlin Android Extensions accessors (the removed kotlinx.android.synthetic
// compiler plugin) of layout/flights_passenger_form.xml: a property per view the code uses, looked up by id
// on a Fragment's view made from that layout.
package kotlinx.android.synthetic.main.flights_passenger_form

import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import gr.elnovan.android.common.R
import gr.elnovan.android.commondata.CountrySpinner
import gr.elnovan.android.my.SpeedBookingListTextView
import gr.elnovan.android.widget.ClearableEditText

/**
 * Each accessor here looks the view up again on every call and throws IllegalStateException
 * through requireView() when the Fragment has no view, whereas the plugin's accessors cached the
 * views per Fragment and gave null when there was no view.
 */
val Fragment.passengerTypeAndId: TextView
    get() = requireView().findViewById(R.id.passengerTypeAndId)

val Fragment.speedBookingItems: SpeedBookingListTextView
    get() = requireView().findViewById(R.id.speedBookingItems)

val Fragment.lastName: ClearableEditText
    get() = requireView().findViewById(R.id.lastName)

val Fragment.firstName: ClearableEditText
    get() = requireView().findViewById(R.id.firstName)

val Fragment.passengerGender: RadioGroup
    get() = requireView().findViewById(R.id.passengerGender)

val Fragment.dobLabel: TextView
    get() = requireView().findViewById(R.id.dobLabel)

val Fragment.dateOfBirth: TextView
    get() = requireView().findViewById(R.id.dateOfBirth)

val Fragment.docTypeLabel: TextView
    get() = requireView().findViewById(R.id.docTypeLabel)

val Fragment.docType: Spinner
    get() = requireView().findViewById(R.id.docType)

val Fragment.docNumberLabel: TextView
    get() = requireView().findViewById(R.id.docNumberLabel)

val Fragment.docNumber: ClearableEditText
    get() = requireView().findViewById(R.id.docNumber)

val Fragment.docIssueDateLabel: TextView
    get() = requireView().findViewById(R.id.docIssueDateLabel)

val Fragment.docIssueDate: TextView
    get() = requireView().findViewById(R.id.docIssueDate)

val Fragment.docExpDateLabel: TextView
    get() = requireView().findViewById(R.id.docExpDateLabel)

val Fragment.docExpDate: TextView
    get() = requireView().findViewById(R.id.docExpDate)

val Fragment.docCountryLabel: TextView
    get() = requireView().findViewById(R.id.docCountryLabel)

val Fragment.docCountry: CountrySpinner
    get() = requireView().findViewById(R.id.docCountry)

val Fragment.docNationalityLabel: TextView
    get() = requireView().findViewById(R.id.docNationalityLabel)

val Fragment.docNationality: CountrySpinner
    get() = requireView().findViewById(R.id.docNationality)

val Fragment.frequentFlyerNumberLabel: TextView
    get() = requireView().findViewById(R.id.frequentFlyerNumberLabel)

val Fragment.frequentFlyerNumber: ClearableEditText
    get() = requireView().findViewById(R.id.frequentFlyerNumber)

val Fragment.info_required_by_airline_disclaimer: TextView
    get() = requireView().findViewById(R.id.info_required_by_airline_disclaimer)

val Fragment.outTripBaggage: LinearLayout
    get() = requireView().findViewById(R.id.outTripBaggage)

val Fragment.retTripBaggage: LinearLayout
    get() = requireView().findViewById(R.id.retTripBaggage)

val Fragment.baggagePromoMessage: TextView
    get() = requireView().findViewById(R.id.baggagePromoMessage)

val Fragment.clearForm: Button
    get() = requireView().findViewById(R.id.clearForm)
