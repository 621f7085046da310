/*
 * Navigation-drawer screen for car rentals that opens a CarsPage only when there is no saved
 * state. It reports itself as ineligible for every currency and does nothing when asked to repeat
 * a search.
 */
package gr.elnovan.android.cars

import android.os.Bundle
import android.view.MenuItem
import gr.elnovan.android.common.NavigationDrawerActivity
import gr.elnovan.android.config.SupportedCurrency

class CarsActivity : NavigationDrawerActivity()  {
    override fun isEligibleForProduct(currency: SupportedCurrency?): Boolean {
        return false
    }

    override fun MenuItem.isForCurrentActivity(): Boolean
    {
        return itemId == R.id.carsItem
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState == null)
            setInitialPage(CarsPage())
    }

    override fun repeatSearch() {
    }

}
