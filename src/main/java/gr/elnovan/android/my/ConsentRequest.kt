package gr.elnovan.android.my

import android.content.Context

/**
 * Base for the requests to the consent service, sent with the user's authorization like the
 * other account requests.
 */
abstract class ConsentRequest<RESULT>(context: Context?) : MyRequest<RESULT>(context) {

    /**
     * Read when the request is built; a null context leaves the base URL null.
     */
    override val baseUrl: String? = context?.getString(R.string.consent_baseurl)
}
