/*
 * Runs the payment step of a flight booking. It builds child views for passengers, insurance
 * quotations, support packages and the cancellation waiver from the Reservation, shows the views
 * for the one checked payment type, and recomputes the cost breakdown and total after every
 * selection change. The pay button calls pay(), which may stop to show a prompt for a missing
 * support package or insurance choice; that dialog's click handler records the answer and calls
 * pay() again. The payment result either stores the reservation, tracks it and moves to
 * confirmation, or goes to polling, 3-D Secure authentication or a reservation refetch.
 * Authentication state lives in the fragment's args bundle, so it survives recreation, and it is
 * replayed into pay() once the page resumes.
 */
package gr.elnovan.android.flights

import android.animation.AnimatorInflater
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.core.text.buildSpannedString
import gr.elnovan.android.adwords.AWTracker
import gr.elnovan.android.common.Quotation
import gr.elnovan.android.commondata.GetSupportPackagesTermsRequest
import androidx.fragment.app.Fragment
import gr.elnovan.android.dialogs.AlertDialogFragment
import gr.elnovan.android.extensions.collections.isNullOrEmpty
import gr.elnovan.android.extensions.exception.isNetworkTimeoutError
import gr.elnovan.android.extensions.fragment.findChildFragmentById
import gr.elnovan.android.extensions.fragment.findChildFragmentByTag
import gr.elnovan.android.extensions.fragment.getQuantityString
import gr.elnovan.android.extensions.fragment.isViewCreated
import gr.elnovan.android.extensions.fragment.post
import gr.elnovan.android.extensions.text.bold
import gr.elnovan.android.extensions.text.fromHtml
import gr.elnovan.android.extensions.text.link
import gr.elnovan.android.extensions.text.onClick
import gr.elnovan.android.extensions.text.plus
import gr.elnovan.android.extensions.view.setHtmlText
import gr.elnovan.android.extensions.view.setPluralText
import gr.elnovan.android.extensions.view.setPrice
import gr.elnovan.android.extensions.view.setTextFmt
import gr.elnovan.android.extensions.view.setVisibleIf
import gr.elnovan.android.extensions.view.isVisible
import gr.elnovan.android.extensions.view.enableLinks
import gr.elnovan.android.extensions.view.inflate
import gr.elnovan.android.extensions.view.setSubtitleToDatesTimes
import gr.elnovan.android.forms.CreditCardForm
import gr.elnovan.android.forms.FlightsCreditCardForm
import gr.elnovan.android.forms.appendOptionCost
import gr.elnovan.android.forms.setBankNameEnabled
import gr.elnovan.android.ga.GATracker
import gr.elnovan.android.ga.trackError
import gr.elnovan.android.ga.trackSubmit
import gr.elnovan.android.insurance.InsuranceQuotationsFragment
import gr.elnovan.android.money.Money
import gr.elnovan.android.money.isNegative
import gr.elnovan.android.money.isNotZero
import gr.elnovan.android.money.plus
import gr.elnovan.android.money.whenNotZero
import gr.elnovan.android.netrequests.Failure
import gr.elnovan.android.netrequests.Success
import gr.elnovan.android.threeds.ThreeDSFragment
import gr.elnovan.android.widget.ExpandableView
import java.util.Locale

/**
 * Same text as the event name passed to trackSubmit and trackError in the authentication
 * callbacks.
 */
private const val THREED_SECURE_AUTH = "3DSecure Auth"

/**
 * Same text as the args key that holds the authentication response. received3DSAuthResult treats
 * the key as present even when on3DSAuthFailure stores null under it.
 */
private const val PA_RES_3DS = "paRes"

/**
 * Same text as the args key that goTo3DSecurePage fills and handle3DSAuthResult passes back to pay
 * as md.
 */
private const val MD_3DS = "md3ds"

/**
 * Same text as the args key for the transaction id. Its presence is what makes onAttach register
 * this page as the authentication listener.
 */
private const val TRANSACTION_ID_3DS = "transactionId3ds"

/**
 * Same text as the tag that onClick(dialog, which) matches to handle the insurance prompt answer.
 */
private const val INSURANCE_QUOTATION_NOT_SELECTED_DIALOG =
    "insuranceQuotationNotSelectedDialog"

/**
 * Same text as the args key that saveSupportPackageState writes in onStop and
 * restoreSupportPackageState consumes.
 */
private const val SUPPORT_PACKAGE_SELECTED = "supportPackageSelected"

/**
 * Same text as the tag of the support package prompt, matched in onClick(dialog, which) and
 * isDialogShowing.
 */
private const val SUPPORT_PACKAGE_NOT_SELECTED_DIALOG = "supportPackageNotSelectedDialog"

/**
 * Same text as the args key for the expanded support package row index; -1 is used when it is
 * absent.
 */
private const val SUPPORT_PACKAGE_EXPANDED = "supportPackageExpanded"

/**
 * Same text as the tag given in showSupportPackageTermsDialog.
 */
private const val SUPPORT_PACKAGES_TERMS_DIALOG_TAG = "supportPackagesTermsDialogTag"
/**
 * The three token constants hold the same text. It is both the return-URL query parameter read in
 * getPaymentTokenFromReturnUrl and the args key written in on3DSAuthSuccess.
 */
const val PAYPAL_PAYMENT_TOKEN = "cko-payment-token"

const val SOFORT_PAYMENT_TOKEN = "cko-payment-token"

const val CHECKOUT_PAYMENT_TOKEN = "cko-payment-token"

/**
 * Same text as the fallback query parameter in getTransactionIdFromReturnUrl, used only when the
 * next constant's parameter is missing.
 */
const val YANDEX_MONEY_MERCHANT_ORDER_ID = "merchant_order_id"

/**
 * Same text as the query parameter getTransactionIdFromReturnUrl tries first.
 */
const val YANDEX_MONEY_ETRAVEL_TRANSACTION_ID = "eTravelTransactionId"

/**
 * Besides the pay button, the page listens to card-type changes from the credit card form,
 * authentication results from ThreeDSFragment, quotation picks from the insurance child, and
 * add-on variant picks from the cancellation waiver child; each of these ends in a cost refresh or
 * a pay retry.
 */
class PayPage : FlightsFragment(),
    View.OnClickListener,
    CreditCardForm.OnCCTypeSelectedListener,
    ThreeDSFragment.On3DSAuthListener,
    InsuranceQuotationsFragment.InsuranceQuotationSelectedListener,
    AddOnVariantSelectedListener {

    /**
     * Runs during construction, so both values are in place before any lifecycle callback reads
     * them.
     */
    init {
        layoutId = R.layout.flights_pay
        gaPageUrl = "/dreamflight/p3/PurchaseTickets"
    }

    /**
     * Taken from the inherited reservation in onCreate and replaced in onAnyRequestFailure after
     * an ancillaries refetch. Cost getters, visibility checks and pay all read this field, so a
     * replacement needs setCostViews and reloadPassengerInformation afterwards, as that method
     * does.
     */
    var mReservation: Reservation? = null

    /**
     * Null until onViewCreated. Card-dependent values such as obFee and cardClearanceFee fall back
     * to zero through ?. while it is absent.
     */
    var mCreditCardForm: FlightsCreditCardForm? = null

    /**
     * Stays null when the reservation has no quotations, because loadInsuranceQuotations returns
     * before creating the child.
     */
    var mInsuranceQuotations: InsuranceQuotationsFragment? = null
    /**
     * Set only when the reservation carries a CancellationWaiver; onStart and onStop attach and
     * detach this page as its listener.
     */
    var mCancellationWaiverOptions: CancellationWaiverOptionsFragment? = null

    private var journey: Journey? = null
    /**
     * Keeps the previously shown total so setCostViews can run the throb animation only when the
     * amount actually changes.
     */
    private var mTotalCost: Money? = null

    /**
     * A transaction id already in args means an authentication was started before this instance
     * existed. Registering here lets a rebuilt page still receive the result; both callbacks clear
     * the listener again.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (args.containsKey("transactionId3ds")) {
            setOn3DSAuthListener(this)
        }
    }

    /**
     * Takes both snapshots once per fragment instance, so later changes to the inherited values
     * are not seen unless mReservation is reassigned.
     */
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        journey = selectedJourney
        mReservation = reservation
    }

    /**
     * The section loaders run first because onViewStateRestored, which comes afterwards, reads the
     * inflated support package rows and the radio group.
     */
    override fun onViewCreated(view: View, state: Bundle?) {
        super.onViewCreated(view, state)
        loadPassengerInformation()
        loadInsuranceQuotations()
        loadSupportPackages()
        loadCancellationWaiver()

        // The whole group is hidden when only card payment exists. It still holds its checked id,
        // so isCcSelected keeps working through the default check made in onViewStateRestored.
        requireView().findViewById<RadioGroup>(R.id.paymentType).run {
            setVisibleIf(
                mReservation?.run { isBankDepositAvailable || isRapidaAvailable || isPaypalAvailable || isSofortAvailable } ?: false
            )
        }
        requireView().findViewById<RadioButton>(R.id.paymentTypeCC).run {
            setVisibleIf(mReservation?.isCcAvailable == true)
        }
        requireView().findViewById<RadioButton>(R.id.paymentTypeBankDeposit).run {
            setVisibleIf(mReservation?.isBankDepositAvailable == true)
        }
        requireView().findViewById<RadioButton>(R.id.paymentTypeRapida).run {
            setVisibleIf(mReservation?.isRapidaAvailable == true)
        }
        requireView().findViewById<RadioButton>(R.id.paymentTypePaypal).run {
            setVisibleIf(mReservation?.isPaypalAvailable == true)
        }
        requireView().findViewById<RadioButton>(R.id.paymentTypeSofort).run {
            setVisibleIf(mReservation?.isSofortAvailable == true)
        }

        // findOrAddChild reuses a form that survived recreation, so the lambda, and the
        // AvailablePaymentOptions it receives, only apply when the child is first added.
        mCreditCardForm = findOrAddChild(R.id.creditCardForm) {
            FlightsCreditCardForm(mReservation?.AvailablePaymentOptions).apply {
                setBankNameEnabled(true)
            }
        }
        loadDisclaimerMessages()

        requireView().findViewById<Button>(R.id.flightsPayButton).setOnClickListener(this)
        // Editing passengers is done on the previous page, so the button just navigates back.
        requireView().findViewById<ImageButton>(R.id.editPassengers).setOnClickListener { navigateToBackPage() }
    }

    /**
     * Payment-type selection, listener wiring and support package restore all happen here because
     * the view hierarchy has its saved state back at this point.
     */
    override fun onViewStateRestored(state: Bundle?) {
        super.onViewStateRestored(state)

        // Card payment is the default only on first creation; afterwards the RadioGroup's own
        // restored state decides.
        if (isFirstTimeCreated) {
            requireView().findViewById<RadioGroup>(R.id.paymentType)?.check(R.id.paymentTypeCC)
        }

        // Attached after the default check above, so that programmatic check does not send a
        // tracking event. Each user change rebuilds the description views, then the costs, and
        // tracks the new option's PaymentType.
        requireView().findViewById<RadioGroup>(R.id.paymentType)?.setOnCheckedChangeListener { group, checkedId ->
            setPaymentTypeViews()
            setCostViews()
            GATracker.trackFlightsCheckout("Select Payment Option", paymentOption?.PaymentType)
        }
        // Registered again on every restore because the form instance may have been recreated
        // along with this page.
        mCreditCardForm?.setOnCCTypeSelectedListener(this)

        // Reads the indexes that onStop saved into args; see restoreSupportPackageState for the
        // default of -1.
        restoreSupportPackageState(args)
        // Runs before the cost refresh so that descriptions and section visibility match the
        // checked payment type.
        setPaymentTypeViews()
        try {
            setCostViews()
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * Only one action runs, in this order: a finished authentication first, then an interrupted
     * payment, then an interrupted poll. The two names match the tags given to showProgressDialog
     * in pay and pollReservationUntilSuccess.
     */
    override fun onAfterResumeViewStateFullyRestored() {
        super.onAfterResumeViewStateFullyRestored()
        if (received3DSAuthResult()) {
            handle3DSAuthResult()
        } else if (isRequestPending("pay")) {
            pay()
        } else if (isRequestPending("pollUntilSuccess")) {
            pollReservationUntilSuccess()
        }
    }

    /**
     * Paired with onStop so waiver variant picks only refresh costs while the page is started.
     */
    override fun onStart() {
        super.onStart()
        mCancellationWaiverOptions?.addListener(this)
    }

    /**
     * Support package selection and expansion are written into args here, so they outlive the view
     * and are restored in onViewStateRestored.
     */
    override fun onStop() {
        super.onStop()
        saveSupportPackageState(args)
        mCancellationWaiverOptions?.removeListener(this)
    }

    /**
     * A different card type changes obFee and cardClearanceFee, so the whole breakdown is
     * recomputed before tracking the chosen card type.
     */
    override fun onCCTypeSelected(cardType: Spinner?, pos: Int) {
        setCostViews()
        (cardType?.selectedItem as? PaymentOption)?.let { paymentOption ->
            GATracker.trackFlightsCheckout("Select Credit Card", paymentOption.getCardType(activity))
        }
    }

    /**
     * A label is rewritten only when its surcharge is non-zero; otherwise it keeps its current
     * text. The cash surcharge is first converted to RUB with inCurrency, so its label always
     * shows a RUB amount whatever the charge currency is.
     */
    private fun setPaymentTypeRadioButtons() {
        inCurrency(mReservation?.rapidaCost, "RUB").whenNotZero {
            requireView().findViewById<RadioButton>(R.id.paymentTypeRapida).text =
                    buildSpannedString {
                        append(getString(R.string.by_cash))
                        appendOptionCost(it, context)
                    }
        }
        mReservation?.paypalCost.whenNotZero {
            requireView().findViewById<RadioButton>(R.id.paymentTypePaypal).text =
                    buildSpannedString {
                        append(getString(R.string.by_paypal))
                        appendOptionCost(it, context)
                    }
        }
        mReservation?.sofortCost.whenNotZero {
            requireView().findViewById<RadioButton>(R.id.paymentTypeSofort).text =
                    buildSpannedString {
                        append(getString(R.string.by_sofort))
                        appendOptionCost(it, context)
                    }
        }
    }

    /**
     * Each component is read once into a local, because each getter queries the radio group or
     * child fragments. getTotalCost recomputes the same eleven components itself rather than using
     * these locals.
     */
    private fun setCostViews() {
        setPaymentTypeRadioButtons()

        // A missing journey makes the fee zero, which hides its row below.
        val serviceFee = journey?.serviceFee ?: Money()
        val obFee = obFee
        val cardClearanceFee = cardClearanceFee
        val insuranceCost = insuranceCost
        val paymentTypeCost = paymentTypeCost
        val extraBaggageCost = getExtraBaggageCost()
        val supportPackageCost = getSupportPackageCost()
        val delayedBaggageCost = getSelectedDelayedBaggageCost()
        val cancellationWaiverCost = cancellationWaiverCost
        val flexibleTicketCost = flexibleTicketCost
        // The previous total must be captured before it is overwritten, so the comparison at the
        // end can decide whether to animate.
        val oldTotalCost = mTotalCost
        mTotalCost = getTotalCost()

        // Counts the passengers on the reservation, or zero when there are none. The same count
        // drives the tickets plural and the insurance label.
        val numPassengers = mReservation?.PassengerInfos?.size ?: 0
        requireView().findViewById<TextView>(R.id.ticketsLabel).setPluralText(R.plurals.tickets_cost, numPassengers)
        requireView().findViewById<TextView>(R.id.ticketsCost).setPrice(journey?.ticketsCost)
        requireView().findViewById<TextView>(R.id.serviceFee).setPrice(serviceFee)
        requireView().findViewById<TextView>(R.id.extraBaggageCost).setPrice(extraBaggageCost)
        requireView().findViewById<TextView>(R.id.obFeeCost).setPrice(obFee)
        requireView().findViewById<TextView>(R.id.ccCost).setPrice(cardClearanceFee)
        requireView().findViewById<TextView>(R.id.insuranceCost).setPrice(insuranceCost)
        requireView().findViewById<TextView>(R.id.paymentTypeCost).setPrice(paymentTypeCost)
        requireView().findViewById<TextView>(R.id.supportPackageCost).setPrice(supportPackageCost)
        requireView().findViewById<TextView>(R.id.delayedBaggageCost).setPrice(delayedBaggageCost)
        requireView().findViewById<TextView>(R.id.cancellationWaiverCost).setPrice(cancellationWaiverCost)
        requireView().findViewById<TextView>(R.id.flexibleTicketCost).setPrice(flexibleTicketCost)
        requireView().findViewById<TextView>(R.id.totalCost).setPrice(mTotalCost)

        // A negative airline fee means a credit, so the label changes. For example, an obFee of -5
        // shows credit_card_fee_cancelled, while +5 shows airline_fee.
        requireView().findViewById<TextView>(R.id.obFeeMsg).setText(
                if (obFee.isNegative) R.string.credit_card_fee_cancelled else R.string.airline_fee)
        // A negative service fee is presented as a discount instead of a fee.
        requireView().findViewById<TextView>(R.id.serviceFeeLabel).setText(
                if (serviceFee.isNegative) R.string.discount else R.string.service_fee)

        // With 1 passenger the label is the insurance name alone. With 3 it uses
        // name_insurance_times_pax with 3, and an empty name when no quotation is selected.
        val insuranceQuotation = getSelectedInsuranceQuotation()
        requireView().findViewById<TextView>(R.id.insuranceCostLabel).text =
                getString(
                        if (numPassengers == 1) R.string.name_insurance
                        else R.string.name_insurance_times_pax,
                        insuranceQuotation?.getName(context).orEmpty(),
                        numPassengers
                )

        // Platinum is checked before premium. No selection, or any other kind of package, falls
        // back to the basic label.
        val supportPackage = getSelectedSupportPackage()
        requireView().findViewById<TextView>(R.id.supportPackageLabel).setText(
                when {
                    supportPackage?.isPlatinum == true -> R.string.support_package_platinum
                    supportPackage?.isPremium == true -> R.string.support_package_premium
                    else -> R.string.support_package_basic
                }
        )

        // Rows show for any non-zero amount, so negative fees and discounts stay visible.
        requireView().findViewById<View>(R.id.serviceFeeRow).resizeOrSetVisibleIf(serviceFee.isNotZero)
        requireView().findViewById<View>(R.id.extraBaggageRow).resizeOrSetVisibleIf(extraBaggageCost.isNotZero)
        requireView().findViewById<View>(R.id.obFeeRow).resizeOrSetVisibleIf(obFee.isNotZero)
        requireView().findViewById<View>(R.id.ccCostRow).resizeOrSetVisibleIf(cardClearanceFee.isNotZero)
        requireView().findViewById<View>(R.id.insuranceCostRow).resizeOrSetVisibleIf(insuranceCost.isNotZero)
        requireView().findViewById<View>(R.id.paymentTypeCostRow).resizeOrSetVisibleIf(paymentTypeCost.isNotZero)
        requireView().findViewById<View>(R.id.supportPackageCostRow).resizeOrSetVisibleIf(supportPackageCost.isNotZero)
        requireView().findViewById<View>(R.id.delayedBaggageRow).resizeOrSetVisibleIf(delayedBaggageCost.isNotZero)
        requireView().findViewById<View>(R.id.cancellationWaiverRow).resizeOrSetVisibleIf(cancellationWaiverCost.isNotZero)
        requireView().findViewById<View>(R.id.flexibleTicketRow).resizeOrSetVisibleIf(flexibleTicketCost.isNotZero)

        // Tickets row and separator should be visible only if at least one of the fees are visible
        val anyFeesShowing = serviceFee.isNotZero ||
            extraBaggageCost.isNotZero ||
            obFee.isNotZero ||
            cardClearanceFee.isNotZero ||
            insuranceCost.isNotZero ||
            paymentTypeCost.isNotZero ||
            supportPackageCost.isNotZero ||
            delayedBaggageCost.isNotZero ||
            cancellationWaiverCost.isNotZero ||
            flexibleTicketCost.isNotZero
        // For example, with only ticket costs every fee is zero, so the tickets row and separator
        // hide and only the total remains.
        requireView().findViewById<View>(R.id.ticketsRow).resizeOrSetVisibleIf(anyFeesShowing)
        requireView().findViewById<View>(R.id.ticketsSeparator).fadeOrSetVisibleIf(anyFeesShowing)

        // The first computation also animates, because oldTotalCost is still null then.
        // Recomputing to an equal total does not throb.
        if (oldTotalCost == null || oldTotalCost != mTotalCost) {
            animateTotalCost()
        }
    }

    private fun animateTotalCost() {
        // Don't do animations if not in foreground
        if (!isInteractingWithUser()) return
        // A fresh animator is inflated for each call and targets the total view directly; a null
        // result is skipped by ?.apply.
        val animator = AnimatorInflater.loadAnimator(activity, R.animator.throb_once)
        animator?.apply {
            setTarget(requireView().findViewById<TextView>(R.id.totalCost))
            start()
        }
    }

    /**
     * Fragments are built only when the container has none. After recreation the surviving
     * children are kept, and reloadPassengerInformation must clear them first to force a rebuild.
     */
    private fun loadPassengerInformation() {
        val fragment = findChildFragmentById<Fragment>(R.id.passengerInfoContainer)
        if (fragment == null) {
            // Holds the types of passengers already placed. For sorted types A, A, B, the
            // ptypePosition values are 0, 1 and 0: each passenger's rank among the earlier
            // passengers of the same type.
            val placedPassengerTypes = mutableListOf<String>()
            mReservation?.PassengerInfos?.sorted()?.forEachIndexed { index, passenger ->
                val ptypePosition = placedPassengerTypes.count { it == passenger.PassengerType }
                // With no journey no fragment is added, but the type list below still grows, so
                // the positions of later passengers stay consistent.
                journey?.let {
                    addChild(R.id.passengerInfoContainer, getPassengerInfoTag(index)) {
                        createPassengerInfoFragment(
                                journey = it,
                                pos = index,
                                ptypePos = ptypePosition,
                                passengerInfo = passenger,
                                manualVisaPassengerInfoListener = this@PayPage,
                                passengerTypes = placedPassengerTypes)
                    }
                }
                // Appended after the provider call, so at the time of each call the list holds
                // only the earlier passengers' types.
                placedPassengerTypes.add(passenger.PassengerType)
            }
        }
        // The failure note is only ever turned on here; nothing in this page hides it again.
        if (mReservation?.anyExtraBaggageFailed == true) {
            requireView().findViewById<TextView>(R.id.extraBaggageFailedMessage).apply {
                text = "* " + getString(R.string.extra_baggage_failed)
                setVisibleIf(true)
            }
        }
    }

    /**
     * The index is the passenger's position after sorting. removePassengerInformation rebuilds the
     * same tags for indices 0 up to the passenger count.
     */
    private fun getPassengerInfoTag(index: Int) = "passengerInfo_$index"

    /**
     * Construction is delegated to PassengerInfoProvider; this page passes itself as the visa info
     * listener.
     */
    private fun createPassengerInfoFragment(
            journey: Journey, pos: Int, ptypePos: Int, passengerInfo: Passenger,
            manualVisaPassengerInfoListener: PayPage, passengerTypes: MutableList<String>
    ) = PassengerInfoProvider(journey, pos, ptypePos, passengerInfo, manualVisaPassengerInfoListener, passengerTypes).invoke()

    private fun insuranceQuotationsFor(travelInsurance: TravelInsurance?) = InsuranceQuotationsProvider(travelInsurance).invoke()

    private fun cancellationWaiverOptionsFor(cancellationWaiver: CancellationWaiver) =
            CancellationWaiverOptionsProvider(cancellationWaiver).invoke()

    /**
     * Looks each child up by tag rather than by container id, because the container holds one
     * fragment per passenger.
     */
    private fun removePassengerInformation() {
        mReservation?.PassengerInfos?.indices?.forEach { index ->
            val tag = getPassengerInfoTag(index)
            findChildFragmentByTag<Fragment>(tag)?.let { fragment ->
                removeChild(fragment)
            }
        }
    }

    /**
     * executePendingTransactions makes the removals take effect now. Without it,
     * findChildFragmentById in loadPassengerInformation would still find an old child and skip the
     * rebuild.
     */
    private fun reloadPassengerInformation() {
        removePassengerInformation()
        childFragmentManager.executePendingTransactions()
        loadPassengerInformation()
    }

    /**
     * The section is hidden and nothing else is set up when there are no quotations, which leaves
     * mInsuranceQuotations null.
     */
    private fun loadInsuranceQuotations() {
        val anyAvailableQuotations = hasAvailableQuotationsToShow()
        requireView().findViewById<LinearLayout>(R.id.insuranceSection).resizeOrSetVisibleIf(anyAvailableQuotations)
        if (!anyAvailableQuotations) return
        val travelInsurance = mReservation?.TravelInsurance
        requireView().findViewById<TextView>(R.id.insuranceMainMsg).text = travelInsurance?.getMainMsg(context)
        // The secondary message is set as the view's hint, not its text.
        requireView().findViewById<TextView>(R.id.insuranceSecondaryMsg).hint = travelInsurance?.getSecondaryMsg(context)
        // findOrAddChild reuses a surviving child, so the provider only runs on first creation;
        // the listener is added on every load.
        mInsuranceQuotations = findOrAddChild(R.id.insuranceQuotationsContainer) {
            insuranceQuotationsFor(travelInsurance)
        }
        mInsuranceQuotations?.addListener(this)
    }

    /**
     * Also used by setPaymentTypeViews, which shows the insurance section only if this is true and
     * card payment is checked.
     */
    private fun hasAvailableQuotationsToShow(): Boolean =
        !mReservation?.TravelInsurance?.AvailableQuotations.isNullOrEmpty()

    /**
     * Every support package view is hidden when there is nothing to choose, including the case of
     * a single free package, which pay then picks silently.
     */
    private fun loadSupportPackages() {
        val anyAvailablePackages = hasAvailablePackagesToShow()
        requireView().findViewById<TextView>(R.id.supportPackagesLabel).setVisibleIf(anyAvailablePackages)
        requireView().findViewById<TextView>(R.id.supportPackagesMainMsg).setVisibleIf(anyAvailablePackages)
        requireView().findViewById<TextView>(R.id.supportPackagesSecondaryMsg).setVisibleIf(anyAvailablePackages)
        requireView().findViewById<TextView>(R.id.supportPackagesTerms).setVisibleIf(anyAvailablePackages)
        requireView().findViewById<LinearLayout>(R.id.supportPackagesContainer).setVisibleIf(anyAvailablePackages)
        if (!anyAvailablePackages) return
        // Rows are inflated in list order, so a row's child index equals its index in
        // AvailableSupportPackages. getSelectedSupportPackage, selectPremiumSupportPackage and
        // selectBasicSupportPackage all rely on this.
        mReservation?.AvailableSupportPackages?.forEach { sp ->
            requireView().findViewById<LinearLayout>(R.id.supportPackagesContainer).apply {
                inflate(R.layout.support_package_item, setup = SupportPackageSetup(sp, this@PayPage))
            }
        }
        // Hide terms
        requireView().findViewById<TextView>(R.id.supportPackagesTerms).resizeOrSetVisibleIf(false)
        // Get Terms and Conditions
        getSupportPackagesTerms()
    }

    /**
     * Called from outside this class, with the message already built. The tag text equals
     * SUPPORT_PACKAGES_TERMS_DIALOG_TAG.
     */
    internal fun showSupportPackageTermsDialog(msg: CharSequence) {
        AlertDialogFragment.InfoBuilder(childFragmentManager).setTitle(R.string.terms_and_conditions).setMessage(msg).setTag("supportPackagesTermsDialogTag").show()
    }

    /**
     * The id may be null when the reservation lacks it; the response is handled by
     * SupportPackagesTermsHandler, which is given this page.
     */
    private fun getSupportPackagesTerms() {
        val supportPackagesTermsAndConditionsId = mReservation?.SupportPackagesTermsAndConditionsId
        GetSupportPackagesTermsRequest(activity, supportPackagesTermsAndConditionsId)
            .execute(SupportPackagesTermsHandler(this))
    }

    /**
     * Nothing changes unless onStop saved at least one index. A missing index reads as -1, which
     * matches no row, so every row is unchecked or collapsed. For example, selected 1 and expanded
     * 2 check row 1, expand row 2 and collapse the others.
     */
    private fun restoreSupportPackageState(state: Bundle?) {
        state?.let {
            if (!it.containsKey("supportPackageSelected") && !it.containsKey("supportPackageExpanded")) return
            val selectedPos = it.getInt("supportPackageSelected", -1)
            val expandedPos = it.getInt("supportPackageExpanded", -1)

            // Every child of the container must be an ExpandableView, because the cast is not
            // checked.
            repeat(requireView().findViewById<LinearLayout>(R.id.supportPackagesContainer).childCount) { pos ->
                val sp = requireView().findViewById<LinearLayout>(R.id.supportPackagesContainer).getChildAt(pos) as ExpandableView
                sp.findViewById<RadioButton>(R.id.selectButton).isChecked = pos == selectedPos
                if (pos == expandedPos) {
                    sp.expandWithoutAnimation()
                } else {
                    sp.collapseWithoutAnimation()
                }
            }

            // Removing the keys means a later restore without a fresh save leaves the rows as the
            // user set them.
            it.remove("supportPackageSelected")
            it.remove("supportPackageExpanded")
        }
    }

    /**
     * An index is written only when a row matches. With several expanded rows the last one wins,
     * and with none selected the key is simply not written.
     */
    private fun saveSupportPackageState(state: Bundle) {
        repeat(requireView().findViewById<LinearLayout>(R.id.supportPackagesContainer).childCount) { pos ->
            val sp = requireView().findViewById<LinearLayout>(R.id.supportPackagesContainer).getChildAt(pos) as ExpandableView
            if (sp.findViewById<RadioButton>(R.id.selectButton).isChecked) {
                state.putInt("supportPackageSelected", pos)
            }
            if (sp.isExpanded()) {
                state.putInt("supportPackageExpanded", pos)
            }
        }
    }

    /**
     * For example, one free package gives false, one paid package gives true, and two packages
     * give true even if one is free.
     */
    private fun hasAvailablePackagesToShow(): Boolean {
        val supportPackages = mReservation?.AvailableSupportPackages
        return supportPackages != null && supportPackages.isNotEmpty() &&
                (supportPackages.size != 1 || !supportPackages[0].isFree)
    }

    /**
     * The case that hasAvailablePackagesToShow hides. pay and fillReservationSaleInfoManually then
     * send that single package as the choice.
     */
    private fun hasOneAndFreeAvailableSupportPackage(): Boolean {
        val supportPackages = mReservation?.AvailableSupportPackages
        return supportPackages != null && supportPackages.size == 1 &&
                supportPackages[0].isFree
    }

    /**
     * Fills one inflated row from its package. Internal so that SupportPackageSetup, which this
     * page passes to inflate, can call it.
     */
    internal fun setupSupportPackageView(supportPackageView: ExpandableView, supportPackage: SupportPackage) {
        supportPackageView.run {
            findViewById<TextView>(R.id.type).text = supportPackage.type
            findViewById<TextView>(R.id.cost).setTextFmt(R.string.cost_per_passenger, supportPackage.getCostPerPassenger().format())
            val cancellationFee = supportPackage.getCancellationFeePerPassenger()
            // The cancellation fee row shows whenever a fee object exists; a zero fee is shown as
            // the free string instead of an amount.
            findViewById<LinearLayout>(R.id.cancellationFeeRow).setVisibleIf(cancellationFee != null)
            findViewById<TextView>(R.id.cancellationFee).text =
                    if (cancellationFee.isNotZero) cancellationFee?.format() else getString(R.string.free)
            findViewById<LinearLayout>(R.id.supportPriorityRow).setVisibleIf(supportPackage.hasSupportPriority)
            findViewById<TextView>(R.id.supportPriority).text =
                    getString(when {
                        supportPackage.isSupportPriorityTopPriority -> R.string.top_priority
                        supportPackage.isSupportPriorityDedicatedAgents -> R.string.dedicated_agents
                        else -> R.string.standard
                    })
            findViewById<LinearLayout>(R.id.refundPeriodRow).setVisibleIf(supportPackage.hasRefundPeriod)
            // A specific refund period shows a day count. For example, refundDays 14 uses the
            // count_days plural for 14 with 14 as its argument; otherwise the standard string is
            // shown.
            findViewById<TextView>(R.id.refundPeriod).text =
                    if (supportPackage.isRefundPeriodSpecific) {
                        val days = supportPackage.refundDays
                        getQuantityString(R.plurals.count_days, days, days)
                    } else {
                        getString(R.string.standard)
                    }

            // Expand premium by default on first creation
            if (isFirstTimeCreated && supportPackage.isPremium) {
                expandWithoutAnimation()
            }

            findViewById<TextView>(R.id.customersChooseThis).apply {
                setTextFmt(R.string.percent_customers_choose_this, "56")
                setVisibleIf(supportPackage.isPremium)
            }
        }
    }

    /**
     * The support priority tooltip joins the tooltips of every package that has a priority,
     * separated by spaces, so each row shows the same combined text. The cancellation and refund
     * rows always get a click listener but show a dialog only when their message exists.
     */
    internal fun setupSupportPackageTooltips(supportPackageView: View, supportPackage: SupportPackage, supportPackages: List<SupportPackage>?) {
        val flightsActivity = flightsActivity
        val cancellationFeeMsg = supportPackage.getCancellationFeeTooltip(flightsActivity)
        val supportPriorityMsg = supportPackages?.filter { it.hasSupportPriority }?.map {
            it.getSupportPriorityLevelTooltip(flightsActivity)
        }?.joinToString(" ")
        val refundPeriodMsg = supportPackage.getRefundPeriodTooltip(flightsActivity)
        supportPackageView.findViewById<LinearLayout>(R.id.cancellationFeeRow).setOnClickListener {
            cancellationFeeMsg?.let { msg ->
                showInfoDialog(R.string.change_cancellation_fee, msg)
            }
        }
        if (supportPriorityMsg != null) {
            supportPackageView.findViewById<LinearLayout>(R.id.supportPriorityRow).setOnClickListener {
                showInfoDialog(R.string.support_priority, supportPriorityMsg)
            }
        }
        supportPackageView.findViewById<LinearLayout>(R.id.refundPeriodRow).setOnClickListener {
            refundPeriodMsg?.let { msg ->
                showInfoDialog(R.string.refund_period, msg)
            }
        }
    }

    /**
     * The whole row and its radio button lead to the same selection handler, so a tap anywhere on
     * the row selects it.
     */
    internal fun setupSupportPackageSelection(selectableSupportPackageView: ExpandableView) {
        selectableSupportPackageView.run {
            setOnClickListener { setSupportPackageSelected(this) }
            findViewById<RadioButton>(R.id.selectButton).setOnClickListener { setSupportPackageSelected(this) }
        }
    }

    /**
     * A null position is ignored, and so is one at or beyond the row count; the position is used
     * directly as the child index.
     */
    private fun setSupportPackageSelected(position: Int?) {
        position?.let { position ->
            if (position < requireView().findViewById<LinearLayout>(R.id.supportPackagesContainer).childCount) {
                setSupportPackageSelected(requireView().findViewById<LinearLayout>(R.id.supportPackagesContainer).getChildAt(position) as ExpandableView)
            }
        }
    }

    /**
     * Toggles expansion. A first selection expands the row; tapping a selected, expanded row
     * collapses it; tapping a selected, collapsed row expands it again. Costs are refreshed after
     * every change.
     */
    private fun setSupportPackageSelected(supportPackageView: ExpandableView) {
        deselectAndCollapseOtherSupportPackages(supportPackageView)
        val wasSelected = supportPackageView.findViewById<RadioButton>(R.id.selectButton).isChecked
        supportPackageView.findViewById<RadioButton>(R.id.selectButton).isChecked = true
        // Toggle expanded state if was previously selected
        supportPackageView.setExpanded(!wasSelected || !supportPackageView.isExpanded())
        // Update views
        setCostViews()
    }

    /**
     * Keeps at most one row checked and one row expanded, which
     * getSelectedSupportPackagePosition's indexOfFirst depends on.
     */
    private fun deselectAndCollapseOtherSupportPackages(supportPackageView: ExpandableView) {
        // Deselect all the other support packages
        val container = requireView().findViewById<LinearLayout>(R.id.supportPackagesContainer)
        (0 until container.childCount)
            .map { container.getChildAt(it) as ExpandableView }
            .filter { it != supportPackageView }
            .forEach {
                it.findViewById<RadioButton>(R.id.selectButton).isChecked = false
                // Collapse all other
                it.setExpanded(false)
            }
    }

    /**
     * A package already stored on the reservation wins over the on-screen choice. Otherwise the
     * checked row index is mapped through the list, and -1 gives null.
     */
    private fun getSelectedSupportPackage(): SupportPackage? {
        return mReservation?.SelectedSupportPackage
            ?: getSelectedSupportPackagePosition().run { if (this == -1) null else mReservation?.AvailableSupportPackages?.get(this) }
    }

    /**
     * Returns -1 when there is no view, so cost getters that reach this method do not fail on a
     * missing view.
     */
    private fun getSelectedSupportPackagePosition(): Int = if (isViewCreated()) {
        val container = requireView().findViewById<LinearLayout>(R.id.supportPackagesContainer)
        (0 until container.childCount).indexOfFirst { pos ->
            container.getChildAt(pos)?.findViewById<RadioButton>(R.id.selectButton)?.isChecked == true
        }
    } else -1

    internal fun getSupportPackageCost(): Money {
        return getSelectedSupportPackage()?.getTotalCost() ?: Money()
    }

    /**
     * The EUR variant feeds tracking only; with no package it is a zero amount converted with
     * inEUR.
     */
    internal fun getSupportPackageCostInEur(): Money {
        return getSelectedSupportPackage()?.getTotalCost("EUR") ?: Money().inEUR()
    }

    /**
     * Delayed baggage is chosen outside this page; only the reservation's AddOns selection is
     * priced here.
     */
    private fun getSelectedDelayedBaggageCost(): Money {
        return getSelectedDelayedBaggageVariant()?.cost ?: Money()
    }

    private fun getDelayedBaggageCostInEur(): Money {
        return getSelectedDelayedBaggageVariant()?.costInEur ?: Money().inEUR()
    }

    private fun getSelectedDelayedBaggageVariant(): AddOnVariant? {
        return mReservation?.AddOns?.selectedDelayedBaggageVariant
    }

    /**
     * Only selections that are reserved or booked count. Each one adds the price of every
     * available option with the same id. For example, two reserved bags matching options priced 20
     * and 30 give 50, while an option matching twice is added twice.
     */
    private fun getExtraBaggageCost(): Money {
        var money: Money? = Money()
        mReservation
                ?.selectedExtraBaggage
                ?.filter { it.isReserved || it.isBooked }
                ?.forEach { selectedOption ->
                    journey
                            ?.availableExtraBaggage
                            ?.filter { selectedOption.hasSameIdAs(it) }
                            ?.forEach { availableOption -> money = money + availableOption.price }
                }
        // money is nullable because the Money plus operator yields Money?, so the final fallback
        // keeps the return type non-null.
        return money ?: Money()
    }

    /**
     * Charged only when card payment is checked and a card type is chosen; all other states give
     * zero.
     */
    private val cardClearanceFee: Money
        get() = paymentOption
                .takeIf { isCcSelected && mCreditCardForm?.isCcTypeSelected == true }
                ?.CardClearanceFee ?: Money()

    /**
     * With card payment and a chosen type, this is the option's own cost. With card payment but no
     * type yet, it is the form's common fee. Any non-card type gives zero.
     */
    private val obFee: Money
        get() {
            val paymentOption = paymentOption
            return if (isCcSelected) {
                if (paymentOption != null && mCreditCardForm?.isCcTypeSelected == true) {
                    paymentOption.PaymentOptionCost ?: Money()
                } else {
                    mCreditCardForm?.getCommonOBFeeOrZero() ?: Money()
                }
            } else {
                Money()
            }
        }

    /**
     * Internal, so code outside this class can read the same insurance amount that this page
     * displays.
     */
    internal val insuranceCost: Money
        get() = getSelectedInsuranceQuotation()?.totalCost ?: Money()

    /**
     * Card payment falls through to null and then zero, because its fees are priced by obFee and
     * cardClearanceFee instead.
     */
    private val paymentTypeCost: Money
        get() {
            return when {
                isBankDepositSelected -> mReservation?.bankDepositCost
                isRapidaSelected -> mReservation?.rapidaCost
                isPaypalSelected -> mReservation?.paypalCost
                isSofortSelected -> mReservation?.sofortCost
                else -> null
            } ?: Money()
        }

    internal fun getInsuranceCostInEur(): Money {
        return getSelectedInsuranceQuotation()?.getTotalCost("EUR") ?: Money().inEUR()
    }

    /**
     * Adds the eleven components that setCostViews displays, each recomputed from the current
     * selections. The outer fallback gives zero when the nullable chain yields null.
     */
    private fun getTotalCost(): Money {
        return (journey?.ticketsCost + journey?.serviceFee + obFee + cardClearanceFee + getExtraBaggageCost() + paymentTypeCost + getSupportPackageCost() + getSelectedDelayedBaggageCost() + insuranceCost + cancellationWaiverCost + flexibleTicketCost)
                ?: Money()
    }

    /**
     * The same components in EUR, each converted or taken from an EUR getter. Its only caller is
     * the sale tracking in trackPaymentSuccess.
     */
    private fun getTotalCostInEur(): Money {
        return journey?.ticketsCost?.inEUR()
                .plus(journey?.serviceFee?.inEUR())
                .plus(obFee.inEUR())
                .plus(cardClearanceFee.inEUR())
                .plus(getExtraBaggageCost().inEUR())
                .plus(paymentTypeCost.inEUR())
                .plus(getSupportPackageCostInEur())
                .plus(getDelayedBaggageCostInEur())
                .plus(getInsuranceCostInEur())
                .plus(cancellationWaiverCostInEur)
                .plus(flexibleTicketCostInEur)
                ?: Money().inEUR()
    }

    /**
     * A quotation already stored on the reservation, which pay writes, takes precedence over the
     * child fragment's current pick.
     */
    private fun getSelectedInsuranceQuotation(): Quotation<*>? {
        return mReservation?.TravelInsurance?.SelectedQuotation ?: mInsuranceQuotations?.selected
    }

    /**
     * All description texts are rebuilt whatever is checked; visibility is then set for the
     * checked type only. Locale.US keeps the uppercase surname free of locale-specific case rules.
     */
    private fun setPaymentTypeViews() {
        val lastName = mReservation?.PassengerInfos?.get(0)?.Surname
        requireView().findViewById<TextView>(R.id.payDescription).setHtmlText(
                getString(R.string.payment_description_bank_deposit,
                        mReservation?.getLastTicketDateZone(activity),
                        activeBankNames.joinToString(", "),
                        mReservation?.RecordLocator,
                        lastName?.uppercase(Locale.US))
        )
        requireView().findViewById<TextView>(R.id.rapidaDescriptionDeadline).text =
                getString(R.string.payment_deadline_rapida, mReservation?.getLastTicketDateZone(activity))
        // The body is a bold intro, two blank lines, a two-item HTML list converted with fromHtml,
        // and then a bold closing line.
        val boldText = getText(R.string.payment_description_rapida_0).bold()
        val rapidaSteps =
            "<li>" +
                    getString(R.string.payment_description_rapida_1,
                            getString(R.string.euroset),
                            getString(R.string.svyaznoy),
                            "QIWI " + getString(R.string.terminal)) +
                    "</li>" +
                    "<li>" +
                    getString(R.string.payment_description_rapida_2,
                            "QIWI " + getString(R.string.wallet)) +
                    "</li>"
        val boldClosingText = getString(R.string.payment_description_rapida_3).bold()
        requireView().findViewById<TextView>(R.id.rapidaDescriptionBody).text =
                buildSpannedString {
                    append(boldText)
                    appendLine().appendLine().append(rapidaSteps.fromHtml())
                    append(boldClosingText)
                }
        // The insurance section needs both available quotations and card payment. pay prompts for
        // insurance only when this section is visible, so non-card payments are never asked.
        requireView().findViewById<FrameLayout>(R.id.creditCardForm).resizeOrSetVisibleIf(isCcSelected)
        requireView().findViewById<LinearLayout>(R.id.insuranceSection)
                .resizeOrSetVisibleIf(hasAvailableQuotationsToShow() && isCcSelected)
        requireView().findViewById<TextView>(R.id.payDescription).resizeOrSetVisibleIf(isBankDepositSelected)
        requireView().findViewById<LinearLayout>(R.id.rapidaDescription).resizeOrSetVisibleIf(isRapidaSelected)
        requireView().findViewById<LinearLayout>(R.id.paypalDescription).resizeOrSetVisibleIf(isPaypalSelected)
        requireView().findViewById<LinearLayout>(R.id.sofortDescription).resizeOrSetVisibleIf(isSofortSelected)
        // Both cash types reserve rather than buy, so the button label follows isCashSelected.
        requireView().findViewById<Button>(R.id.flightsPayButton).setText(if (isCashSelected) R.string.reserve else R.string.buy)
    }

    /**
     * A LinkedHashSet removes duplicate names and keeps first-seen order. For example, accounts
     * named A, B, A give "A, B" in the deposit description.
     */
    private val activeBankNames: Set<String>
        get() = linkedSetOf<String>().apply {
            getActiveBankAccountsFor(chargeCurrency)?.forEach { account ->
                account.bankName?.let { add(it) }
            }
        }

    /**
     * Each payment-type check reads the radio group at call time, with no cached value.
     * requireView throws when the view does not exist, so these checks need a live view.
     */
    private val isCcSelected: Boolean
        get() = requireView().findViewById<RadioGroup>(R.id.paymentType)?.checkedRadioButtonId == R.id.paymentTypeCC

    private val isBankDepositSelected: Boolean
        get() = requireView().findViewById<RadioGroup>(R.id.paymentType)?.checkedRadioButtonId == R.id.paymentTypeBankDeposit

    private val isRapidaSelected: Boolean
        get() = requireView().findViewById<RadioGroup>(R.id.paymentType)?.checkedRadioButtonId == R.id.paymentTypeRapida

    private val isPaypalSelected: Boolean
        get() = requireView().findViewById<RadioGroup>(R.id.paymentType)?.checkedRadioButtonId == R.id.paymentTypePaypal

    private val isSofortSelected: Boolean
        get() = requireView().findViewById<RadioGroup>(R.id.paymentType)?.checkedRadioButtonId == R.id.paymentTypeSofort

    /**
     * Decides the button label, the poll success condition and whether the sale is tracked as
     * e-commerce.
     */
    private val isCashSelected: Boolean
        get() = isBankDepositSelected || isRapidaSelected

    /**
     * Non-card types map to the reservation's fixed option. Card payment uses the form's
     * selection, which may be null until a card type is chosen.
     */
    private val paymentOption: PaymentOption?
        get() = when {
            isBankDepositSelected -> mReservation?.paymentOptionBankDeposit
            isRapidaSelected -> mReservation?.paymentOptionRapida
            isPaypalSelected -> mReservation?.paymentOptionPaypal
            isSofortSelected -> mReservation?.paymentOptionSofort
            else -> mCreditCardForm?.selectedPaymentOption
        }

    /**
     * Both title and subtitle come from the journey snapshot taken in onCreate.
     */
    override fun setTitle(actionBar: ActionBar?) {
        actionBar.setTitleToCities(journey)
        actionBar.setSubtitleToDatesTimes(journey)
    }

    /**
     * The form's options are refreshed first, because obFee and cardClearanceFee read its selected
     * option when setCostViews runs.
     */
    override fun onCurrencySelected(currency: String) {
        super.onCurrencySelected(currency)
        mCreditCardForm?.updatePaymentOptions()
        setCostViews()
    }

    /**
     * Only the pay button uses this listener; other clicks are ignored.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.flightsPayButton) {
            pay()
        }
    }

    /**
     * The parameters are filled only when pay is replayed after authentication. Only card payments
     * are validated; an invalid form stops here.
     */
    private fun pay(transactionId: String? = null, paRes: String? = null, md: String? = null, paymentToken: String? = null) {
        if (isCcSelected && mCreditCardForm?.validateInput() == false) {
            return
        }

        // A single free package is sent without any on-screen choice.
        val hasOneAndFreeAvailableSupportPackage = hasOneAndFreeAvailableSupportPackage()
        val selectedSupportPackage = if (hasOneAndFreeAvailableSupportPackage) mReservation?.AvailableSupportPackages?.get(0) else getSelectedSupportPackage()
        val selectedInsuranceQuotation = getSelectedInsuranceQuotation()
        // When packages are on show but none is chosen, the prompt is shown and pay stops; the
        // dialog's answer calls pay again. If the prompt cannot be shown, payment continues
        // without a package.
        if (hasAvailablePackagesToShow() && selectedSupportPackage == null &&
                showNoSupportPackageSelectedDialog()) {
            // With no quotation picked, the insurance child is set to none before returning.
            if (selectedInsuranceQuotation == null && mInsuranceQuotations != null) {
                mInsuranceQuotations?.selectNone()
            }
            return
        }
        // The insurance prompt applies only while the insurance section is visible; an explicit
        // none choice skips it.
        if (requireView().findViewById<LinearLayout>(R.id.insuranceSection).isVisible()) {
            if (selectedInsuranceQuotation == null && !isNoneInsuranceQuotationSelected) {
                if (showNoInsuranceQuotationSelectedDialog()) {
                    return
                }
            } else if (selectedInsuranceQuotation != null) {
                // Stores the pick on the reservation, after which getSelectedInsuranceQuotation
                // returns it ahead of the child's selection.
                mReservation?.TravelInsurance?.setSelectedQuotation(selectedInsuranceQuotation)
            }
        }

        // The waiver flag is copied only when the waiver child exists; otherwise the reservation's
        // value is left as it is.
        if (mCancellationWaiverOptions != null) {
            mReservation?.IsCancellationWaiverSelected = mCancellationWaiverOptions?.isCancellationWaiverSelected == true
        }

        // A card the form flags as a test card skips the request: sale info is filled locally and
        // the success path runs directly.
        if (mCreditCardForm?.isTestCard == true) {
            fillReservationSaleInfoManually(mReservation)
            mReservation?.let { reservation ->
                onPayReservationSuccess(reservation)
            }
        } else {
            // The progress tag "pay" is the name onAfterResumeViewStateFullyRestored checks to
            // replay an interrupted payment.
            showProgressDialog("pay")
            payReservation(mReservation, paymentOption, mCreditCardForm, selectedSupportPackage, transactionId, paRes, md, paymentToken) { result ->
                dismissProgressDialog("pay")
                when (result) {
                    is Failure -> onPayReservationFailure(result.error)
                    is Success -> onPayReservationSuccess(result.data)
                }
            }
        }
    }

    /**
     * Authentication parameters are removed first, so a failed attempt is not replayed on the next
     * resume. The branches are tried in order.
     */
    private fun onPayReservationFailure(error: Exception) {
        remove3DSAuthParameters()
        when {
            // A timeout or a payment conflict leaves the outcome unknown, so the reservation is
            // polled instead of being reported as failed.
            error.isNetworkTimeoutError() || error is FlightsRequest.PaymentConflict -> {
                pollReservationUntilSuccess()
            }
            error is FlightsRequest.ThreeDSecureRequired -> {
                goTo3DSecurePage(error)
            }
            error is FlightsRequest.PaymentUnconfirmed -> {
                getReservationAndGoToConfirmationPage()
            }
            mCreditCardForm?.is3DSTestCard == true -> {
                goTo3DSecurePage("transactionId",
                        "http://www.acs-test.example",
                        "paReq",
                        "http://www.termUrl.gr",
                        "md")
            }
            else -> {
                // The extra baggage failure is tracked before the shared failure handling.
                if (mReservation?.anyExtraBaggageFailed == true) {
                    "Ancillaries Purchase Request".trackError(error)
                }
                onAnyRequestFailure(error)
            }
        }
    }

    /**
     * After the base handling, an ancillaries failure refetches the reservation. If the refetch
     * fails, the ancillaries are removed locally instead. In both cases costs and passenger views
     * are rebuilt from the result.
     */
    override fun onAnyRequestFailure(error: Exception) {
        super.onAnyRequestFailure(error)
        if (error is FlightsRequest.AncillariesFailure) {
            getReservation(mReservation?.ItineraryId) { result ->
                when (result) {
                    is Failure -> {
                        mReservation?.manuallyRemoveAllAncillaries()
                    }
                    is Success -> {
                        mReservation = result.data
                    }
                }
                setCostViews()
                reloadPassengerInformation()
            }
        }
    }

    /**
     * Success means reserved for cash types and paid for the rest. The result goes through the
     * same handlers as pay, so a further timeout leads to another poll.
     */
    private fun pollReservationUntilSuccess() {
        showProgressDialog("pollUntilSuccess")
        pollReservationUntilSuccess(
                mReservation,
                { r -> if (isCashSelected) r.isReserved else r.isPaid }) { result ->
            dismissProgressDialog("pollUntilSuccess")
            when (result) {
                is Failure -> onPayReservationFailure(result.error)
                is Success -> onPayReservationSuccess(result.data)
            }
        }
    }

    /**
     * The condition always returns true, so the first reservation fetched is accepted and shown on
     * the confirmation page.
     */
    private fun getReservationAndGoToConfirmationPage() {
        showProgressDialog("getReservation")
        val isSuccessful: (Reservation) -> Boolean = { true }
        pollReservationUntilSuccess(mReservation, isSuccessful) { result ->
            dismissProgressDialog("getReservation")
            when (result) {
                is Failure -> onPayReservationFailure(result.error)
                is Success -> onPayReservationSuccess(result.data)
            }
        }
    }

    /**
     * The sale amount is the journey's totalCost in cents, not this page's computed total, and
     * zero cents when the journey has none.
     */
    private fun fillReservationSaleInfoManually(reservation: Reservation?) {
        reservation?.SaleInfo = SaleInfo(
                paymentOption?.PaymentType,
                journey?.totalCost?.inCents() ?: Money.Cents("0"))

        // Mirrors pay's choice: a single free package, otherwise the on-screen or stored
        // selection.
        val selectedSupportPackage = if (hasOneAndFreeAvailableSupportPackage()) mReservation?.AvailableSupportPackages?.get(0) else getSelectedSupportPackage()
        reservation?.SelectedSupportPackage = selectedSupportPackage

        // If quotation has been selected, mark a sale as successfully complete.
        val selectedQuotation = reservation?.TravelInsurance?.SelectedQuotation
        if (selectedQuotation != null) {
            reservation?.TravelInsurance?.ContractNumber = "GLPD000000000001"
            reservation?.TravelInsurance?.Status = "Success"
        }
    }

    /**
     * Called both with a server reservation and with the locally filled one on the test path.
     */
    private fun onPayReservationSuccess(reservation: Reservation) {
        try {
            // Safeguard against any Tracking related error being thrown
            remove3DSAuthParameters()
            // Only a reservation that arrives without SaleInfo gets the locally built one.
            if (reservation.SaleInfo == null) {
                fillReservationSaleInfoManually(reservation)
            }
            // Stored as the shared reservation before navigating away.
            this.reservation = reservation
            trackPaymentSuccess(reservation)
        } catch (e: Exception) {
            "Flights Pay Request Success Tracking".trackError("${e::class.java.simpleName}: ${e.message}")
        }
        // Kept outside the try, so a tracking failure never stops navigation to confirmation.
        goToConfirmationPage()
    }

    /**
     * E-commerce and sale tracking run only for non-cash payments. The add-on and insurance events
     * depend on the reservation's own flags, and insurance is tracked only when its status reports
     * success and a quotation exists.
     */
    private fun trackPaymentSuccess(reservation: Reservation) {
        if (!isCashSelected) {
            GATracker.trackFlightsECommerce(
                    reservation.ItineraryId,
                    journey?.nonVirtualCarrier,
                    journey?.ticketsCost,
                    journey?.serviceFee,
                    obFee,
                    cardClearanceFee,
                    getExtraBaggageCost(),
                    getSupportPackageCostInEur(),
                    getDelayedBaggageCostInEur(),
                    cancellationWaiverCostInEur,
                    flexibleTicketCostInEur,
            )
            AWTracker.trackFlightsSale(pdActivity, getTotalCostInEur())
        }
        if (reservation.hasExtraBaggagePurchased == true) {
            GATracker.trackAncillaries("Purchased")
        }
        if (reservation.hasDelayedBaggage()) {
            GATracker.trackDelayedBaggage("Purchased")
        }
        if (reservation.hasCancellationWaiverPurchased()) {
            GATracker.trackCancellationWaiver("Purchased")
        }
        val selectedSupportPackage = getSelectedSupportPackage()
        selectedSupportPackage?.apply { GATracker.trackSupportPackage("Purchased", type) }
        val travelInsurance = reservation.TravelInsurance
        if (travelInsurance != null && travelInsurance.hasStatusSuccess()) {
            val selectedQuotation = travelInsurance.SelectedQuotation
            if (selectedQuotation != null) {
                GATracker.trackInsuranceV3ECommerce(
                        travelInsurance.ContractNumber,
                        travelInsurance.ProductGroupId,
                        selectedQuotation.productName,
                        selectedQuotation.getTotalCost("EUR"),
                        true)
            }
        }
    }

    /**
     * The confirmation page replaces this one with no way back to the pay step.
     */
    private fun goToConfirmationPage() {
        navigateToPageNoBack(ConfirmationPage())
    }

    /**
     * Takes the authentication fields from the error and passes them on unchanged.
     */
    private fun goTo3DSecurePage(error: FlightsRequest.ThreeDSecureRequired) {
        goTo3DSecurePage(error.mTransactionId, error.mAcsUrl, error.mPaReq, error.mTermUrl, error.mMd)
    }

    /**
     * The transaction id and md are written to args before navigating, so they survive recreation;
     * the listener is registered for the result. The page title follows the checked payment type.
     */
    private fun goTo3DSecurePage(transactionId: String?, acsUrl: String?, paReq: String?, termUrl: String?, md: String?) {
        args.putString("transactionId3ds", transactionId)
        args.putString("md3ds", md)
        setOn3DSAuthListener(this)
        val authTitle =
                when {
                    isPaypalSelected -> R.string.paypal_authentication
                    isSofortSelected -> R.string.sofort_authentication
                    else -> R.string.card_authentication
                }
        navigateToSidePage(ThreeDSFragment(acsUrl, paReq, termUrl, md, authTitle))
    }

    /**
     * Does not pay immediately. The transaction id from the return URL is preferred, with the
     * stored id as fallback. Storing paRes makes received3DSAuthResult true, and the replay then
     * happens in onAfterResumeViewStateFullyRestored.
     */
    override fun on3DSAuthSuccess(returnUrl: String, md: String, paRes: String) {

        setOn3DSAuthListener(null)
        val transactionId = getTransactionIdFromReturnUrl(returnUrl) ?: args.getString("transactionId3ds")
        "3DSecure Auth".trackSubmit(transactionId)
        args.putString("transactionId3ds", transactionId)
        args.putString("paRes", paRes)
        args.putString("cko-payment-token", getPaymentTokenFromReturnUrl(returnUrl))
    }

    /**
     * The listener is cleared so no second result is handled for this authentication.
     */
    override fun on3DSAuthFailure() {
        setOn3DSAuthListener(null)
        "3DSecure Auth".trackError(args.getString("transactionId3ds"))
        // Mark the 3DS result as received without a paRes
        args.putString("paRes", null)
    }

    /**
     * Both keys must be present; a paRes key holding null still counts, so a failure is reported
     * on the next resume.
     */
    private fun received3DSAuthResult(): Boolean {
        return args.containsKey("transactionId3ds") && args.containsKey("paRes")
    }

    /**
     * A null paRes is an error unless the reservation reports that it does not support paRes; a
     * missing reservation also counts as an error. post defers the replayed pay until after the
     * current lifecycle callback.
     */
    private fun handle3DSAuthResult() {
        val transactionId = args.getString("transactionId3ds")
        val paRes = args.getString("paRes")
        val md = args.getString("md3ds")
        val paymentToken = args.getString("cko-payment-token")
        if (paRes == null && mReservation?.supportsPaRes() != false) {
            // Only the transaction id and paRes keys are cleared; md and the token stay until the
            // next authentication overwrites them.
            remove3DSAuthParameters()
            showErrorDialog(
                    when {
                        isPaypalSelected -> R.string.paypal_error
                        isSofortSelected -> R.string.sofort_error
                        else -> R.string.threedsecure_error
                    }
            )
        } else {
            post {
                pay(
                        transactionId = transactionId,
                        paRes = paRes,
                        md = md,
                        paymentToken = paymentToken
                )
            }
        }
    }

    private fun remove3DSAuthParameters() {
        args.remove("transactionId3ds")
        args.remove("paRes")
    }

    /**
     * Returns null when the URL has neither parameter, and on3DSAuthSuccess then keeps the stored
     * id.
     */
    private fun getTransactionIdFromReturnUrl(returnUrl: String): String? {
        val uri = Uri.parse(returnUrl)
        return uri.getQueryParameter("eTravelTransactionId") ?: uri.getQueryParameter("merchant_order_id")
    }

    private fun getPaymentTokenFromReturnUrl(returnUrl: String): String? {
        return Uri.parse(returnUrl).getQueryParameter("cko-payment-token")
    }

    /**
     * Returns true only when the dialog was shown, which makes pay stop. With saved state or no
     * popup quotation it returns false and payment continues.
     */
    private fun showNoInsuranceQuotationSelectedDialog(): Boolean {
        if (isStateSavedOrNoActivity()) {
            return false
        }
        val popupQuotation = mReservation?.TravelInsurance?.getPopupQuotation()
        if (popupQuotation != null) {
            // Builds HTML with one list item per coverage present; items whose amount is missing
            // are left out.
            val msg = buildString {
                append(getString(R.string.benefits_of_quotation_include, popupQuotation.getName(context)))
                append("<br/><br/><ul>")

                if (popupQuotation.hasCoverage("MedicalAssistance24")) {
                    append("<li>")
                    append(getString(R.string.unlimited_24h_medical_assistance))
                    append("</li>")
                }

                if (popupQuotation.hasCoverage("MedicalHospitalizationExpenses")) {
                    popupQuotation.getCoverage("MedicalHospitalizationExpenses")?.amount?.apply {
                        append("<li>")
                        append(getString(R.string.cover_medical_expenses_up_to_amount, this.format()))
                        append("</li>")
                    }
                }

                // The three coverages share one item only when all are present. Otherwise
                // repatriation gets its own item, with its amount or the unlimited string.
                if (popupQuotation.hasCoverage("RepatriationExpenses") &&
                    popupQuotation.hasCoverage("BaggageLossDamage") &&
                    popupQuotation.hasCoverage("PersonalAccident")) {
                    append("<li>")
                    append(getString(R.string.compensation_repatriation_baggage_accident))
                    append("</li>")
                } else {
                    if (popupQuotation.hasCoverage("RepatriationExpenses")) {
                        popupQuotation.getCoverage("RepatriationExpenses")?.run {
                            append("<li>")
                            if (amount != null) {
                                append(getString(R.string.compensation_repatriation_amount, amount?.format()))
                            } else {
                                append(getString(R.string.compensation_repatriation_unlimited))
                            }
                            append("</li>")
                        }
                    }
                }

                if (popupQuotation.hasCoverage("Cancellation")) {
                    (popupQuotation.getCoverage("Cancellation")?.amount)?.let {
                        append("<li>")
                        append(getString(R.string.compensation_for_trip_cost_max, it.format()))
                        append("</li>")
                    }
                }

                if (popupQuotation.hasCoverage("RequiredForVisa")) {
                    append("<li>")
                    append(getString(R.string.policy_valid_for_visa_application))
                    append("</li>")
                }

                append("</ul><br/>")

                append("<b>")
                // The closing question names the popup quotation and its cost per passenger.
                append(getString(R.string.would_you_purchase_insurance, popupQuotation.getName(context), popupQuotation.costPerPassenger.format()))
                append("</b>")
            }

            AlertDialogFragment.InfoBuilder(childFragmentManager)
                    .setTitle(R.string.you_not_protected_your_trip)
                    .setMessage(msg)
                    .setPositiveButton(R.string.yes_please)
                    .setNegativeButton(R.string.no_thanks)
                    .setTag("insuranceQuotationNotSelectedDialog")
                    .show()
            return true
        }
        return false
    }

    /**
     * Public so that code outside this class can check whether the insurance prompt is on screen.
     */
    val isNoInsuranceQuotationSelectedDialogShowing: Boolean
        get() = isDialogShowing("insuranceQuotationNotSelectedDialog")

    /**
     * The prompt needs both a basic and a premium package; without either, it returns false and
     * payment goes ahead without a package.
     */
    private fun showNoSupportPackageSelectedDialog(): Boolean {
        if (isStateSavedOrNoActivity()) {
            return false
        }
        val basicPackage = findBasicSupportPackage()
        val premiumPackage = findPremiumSupportPackage()
        if (basicPackage != null && premiumPackage != null) {
            val msg = buildString {
                append(getString(R.string.if_you_choose_premium))
                append("<br/><br/><ul><li>")
                append(getString(R.string.requests_treated_priority_dedicated))
                val basicCancellationFee = basicPackage.getCancellationFeePerPassenger()
                append("</li><li>")
                // A basic package without a cancellation fee shows a zero Money amount in the
                // text.
                append(getString(R.string.avoid_basic_change_fees, basicCancellationFee?.format() ?: Money().format()))
                append("</li></ul><br/>")
                append("<b>")
                append(getString(R.string.would_you_purchase_premium, premiumPackage.getCostPerPassenger().format()))
                append("</b>")
            }
            AlertDialogFragment.InfoBuilder(childFragmentManager)
                    .setTitle(R.string.you_no_select_support_package)
                    .setMessage(msg)
                    .setPositiveButton(R.string.yes_please)
                    .setNegativeButton(R.string.no_thanks)
                    .setTag("supportPackageNotSelectedDialog")
                    .show()
            return true
        }
        return false
    }

    val isNoSupportPackageSelectedDialogShowing: Boolean
        get() = isDialogShowing("supportPackageNotSelectedDialog")

    private fun findBasicSupportPackage(): SupportPackage? {
        return mReservation?.AvailableSupportPackages?.firstOrNull { it.isBasic }
    }

    private fun findPremiumSupportPackage(): SupportPackage? {
        return mReservation?.AvailableSupportPackages?.firstOrNull { it.isPremium }
    }

    /**
     * Dialogs without a tag are ignored, and no answer is handled once state is saved, because
     * selecting rows and paying may start fragment transactions.
     */
    override fun onClick(dialog: AlertDialogFragment, which: Int) {
        when (dialog.tag) {
            null -> {
                // No tag to dispatch on
                return
            }
            else -> {
                if (isStateSavedOrNoActivity()) {
                    // We cannot do any FragmentTransactions
                    return
                }
            }
        }
        when (dialog.tag) {
            "supportPackageNotSelectedDialog" -> {
                // Yes selects premium and any other button selects basic. pay then runs again with
                // a package chosen.
                dialog.dismiss()
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    selectPremiumSupportPackage()
                } else {
                    selectBasicSupportPackage()
                }
                pay()
            }
            "insuranceQuotationNotSelectedDialog" -> {
                // Yes selects the popup quotation and any other button selects none; pay then runs
                // again.
                dialog.dismiss()
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    mInsuranceQuotations?.selectPopup()
                } else {
                    mInsuranceQuotations?.selectNone()
                }
                pay()
            }
            else -> super.onClick(dialog, which)
        }
    }

    private val isNoneInsuranceQuotationSelected: Boolean
        get() = mInsuranceQuotations?.isNoneSelected == true

    /**
     * The list index doubles as the row index, because rows were inflated in list order.
     */
    private fun selectPremiumSupportPackage() {
        setSupportPackageSelected(mReservation?.AvailableSupportPackages?.indexOfFirst { it.isPremium })
    }

    private fun selectBasicSupportPackage() {
        setSupportPackageSelected(mReservation?.AvailableSupportPackages?.indexOfFirst { it.isBasic })
    }

    /**
     * The quotation argument is not used; costs read the current selection again.
     */
    override fun onInsuranceQuotationSelected(quotation: FlightsQuotation?) {
        setCostViews()
    }

    /**
     * Zero until the waiver child exists.
     */
    private val cancellationWaiverCost: Money
        get() = mCancellationWaiverOptions?.selectedCost ?: Money()

    private val cancellationWaiverCostInEur: Money
        get() = mCancellationWaiverOptions?.selectedCostInEur ?: Money().inEUR()

    private val flexibleTicketCost: Money
        get() = flexibleTicketSelectedVariant?.cost ?: Money()

    private val flexibleTicketCostInEur: Money
        get() = flexibleTicketSelectedVariant?.costInEur ?: Money().inEUR()

    /**
     * Any variant change, including a cleared one, refreshes the breakdown.
     */
    override fun onAddOnVariantSelected(variant: AddOnVariant?) {
        setCostViews()
    }

    /**
     * The container starts hidden and is shown only when the reservation offers a waiver. The
     * child is reused if it survived recreation.
     */
    private fun loadCancellationWaiver() {
        val id = R.id.cancellationWaiverOptions
        requireView().findViewById<FrameLayout>(id).setVisibleIf(false)
        mReservation?.CancellationWaiver?.let { cancellationWaiver ->
            requireView().findViewById<FrameLayout>(id).setVisibleIf(true)
            mCancellationWaiverOptions = findOrAddChild(id) {
                cancellationWaiverOptionsFor(cancellationWaiver)
            }
        }
    }

    private val flexibleTicketSelectedVariant: AddOnVariant?
        get() = mReservation?.AddOns?.selectedFlexibleTicketVariant

    /**
     * Each link is attached to the same string that was put into the sentence, so the substring
     * match succeeds. The privacy policy text is lowercased in both places for that reason.
     */
    private fun loadDisclaimerMessages() {
        val termsAndConditions = getString(R.string.terms_and_conditions_accusative)
        val fareRulesOfTheAirline = getString(R.string.fare_rules_of_the_airline)
        requireView().findViewById<TextView>(R.id.acceptTerms).text = getString(R.string.by_completing_the_purchase, termsAndConditions, fareRulesOfTheAirline).link(termsAndConditions, configuration?.termsAndConditionsUrl).onClick(fareRulesOfTheAirline) { showFareRulesDialog() } + " " + getString(R.string.agree_to_pay_the_total)
        requireView().findViewById<TextView>(R.id.acceptTerms).enableLinks()
        val privacyPolicy = getString(R.string.privacy_policy).lowercase(Locale.getDefault())
        requireView().findViewById<TextView>(R.id.infoInPrivacyPolicy).text = getString(R.string.info_about_processing, privacyPolicy).link(privacyPolicy, configuration?.privacyPolicyUrl)
        requireView().findViewById<TextView>(R.id.infoInPrivacyPolicy).enableLinks()
    }

}
