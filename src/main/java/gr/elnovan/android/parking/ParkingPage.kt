/*
 * A top-level web page that loads the parking site URL from the current global parking provider
 * and tags analytics with a fixed page path.
 */
package gr.elnovan.android.parking

import gr.elnovan.android.common.IFramePage
import gr.elnovan.android.config.Configuration

class ParkingPage : IFramePage(null) {

    init {
        gaPageUrl = "/parking/search"
    }

    override fun getInitialUrl(configuration: Configuration?, callback: (String?) -> Unit) {
        parkingProvider.getInitialUrl(pdActivity, configuration, callback)
    }

    override fun isTopLevelPage() = true

    /**
     * If the page cannot go back itself, the activity is closed; either way the press counts as
     * handled.
     */
    override fun onBackPressed(): Boolean {
        if (!super.onBackPressed()) {
            pdActivity?.finish()
        }

        return true
    }
}
