/*
 * Shows the details of one flight reservation, taken from the shared selectedFlightReservation or,
 * failing that, fetched by the id kept in the fragment arguments. loadPageContent runs the section
 * loaders in a fixed order; each reads selectedFlightReservation, toggles its views and adds child
 * fragments through findOrAddChild. Payment instructions are built as text from string resources,
 * and Rapida and bank deposit are handled differently. The country list is listened to from
 * onActivityCreated until onDestroyView, so the contact country name refreshes when the list
 * updates. Fare rules open in a dialog whose content is requested from the network and replaced by
 * default text when the request fails or returns nothing.
 */
package gr.elnovan.android.my

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.app.ActionBar

import gr.elnovan.android.ListManager
import gr.elnovan.android.common.DelayedBaggageSelectedFragment
import gr.elnovan.android.common.FlexibleTicketSelectedFragment
import gr.elnovan.android.common.PDFragment
import gr.elnovan.android.common.loadSupportPackage
import gr.elnovan.android.commondata.CommonDataUtils
import gr.elnovan.android.commondata.Country
import gr.elnovan.android.commondata.CountryManager
import gr.elnovan.android.dialogs.AlertDialogFragment
import gr.elnovan.android.extensions.collections.isNullOrEmpty
import gr.elnovan.android.extensions.fragment.findChildFragmentById
import gr.elnovan.android.extensions.fragment.isViewCreated
import gr.elnovan.android.extensions.fragment.stringInArgs
import gr.elnovan.android.extensions.text.fromHtml
import gr.elnovan.android.extensions.text.li
import gr.elnovan.android.extensions.text.link
import gr.elnovan.android.extensions.text.plus
import gr.elnovan.android.extensions.text.relativeSize
import gr.elnovan.android.extensions.view.isVisible
import gr.elnovan.android.extensions.view.setHintFmt
import gr.elnovan.android.extensions.view.setHtmlText
import gr.elnovan.android.extensions.view.setSubtitleToDatesTimes
import gr.elnovan.android.extensions.view.setVisibleIf
import gr.elnovan.android.money.plus
import gr.elnovan.android.netrequests.Failure
import gr.elnovan.android.netrequests.Success

import java.util.Locale

private const val RESERVATION_ID = "reservationId"

private const val FARE_RULES_DIALOG_TAG = "fareRulesDialog"

class FlightReservationDetailsPage() : MyFragment() {
    /**
     * The id is kept in the fragment arguments under "reservationId", so it is still there when
     * the fragment is recreated through the no-argument constructor.
     */
    private var reservationId: String? by stringInArgs("reservationId")

    constructor(reservationId: String) : this() {
        this.reservationId = reservationId
    }

    init {
        layoutId = R.layout.my_flight_reservation_details
        gaPageUrl = "/my/reservations/details"
    }

    private var mCountryManager: CountryManager? = null

    /**
     * Only the country field is refreshed on an update, and only once a reservation is selected.
     */
    private val countryUpdateListener = object : ListManager.OnUpdateListener<Country> {
        override fun onUpdate(list: List<Country>) {
            selectedFlightReservation?.run { setContactInfoCountry(contact) }
        }
    }

    /**
     * Joins the service list, the total to pay, the payment method cost at 90% text size and the
     * payment code, separated by line breaks and a blank line before the code.
     */
    private fun getTotalPaymentCodeAndRapidaText() =
        getRapidaText() + "\n" + getTotalToPayText().fromHtml() + "\n" +
                getRapidaCostText().relativeSize(.9f) + "\n\n" + getPaymentCodeText().fromHtml()

    private fun getRapidaCostText() = getString(
        R.string.payment_method_includes,
        selectedFlightReservation?.paymentTypeCost?.format(),
    )

    /**
     * Each service name is placed into the string and also turned into a link to its configured
     * map or wallet URL; the two list items are joined into one styled text.
     */
    private fun getRapidaText() = run {
        val euroset = getString(R.string.euroset)
        val svyaznoy = getString(R.string.svyaznoy)
        val qiwiTerminal = "QIWI " + getString(R.string.terminal)
        val qiwiWallet = "QIWI " + getString(R.string.wallet)

        li { getString(R.string.payment_description_rapida_1, euroset, svyaznoy, qiwiTerminal) }
            .link(euroset, configuration?.eurosetOfficesMapUrl)
            .link(svyaznoy, configuration?.svyaznoyOfficesMapUrl)
            .link(qiwiTerminal, configuration?.qiwiTerminalsMapUrl) +
                li { getString(R.string.payment_description_rapida_2, qiwiWallet) }
                    .link(qiwiWallet, configuration?.qiwiWalletUrl)
    }

    /**
     * Bank deposit text is HTML that uses br tags, so it is shown through setHtmlText instead of
     * as plain text.
     */
    private fun getInstructionsTotalAndJustificationText() =
        getString(R.string.payment_instructions_bank_deposit) + "<br/><br/>" +
                getTotalToPayText() + "<br/><br/>" + getJustificationText()

    private fun getTotalToPayText() = getString(
        R.string.totaltopay_amount,
        getTotalToPay()?.format(),
    )

    /**
     * The total is the price breakdown total plus the payment method cost, added with the money
     * plus extension, which takes nullable operands.
     */
    private fun getTotalToPay() =
        selectedFlightReservation?.price_breakdown?.totalCost + selectedFlightReservation?.paymentTypeCost

    /**
     * The last name is upper-cased with Locale.US so the result does not depend on the device
     * locale; a missing code or name becomes an empty string.
     */
    private fun getJustificationText() = getString(
        R.string.justification_code_name,
        selectedFlightReservation?.pnr ?: "",
        selectedFlightReservation?.contact?.last_name?.uppercase(Locale.US) ?: "",
    )

    private fun getPaymentCodeText() = getString(
        R.string.payment_code_code,
        selectedFlightReservation?.paymentTypeReference ?: "",
    )

    private fun getDefaultFareRulesText() =
        getDefaultFareRulesText(selectedFlightReservation?.customerSupportByAirline == true)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<Button>(R.id.fareRules)
            .setOnClickListener { showFareRulesDialog() }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mCountryManager = CountryManager.getInstance(activity)
        mCountryManager?.addOnUpdateListener(countryUpdateListener)
    }

    override fun onDestroyView() {
        mCountryManager?.removeOnUpdateListener(countryUpdateListener)
        super.onDestroyView()
    }

    /**
     * Chooses the data source: a reservation that is already selected is shown at once, otherwise
     * it is fetched by id, and with neither the page navigates back.
     */
    override fun onStart() {
        super.onStart()
        if (selectedFlightReservation != null) {
            loadPageContent()
        } else if (reservationId != null) {
            getFlightReservationById()
        } else {
            navigateToBackPage()
        }
    }

    /**
     * A progress dialog keyed "getFlightReservation" is shown before the request and dismissed
     * first in the callback, whatever the outcome.
     */
    private fun getFlightReservationById() {
        reservationId?.run {
            showProgressDialog("getFlightReservation")
            getFlightReservation(this) {
                dismissProgressDialog("getFlightReservation")
                when (it) {
                    is Failure -> {
                        onAnyRequestFailure(it.error)
                    }

                    is Success -> {
                        // The fetched reservation is stored as the shared selection before
                        // loading, because every section loader reads it from there.
                        selectedFlightReservation = it.data
                        loadPageContent()
                    }
                }
            }
        }
    }

    /**
     * Runs on every start; findOrAddChild keeps a child fragment that is already present, so a
     * repeated start adds no duplicates. Fare rules are requested again when their dialog is still
     * showing, for example after the fragment is recreated.
     */
    private fun loadPageContent() {
        loadManagementInfo()
        loadPaymentInfo()
        loadPassengerDetails()
        loadWebCheckingCodes()
        findOrAddChild<JourneyFragment>(R.id.journeyContainer) {
            selectedFlightReservation?.let { JourneyFragment(it) }
        }
        findOrAddChild<PriceBreakdownFragment>(R.id.priceBreakdownContainer) {
            selectedFlightReservation?.let { PriceBreakdownFragment(it) }
        }
        loadContactInfo()
        loadDelayedBaggage()
        loadInsuranceInfo()
        loadSupportPackage()
        loadCancellationWaiver()
        loadFlexibleTicket()
        if (isFareRulesDialogShowing) {
            getFareRules()
        }
    }

    override fun setTitle(actionBar: ActionBar?) {
        actionBar.setTitleToCities(selectedFlightReservation)
        actionBar.setSubtitleToDatesTimes(selectedFlightReservation)
    }

    /**
     * Nothing is bound when no reservation is selected.
     */
    private fun loadManagementInfo() {
        selectedFlightReservation ?: return

        view!!.findViewById<Button>(R.id.makeRequest).setOnClickListener {
            navigateToPage(
                CaseGeneratorFlightsPage(
                    selectedFlightReservation?.pnr,
                    selectedFlightReservation?.contact?.email,
                )
            )
        }

        view!!.findViewById<TextView>(R.id.reservationCode).text = selectedFlightReservation?.pnr
    }

    /**
     * Leaves this section untouched for paid reservations and for those without a due date;
     * otherwise exactly one of the expired message and the payment info block becomes visible.
     */
    private fun loadPaymentInfo() {
        selectedFlightReservation ?: return
        if (selectedFlightReservation?.paid == true ||
            selectedFlightReservation?.payment_due_at == null) return

        val paymentDeadlineExpired =
            selectedFlightReservation?.run { isPaymentDeadlineExpired } ?: false
        view!!.findViewById<TextView>(R.id.paymentDeadlineExpired)
            .setVisibleIf(paymentDeadlineExpired)
        view!!.findViewById<LinearLayout>(R.id.paymentInfo).setVisibleIf(!paymentDeadlineExpired)
        if (paymentDeadlineExpired) return

        view!!.findViewById<TextView>(R.id.notPaidText).setHtmlText(R.string.no_etickets_msg)
        view!!.findViewById<TextView>(R.id.paymentDeadline).text =
            selectedFlightReservation?.payment_due_at?.formatEDMYTZl()
        if (selectedFlightReservation?.isPaymentTypeRapida == true) {
            view!!.findViewById<TextView>(R.id.paymentInstructionsMsg)
                .text = getTotalPaymentCodeAndRapidaText()
        } else if (selectedFlightReservation?.isPaymentTypeBankDeposit == true) {
            view!!.findViewById<TextView>(R.id.paymentInstructionsMsg)
                .setHtmlText(getInstructionsTotalAndJustificationText())
            // The container is cleared first, so repeated loads do not stack account views.
            view!!.findViewById<LinearLayout>(R.id.bankAccountsContainer).removeAllViews()
            addBankAccountsViews(view!!.findViewById<LinearLayout>(R.id.bankAccountsContainer))
        }

        // && binds tighter than ||, so the row shows for Rapida, or for bank deposit only when
        // active bank accounts exist for the payment currency.
        val showPaymentInstructionsRow = selectedFlightReservation?.isPaymentTypeRapida == true ||
                selectedFlightReservation?.isPaymentTypeBankDeposit == true && hasBankAccounts

        view!!.findViewById<TextView>(R.id.howToPayHeader).setVisibleIf(showPaymentInstructionsRow)

        view!!.findViewById<TableRow>(R.id.paymentInstructionsRow)
            .setVisibleIf(showPaymentInstructionsRow)
    }

    private fun addBankAccountsViews(container: ViewGroup) =
        addBankAccountsViewsFor(selectedFlightReservation?.paymentTypeCurrency, container)

    private val hasBankAccounts
        get() = hasActiveBankAccountsFor(selectedFlightReservation?.paymentTypeCurrency)

    /**
     * Passenger fragments are added only while the container has none, so a restart reuses them.
     * Each fragment gets its position among earlier passengers of the same type; for example,
     * types ADT, CHD, ADT give 0, 0, 1, while the tag uses the overall index.
     */
    private fun loadPassengerDetails() {
        if (findChildFragmentById<PassengerInfoFragment>(R.id.passengerDetailsContainer) == null) {
            if (selectedFlightReservation?.passengers.isNullOrEmpty()) return
            val addedTypes = mutableListOf<String?>()
            selectedFlightReservation?.let { bookedFlight ->
                bookedFlight.passengers?.forEachIndexed { i, passenger ->
                    // position of this passenger among the earlier ones of the same type
                    val passengersOfTypeBefore = addedTypes.filter { it == passenger.type }.size
                    addChild<PassengerInfoFragment>(
                        R.id.passengerDetailsContainer,
                        getPassengerInfoTag(i)
                    ) { PassengerInfoFragment(passengersOfTypeBefore, passenger, bookedFlight) }
                    addedTypes += passenger.type
                }
            }
        }

        // all() gives true for an empty list and the expression is null when passengers is null;
        // the warning shows only for a paid, not ticketless reservation where some passenger lacks
        // issued e-tickets.
        val eTicketsIssued = selectedFlightReservation?.passengers?.all { it.areETicketsIssued() }

        view!!.findViewById<TextView>(R.id.eTicketsNotAppearingWarning).setVisibleIf(
            selectedFlightReservation?.paid == true &&
                    // not shown for ticketless flights
                    selectedFlightReservation?.is_ticketless == false &&
                    eTicketsIssued == false
        )
    }

    private fun getPassengerInfoTag(i: Int) = "passengerInfo_" + i

    private fun loadContactInfo() {
        // let runs even when contact is null, so every field is then set to null instead of
        // keeping earlier text.
        selectedFlightReservation?.contact.let {
            view!!.findViewById<View>(R.id.contactInfo).findViewById<TextView>(R.id.email).text =
                it?.email
            view!!.findViewById<View>(R.id.contactInfo)
                .findViewById<TextView>(R.id.name).text = it?.name
            view!!.findViewById<View>(R.id.contactInfo)
                .findViewById<TextView>(R.id.phone).text = it?.phone
            view!!.findViewById<View>(R.id.contactInfo)
                .findViewById<TextView>(R.id.address).text = it?.street
            view!!.findViewById<View>(R.id.contactInfo)
                .findViewById<TextView>(R.id.city).text = it?.city
            view!!.findViewById<View>(R.id.contactInfo)
                .findViewById<TextView>(R.id.zipCode).text = it?.zipCode
            view!!.findViewById<View>(R.id.contactInfo)
                .findViewById<TextView>(R.id.country).text = it?.country
            setContactInfoCountry(it)
        }
    }

    /**
     * Replaces the ISO2 code with the country name when the country manager finds it; otherwise
     * the raw value stays shown.
     */
    private fun setContactInfoCountry(contact: User?) {
        var selectedCountry = contact?.country
        if (mCountryManager != null) mCountryManager
            ?.getCountryByIso2(selectedCountry)
            ?.let { selectedCountry = it.name }
        view!!.findViewById<View>(R.id.contactInfo)
            .findViewById<TextView>(R.id.country).text = selectedCountry
    }

    /**
     * The dialog opens at once with its network content layout, and the fare rules request fills
     * it when it answers.
     */
    private fun showFareRulesDialog() {
        AlertDialogFragment
            .InfoBuilder(childFragmentManager)
            .setTitle(R.string.fare_rules)
            .setView(R.layout.dialog_content_from_network)
            .setTag("fareRulesDialog")
            .show()
        getFareRules()
    }

    private fun getFareRules() {
        GetFareRulesRequest(activity, selectedFlightReservation?.id).execute() {
            // The callback can arrive after state is saved or the activity is gone, and in that
            // case the result is dropped.
            if (isStateSavedOrNoActivity()) return@execute

            // A failed or empty response falls back to the default text, whose wording depends on
            // whether customer support is provided by the airline.
            setFareRulesDialogText(
                text = (if (it is Success && !it.data.isEmpty())
                    it.data.toString()
                else getDefaultFareRulesText()).fromHtml()
            )
        }
    }

    /**
     * The check-in label shows only when at least one of the two trip rows ended up visible.
     */
    private fun loadWebCheckingCodes() {
        setCheckinCodes(
            view!!.findViewById<TableRow>(R.id.outTripCheckin),
            selectedFlightReservation?.outTrip
        )
        setCheckinCodes(
            view!!.findViewById<TableRow>(R.id.retTripCheckin),
            selectedFlightReservation?.retTrip
        )
        view!!.findViewById<TextView>(R.id.checkinLabel).setVisibleIf(
            view!!.findViewById<TableRow>(R.id.outTripCheckin).isVisible() ||
                    view!!.findViewById<TableRow>(R.id.retTripCheckin).isVisible()
        )
    }

    /**
     * Hides the row when the trip is missing. Otherwise it shows the airport codes at once and
     * city names once the airport lookup answers, and the row stays visible only when the trip has
     * web check-in codes.
     */
    private fun setCheckinCodes(rootView: View?, trip: Trip?) {
        rootView.setVisibleIf(trip != null)

        trip ?: return

        val departureAirport = trip.departureAirport
        val arrivalAirport = trip.arrivalAirport
        rootView?.findViewById<TextView>(R.id.cities).setHintFmt(
            R.string.from_to_oneway,
            departureAirport ?: "",
            arrivalAirport ?: ""
        )
        // The lookup answers later, so it checks that the view still exists before writing; a
        // missing airport falls back to its code, then to empty text.
        CommonDataUtils.getAirportsByIata(activity, trip) { airports, _ ->
            if (airports == null || !isViewCreated()) return@getAirportsByIata

            val departureCity = airports[departureAirport]
            val arrivalCity = airports[arrivalAirport]
            rootView?.findViewById<TextView>(R.id.cities).setHintFmt(
                R.string.from_to_oneway, departureCity?.cityOrNameOrIata
                    ?: departureAirport ?: "", arrivalCity?.cityOrNameOrIata ?: arrivalAirport ?: ""
            )
        }

        val webCheckinCodes = trip.webCheckinCodes
        var isVisible = !webCheckinCodes.isNullOrEmpty()

        if (isVisible) {
            rootView?.findViewById<TextView>(R.id.codes)
                ?.text = webCheckinCodes?.joinToString(", ")
        }

        rootView.setVisibleIf(isVisible)
    }

    /**
     * The contract counts as issuing when it is paid, or when the booking is paid and the contract
     * issued, and issuing wins over unknown in the message. The section shows for a paid or issued
     * contract, and cancelling is offered only for an issued contract on an issued, not cancelled
     * reservation.
     */
    private fun loadInsuranceInfo() {
        val insuranceContract = selectedFlightReservation?.insurance_contract

        val insuranceContractHasBeenPaid = insuranceContract?.isPaid == true
        val bookingHasBeenPaidInsuranceContractHasBeenIssued =
            selectedFlightReservation?.let { it.isPaid && insuranceContract?.isIssued == true }
                ?: false

        val insuranceContractIsIssuing =
            insuranceContractHasBeenPaid || bookingHasBeenPaidInsuranceContractHasBeenIssued

        val insuranceContractIsUnknown = insuranceContract?.isUnknown == true

        val insuranceSectionShouldBeDisplayed =
            insuranceContract?.isPaid == true || insuranceContract?.isIssued == true

        val insuranceCanStillBeCancelled = insuranceContract?.isIssued == true &&
                selectedFlightReservation?.isIssued == true &&
                selectedFlightReservation?.isCancelled == false

        view!!.findViewById<TextView>(R.id.insuranceWarningMsg)
            .setVisibleIf(insuranceContractIsIssuing || insuranceContractIsUnknown)

        view!!.findViewById<TextView>(R.id.insuranceContractLabel)
            .setVisibleIf(insuranceSectionShouldBeDisplayed)
        view!!.findViewById<FrameLayout>(R.id.insuranceContractContainer)
            .setVisibleIf(insuranceSectionShouldBeDisplayed)

        val insuranceWarningMsg = view!!.findViewById<TextView>(R.id.insuranceWarningMsg)
        when {
            insuranceContractIsIssuing -> insuranceWarningMsg.setText(R.string.insurance_issuing)
            insuranceContractIsUnknown -> insuranceWarningMsg.setText(R.string.insurance_processing)
        }

        if (insuranceSectionShouldBeDisplayed) {
            findOrAddChild<InsuranceContractFragment>(R.id.insuranceContractContainer) {
                insuranceContract?.let { InsuranceContractFragment(it, insuranceCanStillBeCancelled) }
            }
        }
    }

    private fun loadSupportPackage() {
        loadSupportPackage(
            view!!.findViewById<TextView>(R.id.supportPackageLabel),
            selectedFlightReservation?.selected_support_package,
            selectedFlightReservation?.cancellationFeePerPassenger,
            selectedFlightReservation?.support_packages_terms_and_conditions_id,
        )
    }

    /**
     * The add-on sections share one pattern: hidden when the variant is missing or a null variant,
     * otherwise shown, with the child fragment added only once.
     */
    private fun loadDelayedBaggage() {
        val delayedBaggageVariant = selectedFlightReservation?.delayedBaggageVariant
        val isVisible = delayedBaggageVariant != null && !delayedBaggageVariant.isNullVariant
        view!!.findViewById<FrameLayout>(R.id.delayedBaggageContainer).setVisibleIf(isVisible)
        if (isVisible && delayedBaggageVariant != null) {
            findOrAddChild<DelayedBaggageSelectedFragment>(R.id.delayedBaggageContainer) {
                DelayedBaggageSelectedFragment(delayedBaggageVariant)
            }
        }
    }

    private fun loadCancellationWaiver() {
        val cancellationWaiver = selectedFlightReservation?.cancellation_waiver

        val isVisible = cancellationWaiver != null && !cancellationWaiver.isNullVariant
        view!!.findViewById<FrameLayout>(R.id.cancellationWaiverContainer).setVisibleIf(isVisible)
        if (isVisible && cancellationWaiver != null) {
            findOrAddChild<CancellationWaiverSelectedFragment>(R.id.cancellationWaiverContainer) {
                CancellationWaiverSelectedFragment(cancellationWaiver)
            }
        }
    }

    private fun loadFlexibleTicket() {
        val flexibleTicketVariant = selectedFlightReservation?.flexibleTicketVariant
        val isVisible = flexibleTicketVariant != null && !flexibleTicketVariant.isNullVariant
        view!!.findViewById<FrameLayout>(R.id.flexibleTicketContainer).setVisibleIf(isVisible)
        if (isVisible && flexibleTicketVariant != null) {
            findOrAddChild<FlexibleTicketSelectedFragment>(R.id.flexibleTicketContainer) {
                FlexibleTicketSelectedFragment(flexibleTicketVariant)
            }
        }
    }

    override fun createUpPage(): PDFragment? = FlightReservationResultsPage()
}
