/*
 * Read-only access to a currency kept under an older key, in a private store named after the app's
 * package name.
 */
package gr.elnovan.android.settings

import android.content.Context
import android.content.SharedPreferences

open class LegacyAppSettings(context: Context?) : Settings(context) {

    val currency: String?
        get() = getString(USER_CURRENCY_LEGACY)

    /**
     * Null when no context is given.
     */
    override fun getPreferences(c: Context?): SharedPreferences? {
        return c?.getSharedPreferences(c.packageName, Context.MODE_PRIVATE)
    }

}
