/*
 * Base class for configuration GET requests that cache results for one hour. It reads the base URL
 * from a string resource, using an empty string when context is null, and gives subclasses a /3m
 * sub-path.
 */
package gr.elnovan.android.config

import android.content.Context

import gr.elnovan.android.datetime.hour
import gr.elnovan.android.netrequests.NetRequest

abstract class ConfigurationRequest<RESULT>(context: Context?) : NetRequest<RESULT>(context) {

    private var mConfigurationBaseUrl: String = context?.getString(gr.elnovan.android.common.R.string.config_baseurl) ?: ""

    override val cacheDurationInner: Long
        get() = 1.hour.inMillis

    protected val baseUrl3m: String
        get() = "$mConfigurationBaseUrl/3m"

    override val method: String
        get() = "GET"
}
