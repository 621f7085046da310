/*
 * Base for every flights page: it keeps no state of its own and reads and writes the search,
 * journeys and reservation on the hosting FlightsActivity. Each network call goes through a
 * wrapper that executes the request, reports failures (and, for booking and paying, successes) to
 * analytics, and then hands the same result to the caller's callback. Booking errors raised by
 * FlightsRequest become non-cancelable dialogs. The dialog's tag later decides in onClick whether
 * the user goes back to the search page or to refreshed results. The class also converts prices
 * into result currencies, resolves airlines locally before the network, adds mini results for a
 * stay and fills the fare rules dialog.
 */
package gr.elnovan.android.flights

import android.os.Bundle
import androidx.collection.ArrayMap
import gr.elnovan.android.commondata.Airport
import gr.elnovan.android.datetime.DateTime
import gr.elnovan.android.datetime.Iso8601Date
import gr.elnovan.android.dialogs.AlertDialogFragment
import gr.elnovan.android.extensions.text.fromHtml
import gr.elnovan.android.forms.ContactInfoForm
import gr.elnovan.android.forms.CreditCardForm
import gr.elnovan.android.ga.getGaLabel
import gr.elnovan.android.ga.trackError
import gr.elnovan.android.ga.trackSubmit
import gr.elnovan.android.hotels.MiniResultsFragment
import gr.elnovan.android.money.Money
import gr.elnovan.android.money.NO_RATE
import gr.elnovan.android.money.globalCurrency
import gr.elnovan.android.my.AccountUsingFragment
import gr.elnovan.android.netrequests.Cached
import gr.elnovan.android.netrequests.Failure
import gr.elnovan.android.netrequests.NetRequestResult
import gr.elnovan.android.netrequests.Success

/**
 * Equal to the tag literals set in onAnyRequestFailure and matched in onClick; the tag text is
 * what links a dialog to its navigation.
 */
private const val MAXIMUM_ATTEMPTS_DIALOG = "maxAttemptsDialog"
private const val UNSELLABLE_JOURNEY_DIALOG = "UNSDialog"
private const val THREED_SECURE_LABEL = "3DSecure"

/**
 * Listens to the AlertDialogFragments it shows on childFragmentManager, so their button presses
 * come back to onClick here.
 */
abstract class FlightsFragment : AccountUsingFragment(), AlertDialogFragment.OnClickListener {

    /**
     * Null while detached or when hosted by any other activity; every delegating property below
     * then reads null.
     */
    val flightsActivity: FlightsActivity?
        get() = activity as? FlightsActivity

    /**
     * Follows the app-wide selected currency unless a page overrides it.
     */
    protected open val chargeCurrency: String
        get() = globalCurrency.currencyCode

    /**
     * Each of these setters drops the value silently when flightsActivity is null, so state set
     * while detached is lost.
     */
    protected var search: Search?
        get() = flightsActivity?.search
        set(search) {
            flightsActivity?.search = search
        }

    open var selectedJourney: Journey?
        get() = flightsActivity?.selectedJourney
        set(journey) {
            flightsActivity?.selectedJourney = journey
        }

    protected var reservation: Reservation?
        get() = flightsActivity?.reservation
        set(reservation) {
            flightsActivity?.reservation = reservation
        }

    protected var allJourneys: List<Journey>?
        get() = flightsActivity?.allJourneys
        set(allJourneys) {
            flightsActivity?.allJourneys = allJourneys
        }

    protected var filteredJourneys: List<Journey>?
        get() = flightsActivity?.filteredJourneys
        set(filteredJourneys) {
            flightsActivity?.filteredJourneys = filteredJourneys
        }

    protected var pm3Journeys: List<Journey>?
        get() = flightsActivity?.pm3Journeys
        set(pm3Journeys) {
            flightsActivity?.pm3Journeys = pm3Journeys
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The search page shows no options menu; every other flights page does.
        setHasOptionsMenu(this !is SearchPage)
    }

    override fun onAnyRequestFailure(error: Exception) {
        // Returns without a dialog once state is saved or no activity is attached.
        if (isStateSavedOrNoActivity()) return

        if (error is FlightsRequest.BookingError) {
            // Each BookingError subclass builds its own text from pdActivity, with its own
            // fallbacks.
            val dialogMessage = error.getDialogMessage(pdActivity)
            if (error is FlightsRequest.UnsellableJourney) {
                // Not cancelable, so the user must press OK; onClick then returns to the results
                // and reloads them, because the journey could not be sold.
                AlertDialogFragment.ErrorBuilder(childFragmentManager)
                        .setMessage(dialogMessage)
                        .setPositiveButton(R.string.ok)
                        .setCancelable(false).setTag("UNSDialog").show()
            } else if (error is FlightsRequest.MaximumPaymentAttemptsReached) {
                // Also not cancelable; pressing OK leads back to the search page, since this
                // booking can't be paid again.
                AlertDialogFragment.ErrorBuilder(childFragmentManager)
                        .setMessage(dialogMessage)
                        .setPositiveButton(R.string.ok)
                        .setCancelable(false)
                        .setTag("maxAttemptsDialog")
                        .show()
            } else {
                // Any other BookingError, such as PaymentFailure or InvalidCardType, gets a plain
                // error dialog and the user stays on the current page.
                showErrorDialog(dialogMessage)
            }
        } else {
            // Errors outside the BookingError hierarchy, including PaymentConflict and
            // PaymentUnconfirmed, get the base handling.
            super.onAnyRequestFailure(error)
        }
    }

    private fun getDialogMessage(bookingError: FlightsRequest.BookingError): CharSequence? {
        return if (isAdded) bookingError.getDialogMessage(pdActivity) else null
    }

    override fun onClick(dialog: AlertDialogFragment, which: Int) {
        if (isStateSavedOrNoActivity()) return

        // Untagged dialogs are never flights navigation dialogs, so they go straight to the base
        // listener.
        val tag = dialog.tag
                ?: return super.onClick(dialog, which)

        when (tag) {
            "maxAttemptsDialog" -> {
                // Dismissed before navigating, since popping the back stack follows immediately.
                dialog.dismiss()
                goBackToSearchPage()
                return
            }
            "UNSDialog" -> {
                dialog.dismiss()
                goBackToResultsPageAndRefreshJourneys()
                return
            }
            else -> super.onClick(dialog, which)
        }
    }

    private fun goBackToResultsPageAndRefreshJourneys() {
        flightsActivity?.goBackToResultsPageAndRefreshJourneys()
    }

    private fun goBackToSearchPage() {
        flightsActivity?.goBackToSearchPage()
    }

    protected fun setResultCurrenciesRates(resultCurrenciesRates: Map<String, Long>?) {
        flightsActivity?.setResultCurrenciesRates(resultCurrenciesRates)
    }

    override fun resetResultCurrencies() {
        flightsActivity?.resetResultCurrencies()
    }

    protected fun inCurrency(price: Money?, currencyCode: String): Money? {
        // A currency the search did not price in, or a missing activity, gives NO_RATE. The
        // activity stores rates in millionths, so a stored 1100000 becomes a rate of 1.1 here.
        val exchangeRate = flightsActivity?.getExchangeRate(currencyCode) ?: NO_RATE
        // A null price stays null; otherwise only the currency code and rate change on the copy.
        return price?.copy(currency = currencyCode, exchangeRate = exchangeRate)
    }

    internal fun createSearch(
        from: String?, to: String?, oneWay: Boolean, departureDate: DateTime?, returnDate: DateTime?,
        pm3Days: Boolean, onlyDirect: Boolean,
        adultCount: Int, childCount: Int, infantCount: Int,
        airlineId: String?, seatClassId: String?,
        useCache: Boolean,
        callback: (result: NetRequestResult<Search>) -> Unit
    ) {
        // Built with pdActivity, while the journey and reservation requests below take the plain
        // activity.
        val req = CreateSearchRequest(
            pdActivity, from, to, oneWay, departureDate, returnDate, pm3Days, onlyDirect,
            adultCount, childCount, infantCount, airlineId, seatClassId
        )
        // With useCache false the request is told not to use its cache.
        req.setUseCache(useCache).execute { result ->
            if (result is Failure) {
                // The failure is tracked first; the callback then gets the same result in every
                // case, success or failure.
                req.trackError(result.error)
            }
            callback.invoke(result)
        }
    }

    /**
     * The in-memory list wins and is wrapped as Cached. When both the list and the search are
     * null, the callback is never invoked.
     */
    internal fun getJourneysFromMemOrCacheOrNetwork(journeyListInMem: List<Journey>?, search: Search?, callback: (result: NetRequestResult<List<Journey>>) -> Unit) {
        if (journeyListInMem != null) {
            callback.invoke(Cached<List<Journey>>(journeyListInMem))
        } else if (search != null) {
            getJourneysFromCacheOrNetwork(search, callback)
        }
    }

    internal fun getJourneysFromCacheOrNetwork(search: Search, callback: (result: NetRequestResult<List<Journey>>) -> Unit) {
        // Leaves the request's cache setting at its default, unlike getJourneysFromNetwork.
        executeGetJourneys(GetJourneysRequest(activity, search.Id), callback)
    }

    /**
     * A null search passes a null Id on to the request instead of returning early.
     */
    internal fun getJourneysFromNetwork(search: Search?, callback: (result: NetRequestResult<List<Journey>>) -> Unit) {
        val req = GetJourneysRequest(activity, search?.Id)
        req.setUseCache(false)
        executeGetJourneys(req, callback)
    }

    private fun executeGetJourneys(req: GetJourneysRequest, callback: (result: NetRequestResult<List<Journey>>) -> Unit) {
        req.execute { result ->
            if (result is Failure) {
                req.trackError(result.error)
            }
            callback.invoke(result)
        }
    }

    /**
     * Looks up one journey of a search by both ids; failures are tracked before the callback.
     */
    internal fun getJourney(searchId: String?, journeyId: String?, callback: (result: NetRequestResult<Journey>) -> Unit) {
        val req = GetJourneyRequest(activity, searchId, journeyId)
        req.execute { result ->
            if (result is Failure) {
                req.trackError(result.error)
            }
            callback.invoke(result)
        }
    }

    /**
     * Loads the journey behind a reservation through its ItineraryId; a null reservation passes a
     * null id.
     */
    internal fun getJourney(reservation: Reservation?, callback: (result: NetRequestResult<Journey>) -> Unit) {
        val req = GetReservationJourneyRequest(activity, reservation?.ItineraryId)
        req.execute { result ->
            if (result is Failure) {
                req.trackError(result.error)
            }
            callback.invoke(result)
        }
    }

    internal fun createReservation(
        searchId: String?, journeyId: String?, passengerList: List<Passenger>,
        contactInfoForm: ContactInfoForm?,
        invoiceInfo: InvoiceInfoForm?, addOnsSelections: List<AddOnSelection>?,
        callback: (result: NetRequestResult<Reservation>) -> Unit
    ) {
        // Sends the passengers, contact, invoice and add-on selections in one request.
        val req = CreateReservationRequest(
            pdActivity, searchId, journeyId, passengerList, contactInfoForm, invoiceInfo,
            addOnsSelections
        )
        // Tracked under a fixed label: failures as errors, successes as submits. Other result
        // kinds are passed on untracked.
        req.execute { result ->
            if (result is Failure) {
                "Flights Book Request".trackError(result.error)
            } else if (result is Success<Reservation>) {
                "Flights Book Request".trackSubmit()
            }
            callback.invoke(result)
        }
    }

    internal fun payReservation(
        reservation: Reservation?, paymentOption: PaymentOption?, creditCardForm: CreditCardForm?,
        supportPackage: SupportPackage?,
        transactionId: String?, paRes: String?,
        md: String?, paymentToken: String?,
        callback: (result: NetRequestResult<Reservation>) -> Unit
    ) {
        // When any of these three is null, nothing is sent and the callback is never invoked.
        if (reservation == null || paymentOption == null || creditCardForm == null) return

        val req = PayReservationRequest(
            activity,
            reservation,
            paymentOption,
            creditCardForm,
            supportPackage,
            transactionId, paRes,
            md, paymentToken
        )
        // Tracked as 3DSecure when verification data or a payment token is supplied
        val isThreeDSecurePayment =
            transactionId != null && (paRes != null || !reservation.supportsPaRes()) || paymentToken != null

        // In isThreeDSecurePayment, && binds before ||. With transactionId "t", paRes null and no
        // paymentToken, the flag is false if the reservation supports PaRes and true if it
        // doesn't. Any paymentToken makes it true.
        req.execute { result ->
            if (result is Failure) {
                // Failure label is the error's analytics label, prefixed with "3DSecure " for such
                // payments.
                val label = StringBuilder()
                if (isThreeDSecurePayment) {
                    label.append("3DSecure")
                    label.append(' ')
                }
                label.append(result.error.getGaLabel())
                "Flights Pay Request".trackError(label.toString())
            } else if (result is Success<Reservation>) {
                // Success label starts with the payment type, and " 3DSecure" is appended for such
                // payments.
                val label = StringBuilder(paymentOption.PaymentType)
                if (isThreeDSecurePayment) {
                    label.append(' ')
                    label.append("3DSecure")
                }
                "Flights Pay Request".trackSubmit(label.toString())
            }
            callback.invoke(result)
        }
    }

    internal fun getReservation(reservationId: String?, callback: (result: NetRequestResult<Reservation>) -> Unit) {
        // Passes the callback straight through, with no analytics tracking.
        GetReservationRequest(activity, reservationId).execute(callback)
    }

    internal fun pollReservationUntilSuccess(
        reservation: Reservation?,
        isSuccessful: (Reservation) -> Boolean,
        callback: (result: NetRequestResult<Reservation>) -> Unit
    ) {
        // The request repeats until isSuccessful accepts a returned reservation; the callback gets
        // the final result.
        PollReservationUntilSuccessRequest(activity, isSuccessful, reservation).execute(callback)
    }

    fun getAirlineByName(name: CharSequence?): Airline? {
        return flightsActivity?.airlineManager?.getAirlineByName(name)
    }

    internal fun getAirlines(
        airlineIdList: Collection<String>?,
        callback: (result: Map<String, Airline>, fullyCompleted: Boolean) -> Unit
    ) {
        // A null list returns at once. An empty list starts no lookups, so in both cases the
        // callback is never invoked.
        if (airlineIdList == null) return
        // One map is shared by every lookup and grows as results arrive. The callback fires once
        // per id with that same map, and fullyCompleted turns true when the map size equals the
        // list size. Duplicate ids collapse into one key, so the sizes then never match.
        val resultMap = ArrayMap<String, Airline>()
        for (id in airlineIdList) {
            // getAirline can answer at once from the local manager, so callbacks may run during
            // this loop before later lookups start.
            getAirline(id) { result ->
                // Fall back to the id itself when the airline can't be loaded
                val airline = (result as? Success<*>)?.data as? Airline
                    ?: Airline(id, id)

                resultMap[id] = airline
                callback.invoke(resultMap, resultMap.size == airlineIdList.size)
            }
        }
    }

    override fun getAirline(airlineId: String?, callback: (NetRequestResult<Airline>) -> Unit) {
        // The local airline manager is asked first; a hit returns as Cached with no network
        // request.
        val localResult = getAirlineById(airlineId)
        if (localResult != null) {
            callback.invoke(Cached(localResult))
            return
        }
        super.getAirline(airlineId, callback)
    }

    protected fun createAndAddMiniResults(journey: Journey?, reservation: Reservation?) {
        // Without the journey or the reservation there is nothing to show.
        if (journey == null || reservation == null) return

        val outArrivalDate = journey.outArrivalDate
        val retDepartureDate = journey.retDepartureDate
        // Both dates are needed to bound the stay, so a journey missing either adds no mini
        // results.
        if (outArrivalDate == null || retDepartureDate == null) return

        // The arrival airport is resolved asynchronously; a failed lookup adds nothing.
        getAirportByIata(journey.outArrivalAirport) { result ->
            if (result is Success<Airport>) {

                // Only stays spanning more than one day and at most 28 days get mini results
                if (retDepartureDate.isSameDayAs(outArrivalDate)
                    || retDepartureDate.getDiffDays(outArrivalDate) > 28
                ) {
                    return@getAirportByIata
                }

                // Reservation passengers are converted to the common passenger type; with no
                // passenger list, no mini results are added.
                val passengers = reservation.PassengerInfos
                    ?.map { it.toCommonPassenger() }
                    ?: return@getAirportByIata
                // Added as a child into miniResultsContainer, with the stay bounded by the
                // outbound arrival and the return departure.
                addChild(R.id.miniResultsContainer) {
                    MiniResultsFragment(
                        result.data, outArrivalDate, retDepartureDate, passengers,
                        journey.outDepartureAirport, journey.outDepartureDate, Iso8601Date()
                    )
                }
            }
        }
    }

    /**
     * Clearing the list makes the next getJourneysFromMemOrCacheOrNetwork call load from cache or
     * network.
     */
    protected fun clearAllJourneys() {
        flightsActivity?.allJourneys = null
    }

    /**
     * Clears only the filtered list on the activity; allJourneys is kept.
     */
    protected fun clearFilteredJourneys() {
        flightsActivity?.filteredJourneys = null
    }

    fun getAirlineById(id: CharSequence?): Airline? {
        return flightsActivity?.airlineManager?.getAirlineById(id)
    }

    protected fun showFareRulesDialog() {
        // The dialog opens first with a network-content layout, and getFareRules fills its text
        // when the request returns.
        AlertDialogFragment.InfoBuilder(childFragmentManager)
            .setTitle(R.string.fare_rules)
            .setView(R.layout.dialog_content_from_network)
            .setTag("fareRulesDialog")
            .show()
        getFareRules()
    }

    protected fun getFareRules() {
        // Uses the current shared reservation, which may be null.
        GetReservationFareRulesRequest(activity, reservation)
            .execute { result ->
                val text =
                    if (result is Success && !result.data.isEmpty()) result.data.toString() else defaultFareRulesText
                setFareRulesDialogText(text.fromHtml())
            }
    }

    private val defaultFareRulesText: CharSequence
        get() {
            // Copied to a local so the null check can smart-cast; the property reads through the
            // activity and can't be smart-cast.
            val reservation = reservation
            // The airline-support flag picks which default fare rules text is shown.
            return getDefaultFareRulesText(reservation != null && reservation.getCustomerSupportByAirline())
        }
}
