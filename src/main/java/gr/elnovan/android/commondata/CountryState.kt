/*
 * Holds a state code and a raw name, and prefers a localized name resolved through a Context when
 * one has been set.
 */
package gr.elnovan.android.commondata

import android.content.Context
import gr.elnovan.android.extensions.context.getString

data class CountryState(val Code: String? = null, private val Name: String? = null) {
    /**
     * Gson skips transient fields, so the localized name never comes from or goes into JSON.
     */
    @Transient
    private var nameL10n: String? = null

    fun getName(): String? = nameL10n ?: Name

    fun setContext(ctxt: Context?) {
        nameL10n = ctxt.getString(Name)
    }

    override fun toString(): String {
        return getName() ?: super.toString()
    }
}
