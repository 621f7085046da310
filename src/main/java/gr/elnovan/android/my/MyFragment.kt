/*
 * Base fragment for account-scoped screens that turns unauthorized or forbidden request failures
 * into either a change-account dialog or a sign-out, and routes alert-dialog clicks by tag. Shared
 * state such as the selected reservation and the out-of-date flags lives on the hosting
 * MyActivity, so these accessors have no effect, or read null or false, when the host is not a
 * MyActivity. The request helpers build a request, pass failures to trackError, and then always
 * hand the result to the caller's callback. The delete and update helpers also show and dismiss a
 * progress dialog under a fixed key and report the outcome in a snackbar.
 */
package gr.elnovan.android.my

import android.content.DialogInterface
import gr.elnovan.android.dialogs.AlertDialogFragment
import gr.elnovan.android.extensions.fragment.finishActivity
import gr.elnovan.android.ga.trackError
import gr.elnovan.android.ga.trackSubmit
import gr.elnovan.android.netrequests.Failure
import gr.elnovan.android.netrequests.NetRequestResult
import gr.elnovan.android.netrequests.Success
import java.util.Locale

/**
 * Tag used by both confirm-delete dialogs below; onClick here does not match it, so those clicks
 * reach super.onClick, and the item to delete travels with the dialog as its JSON object.
 */
const val CONFIRM_DELETE_LIST_ITEM_DIALOG = "confirmDeleteListItemDialog"

private const val CHANGE_ACCOUNT_DIALOG_TAG = "changeAccountDialog"

abstract class MyFragment : AccountUsingFragment() {

    /**
     * Safe cast, so this is null while detached or when hosted by any other activity type.
     */
    val myActivity: MyActivity?
        get() = activity as? MyActivity

    /**
     * Kept on the activity so it is shared by fragments of the same MyActivity; without one, reads
     * give null and writes are dropped.
     */
    var selectedFlightReservation: FlightReservation?
        get() = myActivity?.selectedFlightReservation
        internal set(selectedFlightReservation) {
            myActivity?.selectedFlightReservation = selectedFlightReservation
        }

    override fun onAnyRequestFailure(error: Exception) {
        when (error) {
            is MyRequest.UnauthorizedException, is MyRequest.ForbiddenException -> {
                val user = user
                // A signed-in user who is still refused lacks access with this account, so
                // switching is offered; otherwise the session is missing and the user is signed
                // out.
                if (user != null && isUserSignedIn()) {
                    // A null email becomes an empty string in the message rather than failing.
                    val email = user.email?.lowercase(Locale.getDefault()) ?: ""
                    val msg = getString(R.string.not_accessible_from_account, email)
                    // The tag lets onClick route the button press to its CHANGE_ACCOUNT_DIALOG_TAG
                    // branch.
                    AlertDialogFragment.ErrorBuilder(childFragmentManager)
                            .setMessage(msg)
                            .setTag(CHANGE_ACCOUNT_DIALOG_TAG)
                            .setPositiveButton(R.string.change_account)
                            .setNeutralButton(R.string.cancel)
                            .show()
                } else {
                    showSnackBarAlert(R.string.need_to_signin_first)
                    signOut()
                }
            }
            else -> super.onAnyRequestFailure(error)
        }
    }

    /**
     * Clears the stored sign-in through MyUtils, then opens a SignInPage that carries the current
     * title.
     */
    protected open fun signOut() {
        MyUtils.signOut(context)
        navigateToSidePage(SignInPage(getCurrentTitle()))
    }

    override fun onClick(dialog: AlertDialogFragment, which: Int) {
        val tag = dialog.tag
        // Clicks are ignored once the state is saved or the fragment has no activity
        if (tag == null || isStateSavedOrNoActivity()) {
            return
        }
        when (tag) {
            CHANGE_ACCOUNT_DIALOG_TAG -> {
                dialog.dismiss()
                // The positive button (change account) signs out; the neutral cancel button, or
                // any other, closes the activity.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    signOut()
                } else {
                    finishActivity()
                }
            }
            "networkErrorDialog", "errorDialog" -> {
                super.onClick(dialog, which)
                // After default handling, an error shown on the initial page of an activity that
                // is not top-level closes that activity.
                if (isInitialPage() && !isTopLevelPage()) {
                    finishActivity()
                }
            }
            else -> super.onClick(dialog, which)
        }
    }

    protected fun setTravelBuddiesOutOfDate(outOfDate: Boolean) {
        myActivity?.setTravelBuddiesOutOfDate(outOfDate)
    }

    protected fun setPriceAlertsOutOfDate(outOfDate: Boolean) {
        myActivity?.setPriceAlertsOutOfDate(outOfDate)
    }

    protected fun setPriceAlertResultsOutOfDate(priceAlert: PriceAlert, outOfDate: Boolean) {
        myActivity?.setPriceAlertResultsOutOfDate(priceAlert, outOfDate)
    }

    protected fun isPriceAlertResultsOutOfDate(priceAlert: PriceAlert): Boolean {
        // Comparing with true turns the null from a missing MyActivity into false.
        return myActivity?.isPriceAlertResultsOutOfDate(priceAlert) == true
    }

    internal fun getFlightReservations(
            parameters: GetFlightReservationsRequest.Parameters?,
            useCache: Boolean,
            callback: (result: NetRequestResult<FlightReservationListFragment.ResultsPage>) -> Unit
    ) {
        val request = GetFlightReservationsRequest(activity, parameters)
        request.setUseCache(useCache)
        // Failures are tracked before the callback sees them, and the callback runs for every
        // result.
        request.executeOrGetFromCacheIfOffline { result ->
            if (result is Failure) {
                request.trackError(result.error)
            }
            callback(result)
        }
    }

    internal fun getFlightReservation(flightReservationId: String,
                                      callback: (result: NetRequestResult<FlightReservation>) -> Unit) {
        val request = GetFlightReservationRequest(activity, flightReservationId)
        request.executeOrGetFromCacheIfOffline { result ->
            if (result is Failure) {
                request.trackError(result.error)
            }
            callback(result)
        }
    }

    internal fun getUser(userId: String?, callback: (result: NetRequestResult<User>) -> Unit) {
        // Unlike the other helpers, this one skips error tracking and passes the callback straight
        // to execute.
        GetUserRequest(activity, userId).execute(callback)
    }

    private fun deleteTravelBuddy(travelBuddyId: String?, callback: (NetRequestResult<Any>) -> Unit) {
        val request = DeleteTravelBuddyRequest(activity, travelBuddyId)
        request.execute { result ->
            if (result is Failure) {
                request.trackError(result.error)
            }
            callback(result)
        }
    }

    protected fun deleteTravelBuddy(travelBuddy: TravelBuddy?, callback: (NetRequestResult<Any>) -> Unit) {
        // A null buddy is a silent no-op: no progress dialog is shown and the callback is never
        // invoked.
        if (travelBuddy == null) {
            return
        }
        // The same key dismisses the dialog as the first step of the callback, whatever the
        // outcome.
        showProgressDialog("deleteTravelBuddy")
        deleteTravelBuddy(travelBuddy.id) { result ->
            dismissProgressDialog("deleteTravelBuddy")
            // A result that is neither Failure nor Success gets no snackbar but still reaches the
            // callback.
            if (result is Failure) {
                showSnackBarAlert(R.string.fail_travel_buddy_removal)
            } else if (result is Success) {
                showSnackBar(R.string.successful_travel_buddy_removal)
            }
            callback(result)
        }
    }

    protected fun showConfirmDeleteTravelBuddyDialog(travelBuddy: TravelBuddy?) {
        if (travelBuddy == null) {
            return
        }
        // Not cancelable, so the user must choose delete or cancel; the buddy is attached so the
        // click handler can recover it.
        AlertDialogFragment.ErrorBuilder(childFragmentManager)
                .setMessage(R.string.confirm_remove_travel_buddy)
                .setPositiveButton(R.string.delete)
                .setNegativeButton(android.R.string.cancel)
                .setCancelable(false)
                .setJsonObject(travelBuddy)
                .setTag(CONFIRM_DELETE_LIST_ITEM_DIALOG)
                .show()
    }

    protected fun deletePriceAlert(priceAlert: PriceAlert?, callback: (NetRequestResult<Any>) -> Unit) {
        // A null alert returns without a request, a progress dialog or a callback.
        if (priceAlert == null) {
            return
        }
        val request = DeletePriceAlertRequest(activity, priceAlert.id)
        showProgressDialog("deletePriceAlert")
        request.execute { result ->
            dismissProgressDialog("deletePriceAlert")
            if (result is Failure) {
                request.trackError(result.error)
                showSnackBarAlert(R.string.fail_price_alert_removal)
            } else if (result is Success) {
                showSnackBar(R.string.successful_price_alert_removal)
            }
            callback(result)
        }
    }

    protected fun showConfirmDeletePriceAlertDialog(priceAlert: PriceAlert?) {
        if (priceAlert == null) {
            return
        }
        AlertDialogFragment.ErrorBuilder(childFragmentManager)
                .setMessage(R.string.confirm_remove_price_alert)
                .setPositiveButton(R.string.delete)
                .setNegativeButton(android.R.string.cancel)
                .setCancelable(false)
                .setJsonObject(priceAlert)
                .setTag(CONFIRM_DELETE_LIST_ITEM_DIALOG)
                .show()
    }

    protected fun updatePriceAlert(priceAlert: PriceAlert?,
                                   callback: (NetRequestResult<PriceAlert>) -> Unit) {
        if (priceAlert == null) {
            return
        }
        val request = UpdatePriceAlertRequest(activity, priceAlert)
        showProgressDialog("updatePriceAlert")
        request.execute { result ->
            dismissProgressDialog("updatePriceAlert")
            if (result is Failure) {
                request.trackError(result.error)
                // The failure message uses the title that was sent, while the success message uses
                // the title in the returned alert.
                showSnackBarAlert(getString(R.string.fail_price_alert_update, priceAlert.title))
            } else if (result is Success) {
                showSnackBar(getString(
                        R.string.successful_price_alert_update,
                        result.data.title))
            }
            callback(result)
        }
    }

    fun getCachedPriceAlerts(callback: (NetRequestResult<List<PriceAlert>>) -> Unit) {
        val request = ListPriceAlertsRequest(context)
        // Reads only from the cache, with the same failure tracking as refreshPriceAlerts.
        request.getFromCacheAlways(wrapCallback(callback, request))
    }

    fun refreshPriceAlerts(callback: (NetRequestResult<List<PriceAlert>>) -> Unit) {
        val request = ListPriceAlertsRequest(activity)
        // With the cache disabled, the result comes from a fresh request.
        request.setUseCache(false).execute(wrapCallback(callback, request))
    }

    /**
     * Returns a lambda that tracks a failure on the given request and then forwards every result
     * to the callback.
     */
    private fun wrapCallback(callback: (NetRequestResult<List<PriceAlert>>) -> Unit, req: ListPriceAlertsRequest)
            : (NetRequestResult<List<PriceAlert>>) -> Unit = { result ->
        if (result is Failure) {
            req.trackError(result.error)
        }
        callback(result)
    }

    fun createPriceAlert(newPriceAlert: PriceAlert, callback: (NetRequestResult<PriceAlert>) -> Unit) {
        val request = CreatePriceAlertRequest(activity, newPriceAlert)
        // No progress dialog or snackbar is shown here; on success an analytics submit event is
        // recorded before the callback runs.
        request.execute { result ->
            if (result is Failure) {
                request.trackError(result.error)
            } else if (result is Success) {
                "Create Price Alert".trackSubmit()
            }
            callback(result)
        }
    }
}
