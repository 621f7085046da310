// Stand-in for AdWords conversion tracking's AdWordsConversionReporter: reports nothing.
package com.google.ads.conversiontracking

import android.content.Context
import android.net.Uri

object AdWordsConversionReporter {

    @JvmStatic
    fun reportWithConversionId(context: Context, conversionId: String?, label: String?, value: String?, isRepeatable: Boolean) {}

    @JvmStatic
    fun registerReferrer(context: Context, uri: Uri?) {}
}
