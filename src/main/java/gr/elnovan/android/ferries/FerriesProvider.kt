/*
 * Contract for a ferry source that hands back its search page URL through a callback, or null.
 */
package gr.elnovan.android.ferries

import gr.elnovan.android.common.PDActivity
import gr.elnovan.android.config.Configuration

interface FerriesProvider {
    fun getInitialUrl(pdActivity: PDActivity?, configuration: Configuration?, callback: (url: String?) -> Unit)
}
