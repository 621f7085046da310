// Stand-in for AdWords conversion tracking's AdWordsConversionReporter: keeps the conversions reported to it, in memory; sends nothing.
package com.google.ads.conversiontracking

import android.content.Context
import android.net.Uri

object AdWordsConversionReporter {

    /** Conversion id, label and value of each report, oldest first. */
    internal val reports = mutableListOf<List<String?>>()

    @JvmStatic
    fun reportWithConversionId(context: Context, conversionId: String?, label: String?, value: String?, isRepeatable: Boolean) {
        // Records the report rather than sending it, and ignores isRepeatable, so every call adds
        // an entry.
        reports += listOf(conversionId, label, value)
    }

    @JvmStatic
    fun registerReferrer(context: Context, uri: Uri?) {}
}
