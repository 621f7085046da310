/*
 * Base for common-data requests. It holds a QueryBuilder that subclasses fill, usually in init,
 * before url reads it. The base URL comes from a string resource, and it is empty when there is no
 * context.
 */
package gr.elnovan.android.commondata

import android.content.Context
import gr.elnovan.android.common.R
import gr.elnovan.android.netrequests.NetRequest
import gr.elnovan.android.netrequests.QueryBuilder

const val PARAM_LANGUAGE = "Language"
const val PARAM_ALL_LANGUAGES = "AllLanguages"
const val PARAM_ACTIVE_ONLY = "ActiveOnly"

abstract class CommonDataRequest<RESULT>(ctxt: Context?): NetRequest<RESULT>(ctxt) {

    internal val mQuery = QueryBuilder()

    protected val baseURL: String
        get() = context?.getString(R.string.commondata_baseurl) ?: ""

    /**
     * This returns the request itself so calls can be chained.
     */
    fun setLanguage(language: String): CommonDataRequest<RESULT> {
        mQuery.addParameter(PARAM_LANGUAGE, language)
        return this
    }

}
