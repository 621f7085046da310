/*
 * Runs the booking page that collects passenger, contact and invoice details and optional add-ons
 * for the selected journey, then submits a reservation. When the view is created it adds one
 * PassengerForm child per passenger, each tagged by its index, plus an add-on fragment only for
 * each add-on the journey offers. While the page is started it listens for baggage and add-on
 * selections and recomputes the displayed total. Passenger forms are linked to each other as peers
 * after view state is restored and unlinked on stop. The book button validates the forms and sends
 * the request; success leads to PayPage, and a validation error scrolls to the first passenger
 * form that has an error.
 */
package gr.elnovan.android.flights

import android.animation.AnimatorInflater
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import gr.elnovan.android.extensions.nullable.whenNotNull
import gr.elnovan.android.extensions.view.scrollTo
import gr.elnovan.android.extensions.view.setPrice
import gr.elnovan.android.extensions.view.setSubtitleToDatesTimes
import gr.elnovan.android.extensions.view.setVisibleIf
import gr.elnovan.android.forms.ContactInfoForm
import gr.elnovan.android.forms.hide
import gr.elnovan.android.ga.GATracker
import gr.elnovan.android.ga.trackError
import gr.elnovan.android.money.Money
import gr.elnovan.android.money.plus
import gr.elnovan.android.netrequests.Failure
import gr.elnovan.android.netrequests.Success

class PaxPage : FlightsFragment(), PassengerForm.BaggageOptionListener, AddOnVariantSelectedListener {
    var mContactInfoForm: ContactInfoForm? = null
        private set
    var mInvoiceInfo: InvoiceInfoForm? = null
        private set
    /**
     * Assigned in onViewCreated only when the journey offers that add-on; otherwise it stays null
     * and addOnFragments still holds the null entry.
     */
    internal var mDelayedBaggageOptions: DelayedBaggageOptionsFragment? = null
    internal var mFlexibleTicketOptions: AddOnFragment? = null
    private var mJourney: Journey? = null
    private var mSearch: Search? = null

    /**
     * A null search counts as 0 passengers, so no forms are created; for example 2 adults, 1 child
     * and 0 infants give 3 forms tagged passenger0 to passenger2.
     */
    private val passengerCount: Int
        get() = (mSearch?.adultCount ?: 0) + (mSearch?.childrenCount
            ?: 0) + (mSearch?.infantCount ?: 0)

    /**
     * Forms are looked up by tag on every read, and indices whose form is not found are skipped,
     * so the list can be shorter than passengerCount.
     */
    private val passengerList: List<PassengerForm>
        get() {
            val list = ArrayList<PassengerForm>()
            for (i in 0 until passengerCount) {
                getPassenger(i)?.let(list::add)
            }
            return list
        }

    private val addOnFragments: List<AddOnFragment?>
        get() = listOf<AddOnFragment?>(mDelayedBaggageOptions, mFlexibleTicketOptions)

    /**
     * Reading this has a side effect: a fragment with no chosen variant is first told to select
     * its null variant. A selection is emitted only when both add-on and variant are non-null, and
     * absent fragments drop out.
     */
    private val addOnsSelections: List<AddOnSelection>
        get() = addOnFragments.map {
            if (it?.selectedVariant == null) {
                it?.selectNullVariant()
            }
            whenNotNull(it?.addOn, it?.selectedVariant) { addOn, variant ->
                AddOnSelection(addOn.Id, variant.Id)
            }

        }.filterNotNull()

    init {
        layoutId = R.layout.flights_book
        gaPageUrl = "/dreamflight/p3/PassengerInfo"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mJourney = selectedJourney
        mSearch = search
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val fragmentManager = childFragmentManager
        // Only the first child in the container is checked, so forms that already exist, such as
        // after a restore, are not added a second time under the same tags.
        if (fragmentManager.findFragmentById(R.id.passengersContainer) as PassengerForm? == null) {
            (0 until passengerCount)
                .forEach { fragmentManager.beginTransaction().add(R.id.passengersContainer, PassengerForm(it), getPassengerTag(it)).commit() }
        }
        // The container is hidden first and shown again only when the journey has this add-on;
        // findOrAddChild is called with a factory for the fragment to add.
        requireView().findViewById<FrameLayout>(R.id.delayedBaggageAddOn).setVisibleIf(false)
        mJourney?.AddOns?.let { it.delayedBaggageAddOn }?.let {
            requireView().findViewById<FrameLayout>(R.id.delayedBaggageAddOn).setVisibleIf(true)
            mDelayedBaggageOptions = findOrAddChild(R.id.delayedBaggageAddOn) { DelayedBaggageOptionsFragment(it) }
        }

        requireView().findViewById<FrameLayout>(R.id.flexibleTicketAddOn).setVisibleIf(false)
        mJourney?.AddOns?.let { it.flexibleTicketAddOn }?.let {
            requireView().findViewById<FrameLayout>(R.id.flexibleTicketAddOn).setVisibleIf(true)
            mFlexibleTicketOptions = findOrAddChild<AddOnFragment>(R.id.flexibleTicketAddOn) { FlexibleTicketOptionsFragment(it) }
        }

        mContactInfoForm = findOrAddChild<ContactInfoForm>(R.id.contactInfo) { ContactInfoForm() }
        mContactInfoForm?.apply {
            hide(R.id.lastNameLabel, R.id.lastName, R.id.firstNameLabel, R.id.firstName)
        }

        mInvoiceInfo = findOrAddChild<InvoiceInfoForm>(R.id.invoiceInfo) { InvoiceInfoForm() }
        // The invoice form is always added, but its container is visible only when the journey
        // enables invoicing.
        requireView().findViewById<FrameLayout>(R.id.invoiceInfo).setVisibleIf(mJourney != null && mJourney!!.IsInvoiceEnabled)

        requireView().findViewById<Button>(R.id.flightsBookButton).setOnClickListener { createReservation() }
    }

    override fun onStart() {
        super.onStart()
        (0 until passengerCount).map { getPassenger(it) }.forEach { it?.addBaggageOptionListener(this) }
        addOnFragments.filterNotNull().forEach { it.addListener(this) }
    }

    /**
     * Runs after views are restored, so the total and peer links reflect restored form values
     * before any pending request is resumed.
     */
    override fun onAfterResumeViewStateFullyRestored() {
        super.onAfterResumeViewStateFullyRestored()
        setTotalCost()
        setPeerForms()
        if (isRequestPending()) {
            // pending request should be resumed when views are resumed
            createReservation()
        }
    }

    override fun onStop() {
        super.onStop()
        (0 until passengerCount).map { getPassenger(it) }.forEach { it?.removeBaggageOptionListener(this) }
        mDelayedBaggageOptions?.removeListener(this)
        unsetPeerForms()
    }

    /**
     * Each passenger i is linked both ways with every earlier passenger j < i, so each pair is
     * linked exactly once per direction; 3 passengers give pairs (1,0), (2,0), (2,1) and 6 addPeer
     * calls.
     */
    private fun setPeerForms() {
        (0 until passengerCount).forEach { i ->
            getPassenger(i)?.let { passenger ->
                (0 until i).mapNotNull(this::getPassenger).forEach { peer ->
                    passenger.addPeer(peer)
                    peer.addPeer(passenger)
                }
            }
        }
    }

    private fun unsetPeerForms() {
        (0 until passengerCount).forEach { i ->
            getPassenger(i)?.let { passenger ->
                (0 until i).mapNotNull(this::getPassenger).forEach { peer ->
                    passenger.removePeer(peer)
                    peer.removePeer(passenger)
                }
            }
        }
    }

    override fun setTitle(actionBar: ActionBar?) {
        actionBar.setTitleToCities(mJourney)
        actionBar.setSubtitleToDatesTimes(mJourney)
    }

    fun getPassenger(i: Int): PassengerForm? {
        // Returns null when the fragment is not added, rather than using the child fragment
        // manager.
        return (if (isAdded) childFragmentManager.findFragmentByTag(getPassengerTag(i)) else null) as PassengerForm?
    }

    private fun getPassengerTag(i: Int): String {
        return "passenger$i"
    }

    /**
     * Nothing is sent unless validation passes. Passengers and add-on selections are captured
     * before the progress dialog is shown. The callback dismisses the dialog under the same key
     * before dispatching on the result.
     */
    private fun createReservation() {
        if (!validateInput()) {
            return
        }
        val passengers = passengerList.map<PassengerForm, Passenger> { Passenger(it) }
        val addOnSelections = addOnsSelections
        showProgressDialog("createReservation")
        createReservation(mSearch?.Id, mJourney?.Id, passengers, mContactInfoForm, mInvoiceInfo, addOnSelections) {
            dismissProgressDialog("createReservation")
            when (it) {
                is Failure -> onCreateReservationFailure(it.error)
                is Success -> onCreateReservationSuccess(it.data)
            }
        }
    }

    private fun validateInput(): Boolean {
        // all() stops at the first invalid passenger and && then skips the contact and invoice
        // forms; a missing form counts as invalid.
        return (0 until passengerCount)
            .all { getPassenger(it)?.validateInput() == true } &&
            mContactInfoForm?.validateInput() == true &&
            mInvoiceInfo?.validateInput() == true
    }

    private fun onCreateReservationFailure(ex: Exception) {
        onAnyRequestFailure(ex)
        // Travel buddies are still updated on failure unless the error concerns passenger details.
        if (ex !is CreateReservationRequest.PassengerDetailsError) {
            updateTravelBuddiesFromPassengers()
        }
    }

    private fun onCreateReservationSuccess(reservation: Reservation) {
        // Extra baggage is tracked as selected, otherwise a baggage failure is tracked as an
        // error. The reservation is then stored on this fragment before navigating to PayPage.
        if (reservation.hasExtraBaggageAdded) {
            GATracker.trackAncillaries("Selected")
        } else if (reservation.anyExtraBaggageFailed) {
            "Ancillaries Book Request".trackError()
        }
        if (reservation.hasDelayedBaggage()) {
            GATracker.trackDelayedBaggage("Selected")
        }
        mContactInfoForm?.updateMyContactInfoIfSignedIn()
        updateTravelBuddiesFromPassengers()
        this.reservation = reservation
        navigateToPage(PayPage())
    }

    override fun onAnyRequestFailure(ex: Exception) {
        // Each passenger form receives its own error, possibly null. The view scrolls only to the
        // first form whose error is non-null, and the base handling then runs for every failure
        // type.
        if (ex is CreateReservationRequest.ValidationErrorResponse) {
            var notScrolledYet = true
            (0 until passengerCount).forEach { i ->
                getPassenger(i)?.let {
                    val error = ex.getPassengerFormError(i)
                    it.handleError(error)
                    if (error != null && notScrolledYet) {
                        requireView().findViewById<ScrollView>(R.id.flightsBookScrollView).scrollTo(it.view)
                        notScrolledYet = false
                    }
                }
            }
        }
        super.onAnyRequestFailure(ex)
    }

    private fun updateTravelBuddiesFromPassengers() {
        updateTravelBuddiesFromPassengers(passengerList)
    }

    override fun onBaggageOptionSelected(baggageOption: Option) {
        // Restored child fragments can fire selection callbacks, and these would otherwise
        // recompute and animate the total outside user interaction.
        if (!isInteractingWithUser()) {
            // ignore callbacks if we're not interacting with the user anymore
            // which is likely if this is a result of the fragment being restored.
            return
        }
        setTotalCost()
    }

    override fun onAddOnVariantSelected(variant: AddOnVariant?) {
        if (!isInteractingWithUser()) {
            // ignore callbacks if we're not interacting with the user anymore
            // which is likely if this is a result of the fragment being restored.
            return
        }
        setTotalCost()
    }

    private fun setTotalCost() {
        // The method does nothing when the layout lacks the total row.
        if (requireView().findViewById<View>(R.id.totalCostRow) == null) {
            return
        }
        // The total is the journey cost plus each passenger's extra baggage cost plus each
        // add-on's selected variant cost; for example 200 + 30 + 15 gives 245. The sum is built
        // with the Money plus extension, so the journey cost and variant costs are nullable when
        // passed in.
        var finalPrice = mJourney?.totalCost
        val passengers = (0 until passengerCount).mapNotNull(this::getPassenger)
        passengers.forEach { finalPrice = finalPrice.plus(it.extraBaggageCost) }
        val addOns = addOnFragments
        val addOnPrice = addOns.fold(Money()) { price, fragment -> price.plus(fragment?.selectedVariant?.cost) }
        val totalPriceNoFee = finalPrice.plus(addOnPrice)
        requireView().findViewById<View>(R.id.totalCostRow).findViewById<TextView>(R.id.totalCost).setPrice(totalPriceNoFee)
        animateTotalCost()
    }

    private fun animateTotalCost() {
        // The throb plays only during user interaction, so the total set during restore is shown
        // without animation.
        if (!isInteractingWithUser()) {
            return
        }
        val throbAnimation = AnimatorInflater.loadAnimator(activity, R.animator.throb_once)
        throbAnimation?.apply {
            setTarget(requireView().findViewById<TextView>(R.id.totalCost))
            start()
        }
    }
}
