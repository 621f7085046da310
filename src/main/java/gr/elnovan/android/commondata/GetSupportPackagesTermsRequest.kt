/*
 * Fetches the support package terms for one termsId with a GET and keeps the answer cached for an
 * hour.
 */
package gr.elnovan.android.commondata

import android.content.Context
import com.google.gson.reflect.TypeToken
import gr.elnovan.android.datetime.hour
import gr.elnovan.android.json.gson

class GetSupportPackagesTermsRequest(context: Context?, private val termsId: String?) : CommonDataRequest<SupportPackagesTerms>(context) {
    override val url: String
        get() = "$baseURL/support_packages/terms_and_conditions/${termsId}"

    // Cache terms and conditions for 1 hour
    override val cacheDurationInner: Long
        get() = 1.hour.inMillis

    /**
     * If Gson returns null, as it does for an empty body, the cast throws instead of yielding a
     * null result.
     */
    override fun convertToResult(responseBody: String)
        = gson.fromJson<SupportPackagesTerms?>(responseBody, object: TypeToken<SupportPackagesTerms>() {}.type) as SupportPackagesTerms

    override val method: String
        get() = "GET"
}
