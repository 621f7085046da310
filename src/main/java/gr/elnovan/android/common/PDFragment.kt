/*
 * Base class for app pages that logs every lifecycle step and funnels navigation, dialogs,
 * snackbars and child-fragment transactions through isStateSavedOrNoActivity, so these calls do
 * nothing once state is saved or the fragment is detached. Shared data such as contact emails,
 * configuration, bank accounts and currency settings comes from the host PDActivity, with empty or
 * null fallbacks when the host is something else. The name of a pending request survives
 * recreation through the saved bundle, and a flag set on the first pre-draw after onResume decides
 * whether visibility changes animate. onCreate clears persisted data only on a fresh start, and
 * onResume runs actions queued while the page was not resumed. Helpers also load airline and
 * airport names, build fare-rule HTML and add bank-account views grouped by country.
 */
package gr.elnovan.android.common

import android.animation.Animator
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher

import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.appcompat.app.ActionBar
import androidx.collection.ArrayMap
import androidx.core.app.NavUtils
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.crashlytics.android.Crashlytics

import gr.elnovan.android.commondata.Airport
import gr.elnovan.android.commondata.CommonDataUtils
import gr.elnovan.android.config.Configuration
import gr.elnovan.android.config.OnConfigurationUpdatedListener
import gr.elnovan.android.dialogs.AlertDialogFragment
import gr.elnovan.android.dialogs.ProgressDialogFragment
import gr.elnovan.android.extensions.context.UnsupportedVersion
import gr.elnovan.android.extensions.exception.isNetworkError
import gr.elnovan.android.extensions.fragment.clearKeepScreenOn
import gr.elnovan.android.extensions.fragment.existsActivityFor
import gr.elnovan.android.extensions.fragment.findChildFragmentById
import gr.elnovan.android.extensions.fragment.findChildFragmentByTag
import gr.elnovan.android.extensions.fragment.getLabelAndValue
import gr.elnovan.android.extensions.fragment.goToPlayStore
import gr.elnovan.android.extensions.fragment.intInArgs
import gr.elnovan.android.extensions.fragment.isViewCreated
import gr.elnovan.android.extensions.fragment.networkSettingsIntent
import gr.elnovan.android.extensions.fragment.postDelayed
import gr.elnovan.android.extensions.fragment.postOnPreDraw
import gr.elnovan.android.extensions.fragment.stringInArgs
import gr.elnovan.android.extensions.view.fadeVisibility
import gr.elnovan.android.extensions.view.resizeVisibility
import gr.elnovan.android.extensions.view.setMargins
import gr.elnovan.android.extensions.view.setVisibilityAndHeight
import gr.elnovan.android.extensions.view.showSnackBar
import gr.elnovan.android.extensions.view.setHtmlText
import gr.elnovan.android.extensions.view.inflate
import gr.elnovan.android.extensions.view.showChild
import gr.elnovan.android.flights.Airline
import gr.elnovan.android.flights.GetAirlineRequest
import gr.elnovan.android.ga.GATracker
import gr.elnovan.android.logger.Log
import gr.elnovan.android.netrequests.Cached
import gr.elnovan.android.netrequests.Failure
import gr.elnovan.android.netrequests.NetRequest
import gr.elnovan.android.netrequests.NetRequestResult
import gr.elnovan.android.netrequests.OfflineException
import gr.elnovan.android.netrequests.Success
import gr.elnovan.android.netrequests.netRequestManager
import gr.elnovan.android.settings.AppSettings
import gr.elnovan.android.threeds.ThreeDSFragment

import java.io.File

/**
 * Subclasses give their layout through layoutId instead of overriding onCreateView, which is final
 * here.
 */
abstract class PDFragment : Fragment(), AppPage,
        OnCurrencySelectedListener,
        AlertDialogFragment.OnClickListener,
        ProgressDialogFragment.OnClickListener {

    /**
     * Fully qualified name of the concrete subclass at runtime, not of PDFragment itself.
     */
    val LOG_TAG = this::class.java.name

    /**
     * Simple name of the concrete subclass; every lifecycle log line starts with it.
     */
    val CLASS_NAME = this::class.java.simpleName

    // Start with an empty arguments bundle
    init {
        // The delegated properties below read and write this bundle, so it has to exist before any
        // of them is assigned. Replacing arguments later drops values that were already written.
        arguments = Bundle()
    }

    /**
     * Kept in arguments so it survives recreation; onCreateView inflates it only when it is above
     * zero.
     */
    var layoutId by intInArgs("layoutId")
    /**
     * The default of -1 means no subtitle, because setTitle applies only values above zero.
     */
    var subtitleId by intInArgs("subtitleId", -1)
    /**
     * Used for page-view tracking, as a crash-report key and as this page's directory name in
     * persistSubdirectory.
     */
    var gaPageUrl by stringInArgs("gaPageUrl")

    /**
     * Non-null cast that relies on the bundle created in init.
     */
    val args: Bundle get() = arguments as Bundle

    /**
     * Lazy, so context is read on first use, not at construction, when there is none yet.
     */
    private val mAppSettings by lazy { AppSettings(context) }

    /**
     * True only from a onCreate with no saved state until the first onPause.
     */
    var isFirstTimeCreated = false
    /**
     * Set in onSaveInstanceState and cleared in each callback from onAttach through onResume;
     * while set, isStateSavedOrNoActivity turns every guarded call into a no-op.
     */
    private var mOnSaveInstanceStateCalled = false
    /**
     * Back-stack entry count recorded in onCreate, compared later by isRestoredFromBackstack.
     */
    private var mBackStackSize = 0
    /**
     * Name given to the last showProgressDialog call, cleared by dismissProgressDialog and stored
     * in the saved bundle.
     */
    private var mPendingRequest: String? = null
    /**
     * False from each onResume until the first pre-draw afterwards; isInteractingWithUser needs it
     * true.
     */
    private var mAreAllNonUserEventsHandled: Boolean = false

    // Path built from the page urls (or class names) of this fragment and its PDFragment parents, outermost first
    open val persistSubdirectory: String
        get() {
            // Walks up through PDFragment parents and stops at the first parent that is missing or
            // is not a PDFragment.
            var fragment: PDFragment? = this
            val dirPath = SpannableStringBuilder()
            while (fragment != null) {
                // A separator is added only when text already exists, so the path never starts or
                // ends with one.
                if (dirPath.isNotEmpty())
                    dirPath.insert(0, File.separator)
                // Inserting at index 0 puts outer fragments first: a child with gaPageUrl
                // "payment" inside a parent named BookingFragment that has no gaPageUrl gives
                // "BookingFragment/payment".
                dirPath.insert(0, fragment.gaPageUrl ?: fragment::class.java.simpleName)
                fragment = fragment.parentFragment as? PDFragment
            }
            return dirPath.toString()
        }

    /**
     * Get filename for persisting an object
     * Currently activity's simple-name is used as subdirectory
     * @param key required key
     * @return persist-friendly filename
     */
    fun getPersistFilename(key: String) =
            StringBuilder()
                    .append(context?.javaClass?.simpleName)
                    .append(File.separator)
                    .append(persistSubdirectory)
                    .toString().let { fragPartialPath ->
                        fragPartialPath + File.separator + key
                    }

    /**
     * Null when the fragment is detached or its host is not a PDActivity; most delegating members
     * below then return false, empty or null.
     */
    val pdActivity: PDActivity?
        get() = activity as? PDActivity
    fun <T : PDFragment> getCurrentPage(): T? = pdActivity?.getCurrentPage<T>()

    /**
     * Subclasses can set this false to make the fade and resize helpers change visibility at once.
     */
    var areAnimationsEnabled = true

    /**
     * Filled by runNowOrWhenResumed while the page is not resumed, run and emptied in onResume.
     */
    private val mOnResumeActions = mutableListOf<() -> Unit>()

    val countryManager get() = pdActivity?.countryManager

    /**
     * True only when a country manager exists and reports states for the code.
     */
    fun hasStates(iso2: CharSequence?) = countryManager?.hasStates(iso2) == true

    private val UNSUPPORTED_VERSION_DIALOG_TAG = "unsupportedVersionDialog"

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A fragment attached again after its state was saved is live once more, so the flag is
        // cleared.
        mOnSaveInstanceStateCalled = false
        Log.d("PDFragment lifecycle", CLASS_NAME + " onAttach")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("PDFragment lifecycle", CLASS_NAME + " onCreate")
        // Every crash report then carries the page URL of the last page that was created.
        Crashlytics.setString("gaPageUrl", gaPageUrl)
        if (savedInstanceState != null) {
            // Restores the request name so isRequestPending still answers correctly after
            // recreation.
            mPendingRequest = savedInstanceState.getString("pendingRequest")
        }
        // Recorded before this page is pushed on top of others; see isRestoredFromBackstack.
        mBackStackSize = fragmentManager?.backStackEntryCount ?: 0
        isFirstTimeCreated = savedInstanceState == null
        mOnSaveInstanceStateCalled = false
        // Persisted data is wiped only on a fresh start, so an instance rebuilt from saved state
        // keeps what it stored.
        if (isFirstTimeCreated) {
            clearPersisted()
        }
    }

    final override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        Log.d("PDFragment lifecycle", CLASS_NAME + " onCreateView")
        mOnSaveInstanceStateCalled = false
        // Returns no view when layoutId is unset or not above zero, which leaves the page without
        // a view.
        return layoutId?.takeIf { it > 0 }?.let { inflater.inflate(it, container, false) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.d("PDFragment lifecycle", CLASS_NAME + " onViewCreated")
        super.onViewCreated(view, savedInstanceState)
        // Registration lasts for the view's lifetime and is undone in onDestroyView.
        activity.let{it as? PDActivity}?.addOnCurrencySelectedListener(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mOnSaveInstanceStateCalled = false
        Log.d("PDFragment lifecycle", CLASS_NAME + " onActivityCreated")
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        mOnSaveInstanceStateCalled = false
        Log.d("PDFragment lifecycle", CLASS_NAME + " onViewStateRestored")
    }

    override fun onStart() {
        super.onStart()
        Log.d("PDFragment lifecycle", CLASS_NAME + " onStart")
        mOnSaveInstanceStateCalled = false
        // The host's action bar is shared by pages, so the up button, page view and title are set
        // again each time this page starts.
        pdActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(isHomeAsUpEnabled())
        GATracker.trackPageView(gaPageUrl)
        setTitle(pdActivity?.supportActionBar)
    }

    override fun onResume() {
        super.onResume()
        mOnSaveInstanceStateCalled = false
        Log.d("PDFragment lifecycle", CLASS_NAME + " onResume")
        // Actions queued while not resumed run in the order they were queued, then the queue is
        // emptied so none runs twice.
        for(action in mOnResumeActions) {
            action()
        }
        mOnResumeActions.clear()
        mAreAllNonUserEventsHandled = false
        // The flag becomes true only after the first frame draws, once restored view state has
        // been applied; the hook runs only if the page is still resumed, but the flag is set
        // either way.
        postOnPreDraw {
            if (isResumed)
                onAfterResumeViewStateFullyRestored()
            mAreAllNonUserEventsHandled = true
        }
    }

    /**
     * Hook for subclasses, called once per resume after the first pre-draw.
     */
    open fun onAfterResumeViewStateFullyRestored() {
        Log.d("PDFragment lifecycle", CLASS_NAME + " onAfterResumeViewStateFullyRestored")
    }

    override fun onPause() {
        super.onPause()
        Log.d("PDFragment lifecycle", CLASS_NAME + " onPause")
        // After the first pause, later resumes are no longer treated as a first creation.
        isFirstTimeCreated = false
    }

    override fun onStop() {
        super.onStop()
        Log.d("PDFragment lifecycle", CLASS_NAME + " onStop")
        // Undoes any keep-screen-on request when the page is no longer visible.
        clearKeepScreenOn()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.d("PDFragment lifecycle", CLASS_NAME + " onDestroyView")
        // Pairs with the registration in onViewCreated.
        pdActivity?.removeOnCurrencySelectedListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("PDFragment lifecycle", CLASS_NAME + " onDestroy")
        // dismissAnyProgressDialog checks saved state itself, so after onSaveInstanceState this
        // does not dismiss.
        dismissAnyProgressDialog()
    }


    override fun onDetach() {
        super.onDetach()
        Log.d("PDFragment lifecycle", CLASS_NAME + " onDetach")
    }

    /**
     * @return true if fragment is resumed and its restored view state has been fully handled
     */
    fun isInteractingWithUser() = isResumed && mAreAllNonUserEventsHandled

    fun getCurrentTitle() = pdActivity?.supportActionBar?.title

    override fun onSaveInstanceState(outState: Bundle) {
        // Set before saving so any guarded call from here on is skipped until a lifecycle callback
        // clears the flag.
        mOnSaveInstanceStateCalled = true
        super.onSaveInstanceState(outState)
        // Read back in onCreate.
        outState.putString("pendingRequest", mPendingRequest)
        Log.d("PDFragment lifecycle", CLASS_NAME + " onSaveInstanceState")
    }

    protected fun setBookingPathLocalizationSettings() {
        pdActivity?.setBookingPathLocalizationSettings()
    }

    protected fun resetBookingPathLocalizationSettings() {
        pdActivity?.resetBookingPathLocalizationSettings()
    }

    protected fun setResultCurrencies(resultCurrencies: Collection<String>?) {
        pdActivity?.setResultCurrencies(resultCurrencies)
    }

    protected open fun resetResultCurrencies() {
        pdActivity?.resetResultCurrencies()
    }

    /**
     * True when the stack is now shorter than when this page was created: recorded 3 and now 2
     * gives true, recorded 3 and still 3 gives false.
     */
    fun isRestoredFromBackstack(): Boolean = mBackStackSize > (fragmentManager?.backStackEntryCount ?: 0)

    /**
     * Hook for subclasses, called from onCreate only on a fresh start.
     */
    protected open fun clearPersisted() {}

    override fun setTitle(actionBar: ActionBar?) {
        // A subtitleId of zero or below leaves the current subtitle unchanged.
        if (subtitleId > 0) {
            actionBar?.setSubtitle(subtitleId)
        }
    }

    /**
     * False when there is no PDActivity host, whatever services the device has.
     */
    fun isGooglePlayServicesAvailable(): Boolean = pdActivity?.isGooglePlayServicesAvailable() == true

    fun isGooglePlayServicesAvailable(showDialog: Boolean): Boolean = pdActivity?.isGooglePlayServicesAvailable(showDialog) == true

    fun setOn3DSAuthListener(l: ThreeDSFragment.On3DSAuthListener?) = pdActivity?.setOn3DSAuthListener(l)

    /**
     * This and the email getters below give an empty string when there is no PDActivity host.
     */
    val supportPhoneNumber get() = pdActivity?.supportPhoneNumber ?: ""

    val infoEmail get() = pdActivity?.infoEmail ?: ""

    val flightsEmail get() = pdActivity?.flightsEmail ?: ""

    val hotelsEmail get() = pdActivity?.hotelsEmail ?: ""

    val ferriesEmail get() = pdActivity?.ferriesEmail ?: ""

    val carsEmail get() = pdActivity?.carsEmail ?: ""

    val insuranceEmail get() = pdActivity?.insuranceEmail ?: ""

    /**
     * Falls back to true, unlike the other getters here, which fall back to empty or null.
     */
    fun showTaxOffice(): Boolean = pdActivity?.showTaxOffice() ?: true

    val supportWorkingHours get() = pdActivity?.supportWorkingHours ?: emptyList()

    val officeAddress get() = pdActivity?.officeAddress

    /**
     * True only when the activity returns a list and it is not empty.
     */
    fun hasActiveBankAccountsFor(currencyCode: String?) = getActiveBankAccountsFor(currencyCode)?.isNotEmpty() == true

    fun getActiveBankAccountsFor(currencyCode: String?) = pdActivity?.getActiveBankAccountsFor(currencyCode)

    protected fun getBrand() = pdActivity?.brand

    protected val signInUrl get() = pdActivity?.signInUrl

    protected val signInBounceUrl get() = pdActivity?.signInBounceUrl

    protected val configuration get() = pdActivity?.configuration

    fun addOnConfigurationUpdateListener(l: OnConfigurationUpdatedListener) {
        pdActivity?.addOnConfigurationUpdateListener(l)
    }

    protected fun removeOnConfigurationUpdateListener(l: OnConfigurationUpdatedListener) {
        pdActivity?.removeOnConfigurationUpdateListener(l)
    }

    /**
     * Navigates to another page (Fragment) while saving backstack
     * @param page Fragment to navigate to
     */
    fun navigateToPage(page: PDFragment) {
        // Navigation commits fragment transactions, which throw once state is saved, so it is
        // skipped silently instead.
        if (isStateSavedOrNoActivity())
            return
        pdActivity?.navigateToPage(page)
    }

    /**
     * Navigates side to another page (Fragment)
     * @param page Fragment to navigate to
     */
    fun navigateToSidePage(page: PDFragment) {
        if (isStateSavedOrNoActivity())
            return
        pdActivity?.navigateToSidePage(page)
    }

    /**
     * Waits 100 ms and then goes back; navigateToBackPage checks state again when it runs.
     */
    protected fun scheduleToGoBack() = postDelayed(100L) { navigateToBackPage() }

    /**
     * Navigate back to the previous page
     */
    fun navigateToBackPage() {
        if (isStateSavedOrNoActivity())
            return
        pdActivity?.navigateToBackPage()
    }

    /**
     * Navigate to other page without adding to backstack.
     * This effectively substitute this page with the specified page
     * @param page specified page
     */
    fun navigateToPageNoBack(page: PDFragment) {
        if (isStateSavedOrNoActivity())
            return
        pdActivity?.navigateToPageNoBack(page)
    }

    /**
     * OfflineException gets the offline warning and any other network error the generic network
     * message; UnsupportedVersion opens the upgrade dialog; everything else shows the service
     * error.
     */
    open fun onAnyRequestFailure(error: Exception) {
        Log.e(CLASS_NAME, "${error::class.java.simpleName}: ${error.message}")
        when {
            error.isNetworkError() -> showNetworkErrorDialog(if (error is OfflineException) R.string.offline_warning else R.string.network_error)
            error is UnsupportedVersion -> showUnsupportedVersionDialog()
            else -> showErrorDialog(R.string.service_error)
        }
    }

    /**
     * Guard used before every UI change or transaction, covering saved state, detach, removal and
     * a host activity that has saved state or is finishing.
     */
    fun isStateSavedOrNoActivity() = mOnSaveInstanceStateCalled || isDetached || isRemoving || !isAdded || isActivityStateSavedOrFinishing()

    fun isActivityStateSavedOrFinishing() = pdActivity?.isStateSavedOrFinishing() == true

    fun showProgressDialog(requestName: String, @StringRes titleId: Int = 0, showCancel: Boolean = false) {
        // Recorded before the guard, so the pending request is remembered and saved even when the
        // dialog cannot be shown.
        mPendingRequest = requestName
        if (isStateSavedOrNoActivity()) {
            return
        }
        // Only one dialog tagged "progress" exists; executing pending transactions right away
        // makes it findable at once, so a second quick call does not add another.
        if (!isProgressDialogShowing) {
            ProgressDialogFragment(titleId, showCancel).show(childFragmentManager, "progress")
            childFragmentManager.executePendingTransactions()
        }
    }

    fun dismissProgressDialog(requestName: String? = null) {
        // Clears the pending request whatever name is passed, then dismisses the dialog.
        mPendingRequest = null
        dismissAnyProgressDialog()
    }

    private fun dismissAnyProgressDialog() {
        if (!isStateSavedOrNoActivity()) {
            getDialog<DialogFragment>("progress")?.run {
                // Executing pending transactions removes the dialog at once, so a following
                // showProgressDialog does not still find the old one.
                dismissAllowingStateLoss()
                this@PDFragment.childFragmentManager.executePendingTransactions()
            }
        }
    }

    override fun onClick(dialog: ProgressDialogFragment, which: Int) {
        // The negative button is the user's cancel: the dialog closes, network requests are
        // cancelled, then subclasses are told.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            dismissProgressDialog(null)
            ignoreAndCancelAllRequests()
            onUserDismissProgressDialog(dialog)
        }
    }

    /**
     * Hook for subclasses, called only after a cancel from the progress dialog.
     */
    open fun onUserDismissProgressDialog(dialog: ProgressDialogFragment) {}

    fun isRequestPending() = mPendingRequest != null

    /**
     * True only when a request is pending and its name equals requestName.
     */
    fun isRequestPending(requestName: String) = mPendingRequest?.equals(requestName) == true

    protected fun isDialogShowing(dialogTag: String) = getDialog<DialogFragment>(dialogTag) != null

    val isProgressDialogShowing get() = isDialogShowing("progress")

    /**
     * The cast is unchecked, so a wrong T fails only where the caller uses the result.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : DialogFragment> getDialog(dialogTag: String): T? =
            findChildFragmentByTag(dialogTag) as T?

    fun showErrorDialog(
            @StringRes msgId: Int
    ) {
        if (isStateSavedOrNoActivity())
            return
        // Every dialog helper from here on is skipped while isStateSavedOrNoActivity is true.
        AlertDialogFragment.ErrorBuilder(childFragmentManager)
                .setMessage(msgId)
                .show()
    }

    fun showErrorDialog(
            msgText: CharSequence?
    ) {
        if (isStateSavedOrNoActivity())
            return
        AlertDialogFragment.ErrorBuilder(childFragmentManager).setMessage(msgText).show()
    }

    fun showInfoDialog(
            @StringRes titleId: Int,
            @StringRes msgId: Int
    ) {
        if (isStateSavedOrNoActivity())
            return
        AlertDialogFragment.InfoBuilder(childFragmentManager)
                .setTitle(titleId)
                .setMessage(msgId)
                .show()
    }

    fun showInfoDialog(
            @StringRes titleId: Int,
            msg: CharSequence
    ) {
        if (isStateSavedOrNoActivity())
            return
        AlertDialogFragment.InfoBuilder(childFragmentManager)
                .setTitle(titleId)
                .setMessage(msg)
                .show()
    }

    fun showInfoDialog(
            title: CharSequence,
            msg: CharSequence
    ) {
        if (isStateSavedOrNoActivity())
            return
        AlertDialogFragment.InfoBuilder(childFragmentManager)
                .setTitle(title)
                .setMessage(msg)
                .show()
    }

    protected fun showSnackBar(@StringRes textId: Int) {
        if (isStateSavedOrNoActivity())
            return
        showSnackBar(getString(textId))
    }

    protected fun showSnackBar(msg: CharSequence) {
        if (isStateSavedOrNoActivity())
            return
        // Shown on this fragment's own view.
        view.showSnackBar(msg)
    }

    /**
     * The alert variants currently show the same plain snackbar.
     */
    protected fun showSnackBarAlert(msg: CharSequence) {
        showSnackBar(msg)
    }

    protected fun showSnackBarAlert(@StringRes textId: Int) {
        showSnackBar(textId)
    }

    private fun showNetworkErrorDialog(
            @StringRes errMsgId: Int
    ) {
        // The fixed tag keeps several failing requests from stacking network error dialogs.
        if (isStateSavedOrNoActivity() || isDialogShowing("networkErrorDialog"))
            return
        AlertDialogFragment.ErrorBuilder(childFragmentManager)
                .setMessage(errMsgId)
                .setTag("networkErrorDialog")
                .setPositiveButton(R.string.ok)
                .run {
                            // The network-settings button is added only when some activity can
                            // handle networkSettingsIntent.
                            if (existsActivityFor(networkSettingsIntent))
                                    setNeutralButton(R.string.network_settings)
                                    else this
                        }
                .show()
    }

    private fun showUnsupportedVersionDialog() {
        // The tag likewise keeps this dialog from being shown more than once.
        if (isStateSavedOrNoActivity() || isDialogShowing(UNSUPPORTED_VERSION_DIALOG_TAG))
            return
        AlertDialogFragment.ErrorBuilder(childFragmentManager)
                .setMessage(R.string.unsupported_version)
                .setTag(UNSUPPORTED_VERSION_DIALOG_TAG)
                .setPositiveButton(R.string.upgrade)
                .setNegativeButton(android.R.string.cancel)
                .show()
    }

    override fun onClick(dialog: AlertDialogFragment, which: Int) {
        val tag = dialog.tag
        // Untagged dialogs, and any click after state is saved, are ignored, which leaves the
        // dialog open.
        if (tag == null || isStateSavedOrNoActivity() == true)
            return
        when (tag) {
            "networkErrorDialog" -> {
                dialog.dismiss()
                // Neutral is the network-settings button added in showNetworkErrorDialog.
                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    startActivity(networkSettingsIntent)
                }
            }
            UNSUPPORTED_VERSION_DIALOG_TAG -> {
                dialog.dismiss()
                // Positive is the upgrade button; cancel only dismisses.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    goToPlayStore()
                }
            }
            else -> {
                dialog.dismiss()
            }
        }
    }

    /**
     * Runs the request on the calling thread and sends a Failure result to onAnyRequestFailure
     * before returning.
     */
    @Throws(Exception::class)
    fun <T> executeInThisThread(req: NetRequest<T>): T? =
            req.executeInThisThread { if (it is Failure) onAnyRequestFailure(it.error) }

    override val fragment: Fragment
        get() = this

    /**
     * Get the up-page of this page instance
     * @return a new up-page to navigate to, or null if this page has no up-pages
     */
    open fun createUpPage(): PDFragment? = null

    /**
     * Checks if this page is the initial page of the application.
     * @return true if page is the initial page, otherwise false
     */
    open fun isInitialPage(): Boolean = pdActivity?.getCurrentPage<PDFragment>() == this &&
            pdActivity?.supportFragmentManager?.backStackEntryCount == 0

    /**
     * Navigation Up from this page
     * @return true if navigation up has been handled, otherwise false
     */
    override fun onNavigationUp(): Boolean {
        // A page that is not the initial one goes back. The initial top-level page moves up to the
        // parent activity through NavUtils. Other initial pages go to createUpPage. Returns false
        // when no parent activity or up page exists.
        if (!isInitialPage()) {
            navigateToBackPage()
            return true
        }
        if (isTopLevelPage()) {
            val hostActivity = activity ?: return false
            val parentActivityIntent = NavUtils.getParentActivityIntent(hostActivity) ?: return false
            NavUtils.navigateUpTo(hostActivity, parentActivityIntent)
        } else {
            navigateToUpPage(createUpPage() ?: return false)
        }
        return true
    }

    /**
     * Read in onStart to show or hide the action bar's up button.
     */
    open fun isHomeAsUpEnabled(): Boolean = true

    override fun isTopLevelPage(): Boolean = false

    /**
     * Navigate to specified up-page
     */
    private fun navigateToUpPage(page: PDFragment) {
        if (this.isStateSavedOrNoActivity())
            return
        pdActivity?.navigateToUpPage(page)
    }

    /**
     * False means this page does not consume back presses.
     */
    override fun onBackPressed(): Boolean {
        return false
    }

    /**
     * Post an action to run now or when fragment is resumed
     * @param action action to run
     */
    fun runNowOrWhenResumed(action: () -> Unit) {
        // Queued actions run in onResume, so they never run while the page is paused or stopped.
        if (isResumed)
            action()
        else
            mOnResumeActions += action
    }

    fun View?.resizeOrSetVisibleIf(visible: Boolean): Animator? =
            resizeOrSetVisibility(if (visible) View.VISIBLE else View.GONE)

    /**
     * Animates only when the user is interacting and animations are on; otherwise it applies the
     * change at once and returns null, so callers know there is no animator.
     */
    fun View?.resizeOrSetVisibility(visibility: Int): Animator? =
            if (isInteractingWithUser() && areAnimationsEnabled)
                this.resizeVisibility(visibility)
            else {
                this.setVisibilityAndHeight(visibility)
                null
            }

    fun View?.fadeOrSetVisibleIf(visible: Boolean): Animator? =
            fadeOrSetVisibility(if (visible) View.VISIBLE else View.GONE)

    fun View?.fadeOrSetVisibility(visibility: Int): Animator? =
            if (isInteractingWithUser() && areAnimationsEnabled) {
                this.fadeVisibility(visibility)
            } else {
                // A null view is ignored.
                this?.visibility = visibility
                null
            }

    fun setTextIfHasTagAndFadeIn(view: TextView?, tag: Any?, text: String?) {
        // The tag marks the request that last targeted this view, so a stale result whose tag no
        // longer matches is dropped; the tag is then cleared.
        if (tag == view?.tag) {
            setTextAndFadeIn(view, text)
            view?.tag = null
        }
    }

    fun setTextAndFadeIn(view: TextView?, name: String?) {
        if (isStateSavedOrNoActivity())
            return
        view?.text = name
        view.fadeVisibility(View.VISIBLE)
    }

    fun goToHomePage() {
        // Starts the host activity's own class afresh, with the navigation drawer requested, and
        // finishes the current one.
        startActivity(Intent(activity?.applicationContext, activity?.javaClass).showNavigationalDrawer())
        activity?.finish()
    }

    /**
     * A null from the factory adds nothing. The commit is asynchronous, so the returned fragment
     * is not yet attached, and when state is saved it is returned without being added.
     */
    open fun <T : Fragment> addChild(
            @IdRes containerId: Int, tag: String? = null, createFragment: () -> T?
    ): T? = createFragment.invoke()?.also {
        transaction { add(containerId, it, tag) }
    }

    fun <T : Fragment> findOrAddChild(
            @IdRes containerId: Int, tag: String? = null, createFragment: () -> T?): T? =
            findChildFragmentById(containerId) ?: addChild(containerId, tag, createFragment)

    open fun removeChild(f: Fragment?) = f?.run { transaction { remove(this@run) } }

    /**
     * Same as removeChild, but committed with commitNow, so the child is gone when this returns.
     */
    open fun removeChildNow(f: Fragment?) = f?.run {transactionNow { remove(this@run) }}

    open fun hideChild(f: Fragment?) = f?.run { transaction { hide(this@run) } }

    open fun showChild(f: Fragment?) = f?.run { transaction { show(this@run) } }

    private fun transaction(action: FragmentTransaction.() -> FragmentTransaction) {
        if (isStateSavedOrNoActivity())
            return
        // commit is asynchronous; the change applies on a later pass of the main thread.
        childFragmentManager.beginTransaction().action().commit()
    }

    private fun transactionNow(action: (FragmentTransaction.() -> FragmentTransaction)?) {
        // A null action is skipped along with the saved-state case.
        if (action == null || isStateSavedOrNoActivity())
            return
        childFragmentManager.beginTransaction().action().commitNow()
    }

    /**
     * Callback for when a currency is selected
     */
    override fun onCurrencySelected(currencyCode: String) {
    }

    fun ignoreAndCancelAllRequests() {
        // Delegates to the shared netRequestManager's cancelAllRequests.
        netRequestManager.cancelAllRequests()
    }

    fun TextView.setAirline(
            airlineId: String?
    ) {
        // Failure shows the raw airlineId with a fade, Cached shows the name at once without
        // animation, and Success fades the name in.
        val callback = { result: NetRequestResult<Airline> ->
            when (result) {
                is Failure -> setTextAndFadeIn(this, airlineId)
                is Cached ->{
                    text = result.data.Name
                    visibility = View.VISIBLE
                }
                is Success -> setTextAndFadeIn(this, result.data.Name)
            }
        }
        // The tag holds the latest callback, so when setAirline is called again on the same view,
        // results from the older lookup are dropped.
        this.tag = callback
        getAirline(airlineId) {
            if (this.tag == callback)
                callback(it)
        }
    }

    /**
     * Open so subclasses can supply airline results differently.
     */
    protected open fun getAirline(
            airlineId: String?,
            callback: (NetRequestResult<Airline>) -> Unit
    ) {
        GetAirlineRequest(activity, airlineId).execute(callback)
    }

    /**
     * The lookup runs against the host activity, which is null once detached.
     */
    fun getAirportByIata(iata: String?, c: (NetRequestResult<Airport>) -> Unit) =
            CommonDataUtils.getAirportByIata(activity, iata, c)

    fun getAirportsByIata(iataList: List<String>, c: (Map<String, Airport>?, isCached: Boolean) -> Unit) =
            CommonDataUtils.getAirportsByIata(activity, iataList, c)

    fun getAirportsByIata(search: FlightsSearch, c: (Map<String, Airport>?, isCached: Boolean) -> Unit) =
            CommonDataUtils.getAirportsByIata(activity, search, c)

    /**
     * Nothing happens for a null search. The title is set later from the callback, and only if the
     * view still exists and state is not saved.
     */
    fun ActionBar?.setTitleToCities(search: FlightsSearch?) {
        if (search !== null)
            getAirportsByIata(search) { airportsMap, isCached ->
                if (airportsMap !== null && isViewCreated()) {
                    // A city missing from the map falls back to its code, so with no entry for
                    // "ATH" the title shows "ATH".
                    var departureCity = airportsMap[search.outDepartureAirport]?.cityName
                            ?: search.outDepartureAirport
                    val arrivalCity = airportsMap[search.outArrivalAirport]?.cityName
                            ?: search.outArrivalAirport

                    // One-way and round-trip searches use different title formats.
                    val newTitle = getString(
                            if (search.isOneWay) R.string.from_to_oneway else R.string.from_to_roundtrip, departureCity, arrivalCity)
                    if (!isStateSavedOrNoActivity())
                        this?.title = newTitle
                }
            }
    }

    /**
     * Builds HTML, not plain text: an intro line and then a bullet list. The contact-airline
     * bullet is first when the airline handles support. Returns empty when state is saved, since
     * getString needs an attached fragment.
     */
    protected fun getDefaultFareRulesText(isCustomerSupportByAirline: Boolean): CharSequence {
        if (isStateSavedOrNoActivity())
            return ""
        val builder = StringBuilder(getString(R.string.default_fare_rule_1)).apply {
            append("<br/><br/><ul>")
            append("<li>")
            if (isCustomerSupportByAirline) {
                append(getString(R.string.contact_airline_directly))
                append("</li>")
                append("<li>")
            }
            append(getString(R.string.default_fare_rule_2))
            append("</li>")
            append("<li>")
            append(getString(R.string.default_fare_rule_3))
            append("</li>")
            append("<li>")
            append(getString(R.string.default_fare_rule_4))
            append("</li>")
            append("<li>")
            append(getString(R.string.default_fare_rule_5))
            append("</li>")
            append("</ul>")
        }
        return builder
    }

    protected fun setFareRulesDialogText(text: CharSequence?) {
        // Links are added after the text is set, because Linkify scans the text the view already
        // has.
        fareRulesDialog?.findViewById<TextView>(R.id.text)?.run {
            setText(text)
            Linkify.addLinks(this, Linkify.WEB_URLS)
        }
        fareRulesDialog?.findViewById<ViewSwitcher>(R.id.viewSwitcher)?.let {
            // Switches the dialog's ViewSwitcher to the child with id content.
            it.showChild(it.findViewById<View>(R.id.content))
        }
    }

    /**
     * Null when no dialog with the tag "fareRulesDialog" is attached.
     */
    val fareRulesDialog get() = getDialog<AlertDialogFragment>("fareRulesDialog")

    protected val isFareRulesDialogShowing get() = isDialogShowing("fareRulesDialog")

    interface OnSelectedListener<T> {
        fun onSelected(t: T)
    }

    interface OnListUpdatedListener<T> {
        fun onListUpdated(list: List<T>)
    }

    /**
     * Click listener that opens the store page.
     */
    inner class RateUsListener : View.OnClickListener {
        override fun onClick(v: View) {
            goToPlayStore()
        }
    }

    /**
     * Click listener that restarts the app at the home page.
     */
    inner class GoToHomePageListener : View.OnClickListener {
        override fun onClick(v: View) {
            goToHomePage()
        }
    }

    /**
     * Adds to the container, grouped by country, a view for each active bank account
     * with its bank icon and its account information as html
     * @param container the container view to add bank accounts views
     * @param currencyCode the currencyCode in which payment will be made
     */
    fun addBankAccountsViewsFor(currencyCode: String?, container: ViewGroup) {
        // Returns early with no views when the list is null or empty. Accounts are grouped by
        // country and keep their input order within a country, while countries follow ArrayMap's
        // key order, not the order accounts arrive in.
        val map = getActiveBankAccountsFor(currencyCode)?.takeIf { it.isNotEmpty() }?.let { accounts ->
            ArrayMap<String, MutableList<Configuration.BankAccount>>().apply {
                accounts.forEach { account ->
                    if (!this.containsKey(account.country)) {
                        this[account.country] = mutableListOf()
                    }
                    this[account.country]?.plusAssign(account)
                }
            }
        } ?: return
        for ((iso2, bankAccounts) in map) {
            addCountryBankAccountsViews(container, iso2, bankAccounts)
        }
    }

    private fun addCountryBankAccountsViews(container: ViewGroup, countryIso: String, bankAccounts: MutableList<Configuration.BankAccount>) {
        // Each country gets a bold header followed by one inflated view per account, each with a
        // top margin of 12.
        addCountryNameView(container, countryIso)
        bankAccounts.forEach { account ->
            container.inflate<View>(R.layout.bank_account_info) {
                Edilg.with(activity).load(account.bankIconUrl).into(findViewById<ImageView>(R.id.bankLogo))
                findViewById<TextView>(R.id.bankAccountInfo).setHtmlText(getBankAccount(account))
                setMargins(0, 12, 0, 0)
            }
        }
    }

    private fun addCountryNameView(container: ViewGroup, countryIso: String) {
        TextView(activity).apply {
            text = getCountryNameOrIso2(countryIso)
            setTypeface(typeface, Typeface.BOLD)
            // Margins are set after addView, since a new TextView gets layout params only from its
            // container.
            container.addView(this)
            setMargins(0, 12, 0, 0)
        }
    }

    /**
     * Shows the raw ISO code when there is no country manager or the code is unknown.
     */
    private fun getCountryNameOrIso2(countryIso2: String): String = countryManager?.getCountryByIso2(countryIso2)?.name ?: countryIso2

    /**
     * Details are joined with <br/> because setHtmlText renders the result as HTML.
     */
    private fun getBankAccount(bankAccount: Configuration.BankAccount) = getString(R.string.bank_account_info,
            bankAccount.bankName,
            getBankAccountDetails(bankAccount).joinToString(separator = "<br/>"))

    private fun getBankAccountDetails(bankAccount: Configuration.BankAccount): MutableList<String> {
        // Only fields that are not null become lines, in the order beneficiary, account number
        // with currency, IBAN, BIC; an account with only IBAN and BIC gives two lines.
        val details = mutableListOf<String>()
        bankAccount.beneficiary?.also {
            details += getLabelAndValue(R.string.beneficiary, it) }
        bankAccount.accountNumber?.also {
            details += getString(R.string.account_number_in_currency, getString(R.string.account_number),
                    it, bankAccount.currency)
        }
        bankAccount.iban?.also { details += getLabelAndValue(R.string.iban, it) }
        bankAccount.bic?.also { details += getLabelAndValue(R.string.bic, it) }
        return details
    }
}
