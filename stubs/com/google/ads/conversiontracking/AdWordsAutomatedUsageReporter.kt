// Stand-in for AdWords conversion tracking's AdWordsAutomatedUsageReporter: does nothing.
package com.google.ads.conversiontracking

import android.content.Context

object AdWordsAutomatedUsageReporter {

    @JvmStatic
    fun disableAutomatedUsageReporting(context: Context, conversionId: String?) {}
}
