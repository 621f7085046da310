/*
 * Creates a flight reservation by POSTing a Reservation body, built from the search and journey
 * ids, passengers, contact, invoice and add-on choices, and parsing the reply back into a
 * Reservation. The body is built lazily once, and loadDataFromNetwork stamps the session id onto
 * it before handing off to the base request. On failure, throwIfError turns the connection's
 * booking-error and validation-error values into typed exceptions before falling back to the base
 * check. A ValidationErrorResponse exposes per-passenger invalid fields so callers can flag first
 * or last name.
 */
package gr.elnovan.android.flights

import com.google.gson.reflect.TypeToken
import gr.elnovan.android.common.PDActivity
import gr.elnovan.android.datetime.minute
import gr.elnovan.android.forms.ContactInfoForm
import gr.elnovan.android.json.gson
import gr.elnovan.android.netrequests.NetRequest
import gr.elnovan.android.netrequests.NoRetryPolicy
import java.net.HttpURLConnection

/**
 * The first three values are matched against the connection's bookingError; the last two are
 * looked up in a passenger's invalid-field list.
 */
private const val DEPARTURE_TIME_TOO_EARLY = "DepartureTimeTooEarly"
private const val ERROR_CODE_789001 = "789001"
private const val ERROR_CODE_789004 = "789004"
private const val FIELD_FIRST_NAME = "FirstName"
private const val FIELD_LAST_NAME = "LastName"

class CreateReservationRequest(val mActivity: PDActivity?,
                               searchId: String?,
                               journeyId: String?,
                               passengerList: List<Passenger>,
                               contactInfoForm: ContactInfoForm?,
                               invoiceInfoForm: InvoiceInfoForm?,
                               addOnsSelections: List<AddOnSelection>?)
    : FlightsRequest<Reservation>(mActivity), NetRequest.WithBody<Reservation> {

    /**
     * Built once on first access; loadDataFromNetwork later overwrites jalveRenSessionId on
     * this same instance before each send.
     */
    override val body: Reservation by lazy {
        Reservation(
                SearchId = searchId,
                JourneyId = journeyId,
                PassengerInfos = passengerList,
                ContactInfo = ContactInfo(contactInfoForm),
                InvoiceInfo = if (invoiceInfoForm?.wantInvoice == true) InvoiceInfo(invoiceInfoForm) else null,
                JalveRenSessionId = "", // will be initialized upon network call
                AddOns = AddOns(null, addOnsSelections)
        )
    }

    override fun loadDataFromNetwork(): Reservation {
        // With a null activity the id becomes null, not the empty placeholder set in the body.
        body.JalveRenSessionId = mActivity?.initJalveren()
        return super.loadDataFromNetwork()
    }

    /**
     * NoRetryPolicy is used because creating a reservation is not a request to send again
     * automatically.
     */
    override val netRequestRetryPolicy = NoRetryPolicy()

    override val url: String
        get() = "$baseURL/Reservations"

    override val method: String
        get() = "POST"

    override val cacheDurationInner: Long
        get() = 1.minute.inMillis

    /**
     * A null parse result fails the cast and throws instead of returning null.
     */
    override fun convertToResult(responseBody: String): Reservation =
            gson.fromJson<Reservation?>(responseBody, object : TypeToken<Reservation>() {}.type) as Reservation

    /**
     * Checks run in order: known booking errors first, then any validation error, then the base
     * check. For example, bookingError "789004" throws PassengerDetailsError with the message
     * "<code> <message> 789004 <validationError>".
     */
    @Throws(Exception::class) override fun throwIfError(originalException: Exception?, conn: HttpURLConnection?, responseBody: String?, result: Reservation?) {
        if (conn != null) {
            val code = conn.responseCode
            val msg = conn.responseMessage
            val bookingError = conn.bookingError
            val validationError = conn.validationError
            val errorFormatted = "$code $msg $bookingError $validationError"

            when(bookingError) {
                DEPARTURE_TIME_TOO_EARLY -> throw DepartureTooEarly(errorFormatted)
                ERROR_CODE_789001,
                ERROR_CODE_789004 -> throw PassengerDetailsError(errorFormatted)
            }

            // Any non-null validation value reads the body as a per-passenger error list. A null
            // body yields no list, so a plain PassengerDetailsError is thrown instead.
            if (validationError != null) {
                val validationErrorResponse = ValidationErrorResponse(responseBody)
                if (validationErrorResponse.containsErrors()) throw validationErrorResponse
                else throw PassengerDetailsError(errorFormatted)
            }
        }
        // Reached when there is no connection or when neither error value matched a case above.
        super.throwIfError(originalException, conn, responseBody, result)
    }

    open class PassengerDetailsError(msg: String) : BookingError(msg, "passengers")

    class DepartureTooEarly(msg: String) : UnsellableJourney(msg, null) {
        /**
         * Returns null when no activity is given.
         */
        override fun getDialogMessage(ctxt: PDActivity?): CharSequence? = ctxt?.getString(R.string.departure_too_early)
    }

    /** An object describing details form validation errors, as returned by server. */
    class ValidationErrorResponse(responseBody: String?) : PassengerDetailsError("") {
        /**
         * The list is parsed once, at construction; a null response body leaves it null.
         */
        private var mPassengerFormErrors: List<PassengerFormError>? =
                if (responseBody != null) gson.fromJson(responseBody, object : TypeToken<List<PassengerFormError>?>() {}.type) else null

        class PassengerFormError(val PassengerIndex: Int = 0, private val PassengerInvalidFields: List<String>? = null) {
            fun isFirstNameInvalid() = isFieldInvalid(FIELD_FIRST_NAME)
            fun isLastNameInvalid() = isFieldInvalid(FIELD_LAST_NAME)

            private fun isFieldInvalid(@Suppress("SameParameterValue") fieldName: String): Boolean =
                    PassengerInvalidFields?.contains(fieldName) == true
        }

        /**
         * Returns the first entry for that passenger index, or null when none matches or there is
         * no list.
         */
        fun getPassengerFormError(passengerIndex: Int): PassengerFormError? =
                mPassengerFormErrors?.firstOrNull { it.PassengerIndex == passengerIndex}

        /**
         * True for any parsed list, even an empty one.
         */
        fun containsErrors() = mPassengerFormErrors != null
    }

}
