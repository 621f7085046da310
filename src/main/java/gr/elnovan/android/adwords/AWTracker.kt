/*
 * Reports app-install and flight-sale conversions to AdWords for each campaign that the
 * configuration lists under the matching type, and registers a launching URI as a referrer. The
 * public entry points do nothing for a null activity, and track does nothing when the activity's
 * configuration is null.
 */
package gr.elnovan.android.adwords

import android.content.Context

import com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter
import com.google.ads.conversiontracking.AdWordsConversionReporter

import gr.elnovan.android.common.PDActivity
import gr.elnovan.android.config.Configuration
import gr.elnovan.android.logger.Log
import gr.elnovan.android.money.Money

object AWTracker {
    private val TAG = AWTracker::class.java.simpleName

    private val CAMPAIGN_TYPE_FIRST_OPEN = "first_open"
    private val CAMPAIGN_TYPE_FLIGHTS_SALE = "flights_sale"

    fun trackInstallation(activity: PDActivity?) {
        if (activity != null) {
            // An install carries no purchase value, so the cost becomes "0" and the third-party
            // callback flag is false.
            track(CAMPAIGN_TYPE_FIRST_OPEN, activity.applicationContext, activity.configuration, null, false)
        }
    }

    fun trackFlightsSale(activity: PDActivity?, totalCost: Money?) {
        if (activity != null) {
            // A sale passes its total, which track converts to EUR, and asks for the third-party
            // callback.
            track(CAMPAIGN_TYPE_FLIGHTS_SALE, activity.applicationContext, activity.configuration, totalCost, true)
        }
    }

    private fun track(campaignType: String, context: Context, config: Configuration?, costWithoutPortal: Money?, firePiggybackAdCallToThirdPartyCallback: Boolean) {
        if (config == null) return
        val campaignItems = config.getCampaignsByType(campaignType)
        // Conversion value is reported in EUR, falling back to "0" when unknown
        val cost = costWithoutPortal?.inEUR()?.toString() ?: "0"

        for (item in campaignItems) {
            // Automated usage reporting is disabled for each campaign id before its conversion is
            // reported.
            AdWordsAutomatedUsageReporter.disableAutomatedUsageReporting(context, item.campaignId)

            AdWordsConversionReporter.reportWithConversionId(context, item.campaignId, item.campaignLabel, cost, firePiggybackAdCallToThirdPartyCallback)
        }
    }


    fun registerDeepLink(activity: PDActivity?) {
        if (activity == null) return

        //get URL
        val intent = activity.getIntent()
        val referringURI = intent.getData()
        // Only intents that carry a data URI are registered as referrers.
        if (referringURI != null) {
            Log.d(TAG, "Started through URI: " + referringURI.toString())
            AdWordsConversionReporter.registerReferrer(activity.getApplicationContext(), referringURI)
        }
    }
}
