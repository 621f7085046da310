/*
 * Review page for the selected journey. It hosts journey and price-breakdown child fragments and
 * fetches the journey with travel-document info when it starts. When the select button is pressed,
 * it fetches the journey or reuses it, then moves on to PaxPage. The request key "getJourney"
 * links the progress dialog to the pending check on resume. The isTravelDocInfoObtained flag lets
 * later calls skip the network once a fetch has succeeded.
 */
package gr.elnovan.android.flights

import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.appcompat.app.ActionBar

import gr.elnovan.android.extensions.fragment.booleanInArgs
import gr.elnovan.android.extensions.fragment.findChildFragmentById
import gr.elnovan.android.extensions.fragment.setKeepScreenOn
import gr.elnovan.android.extensions.view.setSubtitleToDatesTimes
import gr.elnovan.android.netrequests.Failure
import gr.elnovan.android.netrequests.NetRequestResult
import gr.elnovan.android.netrequests.Success

private const val TRAVEL_DOC_INFO_OBTAINED = "travelDocInfoObtained"

class DetailsPage : FlightsFragment() {
    /**
     * Stored through booleanInArgs under TRAVEL_DOC_INFO_OBTAINED, with false as the default.
     */
    private var isTravelDocInfoObtained by booleanInArgs(TRAVEL_DOC_INFO_OBTAINED, false)

    init {
        layoutId = R.layout.flights_details
        gaPageUrl = "/dreamflight/Results/ReviewFlight"
        // Reset here so that every new instance fetches the journey at least once.
        isTravelDocInfoObtained = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each factory returns null when search or selectedJourney is null.
        findOrAddChild(R.id.journeyContainer) { search?.let { currentSearch -> selectedJourney?.let { JourneyFragment(currentSearch, it) } } }
        findOrAddChild(R.id.priceBreakdownContainer) { search?.let { currentSearch -> selectedJourney?.let { PriceBreakdownFragment(currentSearch, it.priceBreakDown) } } }

        requireView().findViewById<Button>(R.id.flightsSelectButton).setOnClickListener{
            flightSelected()
        }
    }

    override fun onStart() {
        super.onStart()
        // Called without a callback, so a result only updates selectedJourney and the flag.
        getJourneyWithTravelDocInfo()
        setKeepScreenOn(true)
    }

    override fun onAfterResumeViewStateFullyRestored() {
        super.onAfterResumeViewStateFullyRestored()
        // If the getJourney request is still pending once view state is restored, flightSelected
        // runs again to show the dialog and navigate when the result arrives.
        if (isRequestPending("getJourney"))
            flightSelected()
    }

    override fun setTitle(actionBar: ActionBar?) {
        actionBar.setTitleToCities(selectedJourney)
        actionBar.setSubtitleToDatesTimes(selectedJourney)
    }

    private fun flightSelected() {
        // The same key must be used here, for dismissProgressDialog and for isRequestPending.
        showProgressDialog("getJourney")
        getJourneyWithTravelDocInfo {
            dismissProgressDialog("getJourney")
            when(it) {
                is Failure -> onAnyRequestFailure(it.error)
                is Success -> navigateToPage(PaxPage())
            }

        }
    }

    override fun onCurrencySelected(currencyCode: String) {
        super.onCurrencySelected(currencyCode)
        (findChildFragmentById(R.id.priceBreakdownContainer) as PriceBreakdownFragment?)?.onCurrencySelected(currencyCode)
    }

    private fun getJourneyWithTravelDocInfo(callback: ((NetRequestResult<Journey>) -> Unit)? = null) {
        // After one successful fetch, calls reuse selectedJourney without a request. The callback
        // gets Success only when selectedJourney is non-null.
        if (!isTravelDocInfoObtained) {
            getJourney(search?.Id, selectedJourney?.Id) {
                if (it is Success) {
                    selectedJourney = it.data
                    // The flag is set only on Success, so a failed fetch is retried on the next
                    // call.
                    isTravelDocInfoObtained = true
                }
                callback?.invoke(it)
            }
        } else {
            selectedJourney?.let {
                callback?.invoke(Success(it))
            }
        }
    }
}
