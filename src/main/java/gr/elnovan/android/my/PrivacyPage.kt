/*
 * Shows the signed-in user's four email consent checkboxes, loads their states over the network,
 * and sends all four back whenever one changes. Loading runs from getConsents to a success or
 * failure handler, which switches the view animator between the progress bar, the consent list and
 * a retry button. The boxes are filled before listeners are attached. Each change then builds a
 * store request that is scheduled rather than sent, and onStop flushes pending requests.
 */
package gr.elnovan.android.my

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.ViewAnimator
import androidx.appcompat.app.ActionBar
import gr.elnovan.android.datetime.seconds
import gr.elnovan.android.extensions.fragment.isViewCreated
import gr.elnovan.android.extensions.view.showChild
import gr.elnovan.android.netrequests.Failure
import gr.elnovan.android.netrequests.NetRequest
import gr.elnovan.android.netrequests.Success
import gr.elnovan.android.settings.AppAccountSettings
import gr.elnovan.android.widget.CheckedTextViewsCheckBox
import gr.elnovan.android.widget.CheckedViewGroup

class PrivacyPage : MyFragment()
{

    init
    {
        layoutId = R.layout.my_privacy
        gaPageUrl = "/my/account/privacy"
    }

    /**
     * Read from the base fragment's settings on every access; it is null when there is no user or
     * email, and storeConsents then does nothing.
     */
    private val userEmail
        get() = mAppSettings.user?.email


    override fun setTitle(actionBar: ActionBar?)
    {
        actionBar?.setTitle(getString(R.string.privacy))
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    )
    {
        super.onViewCreated(view, savedInstanceState)

        getConsents()

        // Retry repeats the whole load, including showing the progress bar again.
        requireView().findViewById<Button>(R.id.retryButton).setOnClickListener {
            getConsents()
        }
    }

    override fun onStop()
    {
        super.onStop()
        // When the page stops, store requests scheduled by toggling are pushed out now instead of
        // waiting for their delay.
        NetRequest.executeScheduledNow()
    }

    private fun getConsents()
    {
        // Without an email there is nothing to load, and the animator keeps whichever child it was
        // already showing.
        val userEmail = AppAccountSettings(context).user?.email ?: return
        // Every view access is guarded, because the result callback may arrive after the view has
        // been destroyed.
        if (isViewCreated())
        {
            requireView().findViewById<ViewAnimator>(R.id.viewAnimator)
                .showChild(requireView().findViewById<ProgressBar>(R.id.progress))
        }

        // When offline a cached response is used, so the boxes may show the last known states.
        GetConsentRequest(
            context,
            userEmail
        ).executeOrGetFromCacheIfOffline {
            when (it)
            {
                is Success -> onGetConsentsSuccess(it.data.records)
                is Failure ->
                {
                    val error = it.error
                    // No consents stored yet for this user
                    if (error is NetRequest.HttpError && error.isNotFound())
                        onGetConsentsSuccess(listOf())
                    else
                        onGetConsentsFailure(error)
                }
            }
        }
    }

    private fun onGetConsentsSuccess(consents: List<GetConsentRecord>?)
    {
        // The boxes are filled before any listener exists, so that loading their states is not
        // treated as a user change that calls storeConsents.
        setConsents(consents)
        setupListeners()
        if (isViewCreated())
        {
            requireView().findViewById<ViewAnimator>(R.id.viewAnimator)
                .showChild(requireView().findViewById<ScrollView>(R.id.consents))
        }
    }

    private fun onGetConsentsFailure(error: Exception)
    {
        onAnyRequestFailure(error)
        if (isViewCreated())
        {
            requireView().findViewById<ViewAnimator>(R.id.viewAnimator)
                .showChild(requireView().findViewById<Button>(R.id.retryButton))
        }
    }

    private fun setConsents(consents: List<GetConsentRecord>?)
    {
        if (!isViewCreated())
            return
        // A missing record defaults to checked: after a not-found response the list is empty, so
        // all four boxes come up checked.
        requireView().findViewById<CheckedTextViewsCheckBox>(R.id.newsletters).setChecked(consents?.find { it.isNewsletter }?.status ?: true)
        requireView().findViewById<CheckedTextViewsCheckBox>(R.id.postSales).setChecked(consents?.find { it.isPostSales }?.status ?: true)
        requireView().findViewById<CheckedTextViewsCheckBox>(R.id.cartAbandonmentEmails).setChecked(consents?.find { it.isCartAbandonment }?.status ?: true)
        requireView().findViewById<CheckedTextViewsCheckBox>(R.id.flightrightEmails).setChecked(consents?.find { it.isFlightright }?.status ?: true)
    }

    private fun setupListeners()
    {
        if (!isViewCreated())
            return

        // One listener serves all four boxes, and any change sends the full set of four states,
        // not just the one that changed.
        val listener = object : CheckedViewGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(view: CheckedViewGroup, isChecked: Boolean) {
                storeConsents()
            }
        }

        requireView().findViewById<CheckedTextViewsCheckBox>(R.id.newsletters).setOnCheckedChangeListener(listener)
        requireView().findViewById<CheckedTextViewsCheckBox>(R.id.postSales).setOnCheckedChangeListener(listener)
        requireView().findViewById<CheckedTextViewsCheckBox>(R.id.cartAbandonmentEmails).setOnCheckedChangeListener(listener)
        requireView().findViewById<CheckedTextViewsCheckBox>(R.id.flightrightEmails).setOnCheckedChangeListener(listener)
    }

    private fun storeConsents()
    {
        val email = userEmail ?: return
        // This is null when the fragment has no activity, and the request is still built with it.
        val localization = myActivity?.createLocalizationSettings()?.toMy()
        val newsletters: Boolean = requireView().findViewById<CheckedTextViewsCheckBox>(R.id.newsletters).isChecked()
        val postSales: Boolean = requireView().findViewById<CheckedTextViewsCheckBox>(R.id.postSales).isChecked()
        val cartAbandonmentEmails: Boolean = requireView().findViewById<CheckedTextViewsCheckBox>(R.id.cartAbandonmentEmails).isChecked()
        val flightrightEmails: Boolean = requireView().findViewById<CheckedTextViewsCheckBox>(R.id.flightrightEmails).isChecked()
        StoreConsentRequest(
            context,
            email,
            localization,
            newsletters,
            postSales,
            cartAbandonmentEmails,
            flightrightEmails,
        ).onConnected {
            // The request is scheduled with the email and a five-second value rather than executed
            // directly; onStop runs scheduled requests at once.
            it.scheduleForExecution(email, true, 5.seconds.inMillis) {}
        }
    }
}
