package gr.elnovan.android.common

import android.content.Context
import com.google.gson.reflect.TypeToken
import gr.elnovan.android.commondata.CommonDataRequest
import gr.elnovan.android.datetime.hour
import gr.elnovan.android.json.gson

/**
 * Terms and conditions of a cancellation waiver, the sibling of the support-package terms request.
 */
class GetCancellationWaiverTermsRequest(context: Context?, private val termsId: String?) : CommonDataRequest<AddOnTerms>(context) {
    /**
     * termsId is put into the path as given. The body is read as a single AddOnTerms object.
     */
    override val url: String
        get() = "$baseURL/cancellation_waivers/terms_and_conditions/$termsId"

    // Cache terms and conditions for 1 hour
    override val cacheDurationInner: Long
        get() = 1.hour.inMillis

    /**
     * The TypeToken gives Gson the target type. A body that Gson cannot parse throws from here.
     */
    override fun convertToResult(responseBody: String): AddOnTerms =
        gson.fromJson<AddOnTerms>(responseBody, object : TypeToken<AddOnTerms>() {}.type)

    override val method: String
        get() = "GET"
}
