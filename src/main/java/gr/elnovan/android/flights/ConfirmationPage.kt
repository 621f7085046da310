/*
 * Shows the outcome of a flight booking: a confirmed or not-confirmed header, the reservation and
 * airline codes, the payment deadline and instructions, the passengers, the insurance and the
 * chosen add-ons. Reservation and journey come from the inherited reservation and selectedJourney
 * when they are already set. Otherwise onStart fetches the reservation by the id kept in args,
 * then its journey, and renders once both have arrived. setMessages runs every section writer in
 * turn against the inflated view. The mini results and passenger fragments are added only while
 * their container is empty, so repeated renders do not stack them.
 */
package gr.elnovan.android.flights

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment
import androidx.core.widget.TextViewCompat

import gr.elnovan.android.common.DelayedBaggageSelectedFragment
import gr.elnovan.android.common.FlexibleTicketSelectedFragment
import gr.elnovan.android.common.PDFragment
import gr.elnovan.android.common.loadSupportPackage
import gr.elnovan.android.config.Configuration
import gr.elnovan.android.config.OnConfigurationUpdatedListener
import gr.elnovan.android.extensions.context.dpToPx
import gr.elnovan.android.extensions.context.getTextColorSecondary
import gr.elnovan.android.extensions.fragment.findChildFragmentById
import gr.elnovan.android.extensions.fragment.getColor
import gr.elnovan.android.extensions.fragment.getDrawable
import gr.elnovan.android.extensions.fragment.getStringBoldArgs
import gr.elnovan.android.extensions.fragment.supportActionBar
import gr.elnovan.android.extensions.fragment.isViewCreated
import gr.elnovan.android.extensions.fragment.setKeepScreenOn
import gr.elnovan.android.extensions.text.fromHtml
import gr.elnovan.android.extensions.text.li
import gr.elnovan.android.extensions.text.link
import gr.elnovan.android.extensions.text.plus
import gr.elnovan.android.extensions.text.relativeSize
import gr.elnovan.android.extensions.view.enableLinks
import gr.elnovan.android.extensions.view.setBackgroundCompat
import gr.elnovan.android.extensions.view.setCompoundDrawablesCompat
import gr.elnovan.android.extensions.view.setHtmlText
import gr.elnovan.android.extensions.view.setSubtitleToDatesTimes
import gr.elnovan.android.extensions.view.setTextAppearanceCompat
import gr.elnovan.android.extensions.view.setVisibleIf
import gr.elnovan.android.hotels.MiniResultsFragment
import gr.elnovan.android.money.Money
import gr.elnovan.android.netrequests.Failure
import gr.elnovan.android.netrequests.Success
import gr.elnovan.android.widget.ExpandableView

import java.util.ArrayList
import java.util.Locale

private const val RESERVATION_ID = "reservationId"

class ConfirmationPage constructor(reservationId: String? = null) : FlightsFragment() {
    /**
     * Journey cached in onCreate or after the journey request; the title, passenger fragments and
     * the fallback sale info read it.
     */
    private var mJourney: Journey? = null
    /**
     * Total taken from the reservation's sale info, recomputed after a fetch; used in the bank
     * deposit and Rapida texts.
     */
    private var mTotalCost: Money? = null
    /**
     * Warning icon drawn beside the header when the reservation is unconfirmed.
     */
    private var mWarningBaggage: Drawable? = null

    /**
     * With a null reservationId no key is written, so the later args.getString("reservationId")
     * yields null.
     */
    init {
        layoutId = R.layout.flights_confirmation
        gaPageUrl = "/dreamflight/p3/ConfirmPurchase"
        reservationId?.let { args.putString("reservationId", it) }
    }

    /**
     * Either field may stay null here when nothing is loaded yet; onStart then fetches both.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mJourney = selectedJourney
        mTotalCost = reservation?.SaleInfo?.totalCost
        mWarningBaggage = getDrawable(R.drawable.warning_baggage)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.rateUsButton).setOnClickListener(RateUsListener())
        requireView().findViewById<Button>(R.id.homeButton).setOnClickListener(GoToHomePageListener())
    }

    /**
     * The container check keeps a second render, from onStart or a configuration update, from
     * adding another mini results fragment.
     */
    private fun addMiniResults() {
        if (findChildFragmentById<Fragment>(R.id.miniResultsContainer) == null) {
            createAndAddMiniResults(mJourney, reservation)
        }
    }

    /**
     * The callback can fire after the view is gone, so rendering is skipped unless the view still
     * exists; the action bar title is set only on this fetch path.
     */
    override fun onStart() {
        super.onStart()
        setKeepScreenOn(true)
        if (reservation == null || mJourney == null) {
            getReservationAndJourney {
                if (isViewCreated()) {
                    setTitle(supportActionBar)
                    setMessages()
                    addMiniResults()
                }
            }
        } else {
            setMessages()
            addMiniResults()
        }
    }

    /**
     * Each progress dialog is dismissed before its result is handled. On Failure the request error
     * handler runs and the callback is never invoked; on Success the journey request is chained.
     */
    private fun getReservationAndJourney(onReservationJourneyReceived: () -> Unit) {
        val reservationId = args.getString("reservationId")
        showProgressDialog("getReservation")
        getReservation(reservationId) { reservationAndErrors ->
            dismissProgressDialog("getReservation")
            when (reservationAndErrors) {
                is Failure -> onAnyRequestFailure(reservationAndErrors.error)
                is Success -> {
                    val reservation = reservationAndErrors.data
                    getJourneyOf(reservation, onReservationJourneyReceived)
                }
            }
        }
    }

    /**
     * Order matters: mJourney must be set before fillReservationSaleInfoManually, which reads its
     * total, and mTotalCost is read after that fill so it sees the new sale info. The registered
     * listener re-runs the same render callback on every configuration update.
     */
    private fun getJourneyOf(reservation: Reservation, onReservationJourneyReceived: () -> Unit) {
        showProgressDialog("getJourney")
        // The reservation is stored before the journey request so that reservation returns it
        // while the journey loads.
        this.reservation = reservation
        getJourney(reservation) { journeyAndErrors ->
            dismissProgressDialog("getJourney")
            when (journeyAndErrors) {
                is Failure -> onAnyRequestFailure(journeyAndErrors.error)
                is Success -> {
                    val journey = journeyAndErrors.data
                    selectedJourney = journey
                    mJourney = journey
                    if (reservation.SaleInfo == null) {
                        fillReservationSaleInfoManually()
                    }
                    mTotalCost = reservation.SaleInfo?.totalCost
                    onReservationJourneyReceived()
                    // Re-render the page whenever the configuration is updated
                    addOnConfigurationUpdateListener(object : OnConfigurationUpdatedListener {
                        override fun onConfigurationUpdated(newConf: Configuration, oldConf: Configuration?) {
                            onReservationJourneyReceived()
                        }
                    })
                }
            }
        }
    }

    /**
     * Fallback sale info marked "CreditCard" with the journey total in cents, or Money.Cents("0")
     * when there is no journey or total; it changes nothing while reservation is null.
     */
    internal fun fillReservationSaleInfoManually() {
        reservation?.SaleInfo = SaleInfo("CreditCard", mJourney?.totalCost?.inCents() ?: Money.Cents("0"))
    }

    /**
     * Cities go in the title and dates and times in the subtitle, both from the cached journey.
     */
    override fun setTitle(actionBar: ActionBar?) {
        actionBar.setTitleToCities(mJourney)
        actionBar.setSubtitleToDatesTimes(mJourney)
    }

    /**
     * Every writer calls requireView(), which throws when the fragment has no view, so this runs
     * only while the view exists; each writer sets its section's visibility itself.
     */
    private fun setMessages() {
        setConfirmationTitle()
        setConfirmationMessage()
        setReservationCode()
        setAirlineConfirmation()
        setETicketsMessage()
        setPaymentDeadlineMessage()
        setPaymentInstructionsMessage()
        loadPassengerInformation()
        loadInsuranceQuotation()
        loadSupportPackage()
        loadDelayedBaggage()
        loadCancellationWaiver()
        loadFlexibleTicket()
    }

    /**
     * Each branch sets text, appearance, colour, background and icon, so a re-render after a
     * status change replaces the other branch's look. If context is null the unconfirmed colour
     * falls back to 0.
     */
    private fun setConfirmationTitle() {
        if (reservation?.isUnconfirmed == true) {
            requireView().findViewById<TextView>(R.id.confirmationTitle).setHtmlText(R.string.not_confirmed_title)
            requireView().findViewById<TextView>(R.id.confirmationTitle).setTextAppearanceCompat(android.R.style.TextAppearance_Small)
            requireView().findViewById<TextView>(R.id.confirmationTitle).setTextColor(context?.getTextColorSecondary() ?: 0)
            requireView().findViewById<TextView>(R.id.confirmationTitle).setBackgroundColor(getColor(R.color.list_alt_bg))
            requireView().findViewById<TextView>(R.id.confirmationTitle).setCompoundDrawablesCompat(mWarningBaggage, null, null, null)
            val padding = context.dpToPx(8f)
            requireView().findViewById<TextView>(R.id.confirmationTitle).setPadding(padding, padding, padding, padding)
            requireView().findViewById<TextView>(R.id.confirmationTitle).compoundDrawablePadding = padding
        } else {
            requireView().findViewById<TextView>(R.id.confirmationTitle).setHtmlText(R.string.thank_you_for_your_reservation)
            TextViewCompat.setTextAppearance(requireView().findViewById<TextView>(R.id.confirmationTitle), android.R.style.TextAppearance_Medium)
            requireView().findViewById<TextView>(R.id.confirmationTitle).setTextColor(getColor(R.color.price_green))
            requireView().findViewById<TextView>(R.id.confirmationTitle).setBackgroundCompat(null)
            requireView().findViewById<TextView>(R.id.confirmationTitle).setCompoundDrawablesCompat(null, null, null, null)
        }
    }

    /**
     * A null reservation makes the == true test false, so the congratulations text is used; the
     * email is lowercased with the default locale before it is passed to getStringBoldArgs.
     */
    private fun setConfirmationMessage() {
        val messageStringResource = if (reservation?.isUnconfirmed == true) {
            R.string.not_confirmed_confirmation_email
        } else {
            R.string.congratulations_confirmation_email
        }
        val confirmationMessage = getStringBoldArgs(messageStringResource, reservation?.ContactInfo?.Email?.lowercase(Locale.getDefault()))
        requireView().findViewById<TextView>(R.id.confirmationMessage).text = confirmationMessage
    }

    /**
     * The end index comes from sb.append(...), which appends while the argument is evaluated.
     * Example: a 10-character label plus " ABC123" gives a span from 10 to 17, so the space and
     * the code are enlarged 1.2 times. With no RecordLocator the text is left as it is.
     */
    private fun setReservationCode() {
        reservation?.RecordLocator?.let { recordLocator ->
            val reservationCode = getString(R.string.your_reservation_code)
            val sb = SpannableStringBuilder(reservationCode)
            sb.relativeSize(1.2f, reservationCode.length, sb.append(" ").append(recordLocator).length)
            requireView().findViewById<TextView>(R.id.reservationCode).text = sb
        }
    }

    /**
     * Shown only when the reservation is known to be confirmed (a null reservation fails the ==
     * false test) and SupplierReference is non-empty; otherwise the flag stays false and the view
     * is hidden.
     */
    private fun setAirlineConfirmation() {
        var airlineConfIsSet = false
        if (reservation?.isUnconfirmed == false && reservation?.SupplierReference.isNullOrEmpty().not()) {
            val airlineConfirmation = getString(R.string.airline_confirmation)
            val sb = SpannableStringBuilder(airlineConfirmation)
            sb.relativeSize(1.2f, airlineConfirmation.length, sb.append(" ").append(reservation?.SupplierReference).length)
            requireView().findViewById<TextView>(R.id.airlineConfirmation).text = sb
            airlineConfIsSet = true
        }
        requireView().findViewById<TextView>(R.id.airlineConfirmation).setVisibleIf(airlineConfIsSet)
    }

    /**
     * The card, PayPal or Sofort flags choose the text and icon, while visibility follows
     * reservation.hasTickets. Resource id 0 clears the compound drawables; the no-tickets branch
     * adds the warning icon with 8dp padding.
     */
    private fun setETicketsMessage() {
        val isCcPurchase = reservation?.isCcSelected == true
        val isPaypalPurchase = reservation?.isPaypalSelected == true
        val hasTickets = isCcPurchase || isPaypalPurchase || reservation?.isSofortSelected == true

        if (hasTickets) {
            requireView().findViewById<TextView>(R.id.eTicketsMsg).setHtmlText(R.string.etickets_msg)
            requireView().findViewById<TextView>(R.id.eTicketsMsg).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        } else {
            requireView().findViewById<TextView>(R.id.eTicketsMsg).setHtmlText(R.string.no_etickets_msg)
            requireView().findViewById<TextView>(R.id.eTicketsMsg).setCompoundDrawablesWithIntrinsicBounds(R.drawable.warning_baggage, 0, 0, 0)
            val eTicketsPadding = activity.dpToPx(8f)
            requireView().findViewById<TextView>(R.id.eTicketsMsg).compoundDrawablePadding = eTicketsPadding
        }

        requireView().findViewById<TextView>(R.id.eTicketsMsg).setVisibleIf(reservation?.hasTickets == true)
    }

    /**
     * For Rapida the amount is converted to RUB, the locator becomes the Rapida payment account
     * and the text uses only the last ticket date. Otherwise the bank deposit text gets the
     * amount, that date, the record locator and the first passenger's surname uppercased with the
     * US locale. The text is built even when the view ends up hidden.
     */
    private fun setPaymentDeadlineMessage() {
        val paymentDeadlineMsg: String
        var totalAmount = mTotalCost
        if (reservation?.isRapidaSelected == true) {
            totalAmount = inCurrency(totalAmount, "RUB")
        }
        val recordLocator = if (reservation?.isRapidaSelected == true) reservation?.RapidaPaymentAccount else reservation?.RecordLocator
        val firstPassengerSurname = reservation?.PassengerInfos?.get(0)?.Surname
        if (reservation?.isRapidaSelected == true) {
            paymentDeadlineMsg = getString(R.string.payment_deadline_rapida, reservation?.getLastTicketDateZone(activity))
        } else {
            paymentDeadlineMsg = getString(R.string.payment_deadline_bank_deposit,
                    totalAmount?.format(), reservation?.getLastTicketDateZone(activity), recordLocator, firstPassengerSurname?.uppercase(Locale.US))
        }
        requireView().findViewById<TextView>(R.id.paymentDeadlineMsg).text = paymentDeadlineMsg.fromHtml()
        val isPaymentDeadlineMsgVisible = reservation?.isBankDepositSelected == true || reservation?.isRapidaSelected == true
        requireView().findViewById<TextView>(R.id.paymentDeadlineMsg).setVisibleIf(isPaymentDeadlineMsgVisible)
    }

    /**
     * Rapida is tested first, so it wins when both payment flags are set. The bank accounts
     * container is emptied before it is refilled so that re-renders do not duplicate the rows.
     */
    private fun setPaymentInstructionsMessage() {
        if (reservation?.isRapidaSelected == true) {
            setPaymentInstructionsRapidaMessage()
        } else if (reservation?.isBankDepositSelected == true) {
            requireView().findViewById<TextView>(R.id.paymentInstructionsMsg).setHtmlText(R.string.payment_instructions_bank_deposit)
            requireView().findViewById<LinearLayout>(R.id.bankAccountsContainer).removeAllViews()
            addBankAccountsViews(requireView().findViewById<LinearLayout>(R.id.bankAccountsContainer))
        }
        requireView().findViewById<ExpandableView>(R.id.paymentInstructions).setVisibleIf(
                reservation?.isBankDepositSelected == true || reservation?.isRapidaSelected == true)

        // For Rapida the instructions are pinned open: no clicking, no arrow, and animation is
        // switched off before expanding.
        if (reservation?.isRapidaSelected == true) {
            requireView().findViewById<ExpandableView>(R.id.paymentInstructions).isClickable = false
            requireView().findViewById<ExpandableView>(R.id.paymentInstructions).setDrawArrow(false)
            requireView().findViewById<ExpandableView>(R.id.paymentInstructions).isAnimationEnabled = false
            requireView().findViewById<ExpandableView>(R.id.paymentInstructions).setExpanded(true)
        }
    }

    /**
     * Composes two list items whose store and QIWI names link to map or wallet URLs from
     * configuration, then the amount to pay, the payment method fee at 0.9 size and the payment
     * code. Each link is matched by its label text inside the item.
     */
    private fun setPaymentInstructionsRapidaMessage() {
        val euroset = getString(R.string.euroset)
        val svyaznoy = getString(R.string.svyaznoy)
        val terminal = "QIWI ${getString(R.string.terminal)}"
        val wallet = "QIWI ${getString(R.string.wallet)}"
        val amountToBePaid = getString(R.string.totaltopay_amount, mTotalCost?.format()).fromHtml()
        val paymentMethodFeeLabel = getString(R.string.payment_method_includes, getPaymentMethodFee()?.format()).relativeSize(0.9f)
        val codeLabel = getString(R.string.payment_code_code, reservation?.RapidaPaymentAccount).fromHtml()

        val paymentInstructions = li { getString(R.string.payment_description_rapida_1, euroset, svyaznoy, terminal) }
                .link(euroset, configuration?.eurosetOfficesMapUrl)
                .link(svyaznoy, configuration?.svyaznoyOfficesMapUrl)
                .link(terminal, configuration?.qiwiTerminalsMapUrl)
                .plus(li { getString(R.string.payment_description_rapida_2, wallet) }
                        .link(wallet, configuration?.qiwiWalletUrl))
                .plus("\n")
                .plus(amountToBePaid)
                .plus("\n")
                .plus(paymentMethodFeeLabel)
                .plus("\n\n")
                .plus(codeLabel)

        requireView().findViewById<TextView>(R.id.paymentInstructionsMsg).text = paymentInstructions
        requireView().findViewById<TextView>(R.id.paymentInstructionsMsg).enableLinks()
    }

    /**
     * Null when the reservation or its sale info is missing, which the fee label then formats
     * through a null-safe call.
     */
    private fun getPaymentMethodFee() = reservation?.SaleInfo?.paymentMethodFee

    /**
     * Accounts are listed for chargeCurrency, that is the sale info currency or the parent's
     * default.
     */
    private fun addBankAccountsViews(container: ViewGroup) {
        addBankAccountsViewsFor(chargeCurrency, container)
    }

    /**
     * Fragments are added only while the container holds no child, one per sorted passenger,
     * tagged passengerInfo_0, passengerInfo_1 and so on. When no journey is cached the function
     * returns early, so the extra baggage notice below is left as it is.
     */
    private fun loadPassengerInformation() {
        val passengerInfos = reservation?.PassengerInfos
        if (passengerInfos != null) {
            val sortedPassengers = passengerInfos.sorted()
            if (findChildFragmentById<Fragment>(R.id.passengerInfoContainer) == null) {
                val size = sortedPassengers.size
                val journey = mJourney ?: return
                val passengerTypes = ArrayList<String?>(size)
                for (i in 0 until size) {
                    val passenger = sortedPassengers[i]
                    // Index of this passenger among the previous ones of the same type
                    val passengerIndex = passengerTypes.count { passenger.PassengerType == it }
                    addChild(R.id.passengerInfoContainer, getPassengerInfoTag(i)) {
                        PassengerInfoFragment(passengerIndex, passenger, journey)
                    }
                    passengerTypes.add(passenger.PassengerType)
                }
            }
        }
        requireView().findViewById<TextView>(R.id.extraBaggageNotRefundable).setVisibleIf(reservation?.hasExtraBaggageAdded == true)
    }

    private fun getPassengerInfoTag(i: Int) = "passengerInfo_$i"

    /**
     * Each status needs a quotation and a confirmed reservation; a null reservation counts as
     * unconfirmed and shows the unconfirmed text. A confirmed reservation without a quotation
     * hides every insurance view.
     */
    private fun loadInsuranceQuotation() {
        val travelInsurance = reservation?.TravelInsurance
        val selectedQuotation = travelInsurance?.SelectedQuotation
        val hasQuotation = travelInsurance != null && selectedQuotation != null
        val isConfirmed = reservation?.isUnconfirmed == false
        val isSuccess = hasQuotation && isConfirmed && travelInsurance?.hasStatusSuccess() == true
        val isFailure = hasQuotation && isConfirmed && travelInsurance?.hasStatusFailure() == true
        val isUnknown = hasQuotation && isConfirmed && travelInsurance?.hasStatusUnknown() == true
        requireView().findViewById<TextView>(R.id.insuranceContractNumber).setVisibleIf(isSuccess)
        requireView().findViewById<TextView>(R.id.insuranceLabel).setVisibleIf(isSuccess)
        requireView().findViewById<FrameLayout>(R.id.insuranceContractContainer).setVisibleIf(isSuccess)
        requireView().findViewById<TextView>(R.id.insuranceErrorMsg).setVisibleIf(!isConfirmed || isFailure || isUnknown)
        if (!isConfirmed) {
            loadInsuranceQuotationUnconfirmed()
        } else if (isSuccess) {
            // isSuccess implies hasQuotation, so travelInsurance is non-null at this point.
            loadInsuranceContractSuccess(travelInsurance!!)
        } else if (isFailure) {
            loadInsuranceQuotationFailure()
        } else if (isUnknown) {
            loadInsuranceQuotationUnknown()
        }
    }

    private fun loadInsuranceQuotationUnconfirmed() {
        requireView().findViewById<TextView>(R.id.insuranceErrorMsg).setHtmlText(R.string.insurance_embedded_unconfirmed_text)
    }

    /**
     * Writes the contract number, then hands the container a contract fragment built from the
     * reservation's insurance; the lambda yields null when the reservation has none.
     */
    private fun loadInsuranceContractSuccess(travelInsurance: TravelInsurance) {
        setInsuranceContractNumber(travelInsurance)
        findOrAddChild(R.id.insuranceContractContainer) {
            reservation?.TravelInsurance?.let { InsuranceContractFragment(it) }
        }
    }

    /**
     * Plain text here, unlike the HTML used for the unconfirmed message.
     */
    private fun loadInsuranceQuotationFailure() {
        requireView().findViewById<TextView>(R.id.insuranceErrorMsg).setText(R.string.insurance_embedded_fail_text)
    }

    private fun loadInsuranceQuotationUnknown() {
        requireView().findViewById<TextView>(R.id.insuranceErrorMsg).setText(R.string.flights_insurance_payment_unknown)
    }

    /**
     * Same span layout as the reservation code: label, space and a contract number enlarged 1.2
     * times.
     */
    private fun setInsuranceContractNumber(travelInsurance: TravelInsurance) {
        val contractNumber = getString(R.string.your_insurance_code)
        val sb = SpannableStringBuilder(contractNumber)
        sb.relativeSize(1.2f, contractNumber.length, sb.append(" ").append(travelInsurance.ContractNumber).length)
        requireView().findViewById<TextView>(R.id.insuranceContractNumber).text = sb
    }

    /**
     * Hands the label, the selected package, its per-passenger cancellation fee and the terms id
     * to the shared support package loader, and wires the fare rules button.
     */
    private fun loadSupportPackage() {
        val supportPackage = reservation?.SelectedSupportPackage
        val price = supportPackage?.getCancellationFeePerPassenger()
        loadSupportPackage(
                requireView().findViewById<TextView>(R.id.supportPackageLabel),
                supportPackage,
                price,
                reservation?.SupportPackagesTermsAndConditionsId)
        requireView().findViewById<Button>(R.id.fareRules).setOnClickListener { showFareRulesDialog() }
    }

    /**
     * Hidden when nothing is selected or the selection is the null variant; the second null test
     * lets the compiler smart-cast the variant.
     */
    private fun loadDelayedBaggage() {
        val delayedBaggageSelected = reservation?.AddOns?.selectedDelayedBaggageVariant
        val shouldBeShown = (delayedBaggageSelected != null && !delayedBaggageSelected.isNullVariant)
        requireView().findViewById<FrameLayout>(R.id.delayedBaggageContainer).setVisibleIf(shouldBeShown)
        if (shouldBeShown && delayedBaggageSelected != null) {
            findOrAddChild(R.id.delayedBaggageContainer) { DelayedBaggageSelectedFragment(delayedBaggageSelected) }
        }
    }

    /**
     * Needs both a waiver object and the selected flag; either one alone keeps the container
     * hidden.
     */
    private fun loadCancellationWaiver() {
        val cancellationWaiverSelected = reservation?.CancellationWaiver
        val shouldBeShown = cancellationWaiverSelected != null && reservation?.IsCancellationWaiverSelected == true
        requireView().findViewById<FrameLayout>(R.id.cancellationWaiverContainer).setVisibleIf(shouldBeShown)
        if (shouldBeShown && cancellationWaiverSelected != null) {
            findOrAddChild(R.id.cancellationWaiverContainer) { CancellationWaiverSelectedFragment(cancellationWaiverSelected) }
        }
    }

    /**
     * Same rule as delayed baggage: a present, non-null variant is shown in its container.
     */
    private fun loadFlexibleTicket() {
        val flexibleTicketSelected = reservation?.AddOns?.selectedFlexibleTicketVariant
        val shouldBeShown = (flexibleTicketSelected != null && !flexibleTicketSelected.isNullVariant)
        requireView().findViewById<FrameLayout>(R.id.flexibleTicketContainer).setVisibleIf(shouldBeShown)
        if (shouldBeShown && flexibleTicketSelected != null) {
            findOrAddChild(R.id.flexibleTicketContainer) { FlexibleTicketSelectedFragment(flexibleTicketSelected) }
        }
    }

    /**
     * Forwards the new currency to the mini results child if one has been added.
     */
    override fun onCurrencySelected(currencyCode: String) {
        super.onCurrencySelected(currencyCode)
        (findChildFragmentById(R.id.miniResultsContainer) as MiniResultsFragment?)?.onCurrencySelected(currencyCode)
    }

    /**
     * Falls back to the parent's currency while no sale info exists.
     */
    override val chargeCurrency: String
        get() = reservation?.SaleInfo?.Currency ?: super.chargeCurrency

    override fun isTopLevelPage() = true
}
