/*
 * Hosts the ferries search in the navigation-drawer shell: on a fresh start it installs a
 * FerriesPage, marks the ferries menu item as current, and keeps no search to repeat.
 */
package gr.elnovan.android.ferries

import android.os.Bundle
import android.view.MenuItem

import gr.elnovan.android.common.AppPage
import gr.elnovan.android.common.NavigationDrawerActivity
import gr.elnovan.android.config.SupportedCurrency

class FerriesActivity : NavigationDrawerActivity() {

    override fun MenuItem.isForCurrentActivity(): Boolean {
        return itemId == R.id.ferriesItem
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) { // this is our first instantiation
            // Skipped when state is restored, so no second page is set over the restored one.
            setInitialPage(FerriesPage())
        }
    }

    override fun isEligibleForProduct(currency: SupportedCurrency?): Boolean {
        // A null currency is never eligible, even when the base check passes.
        return super.isEligibleForProduct(currency) &&
            (currency != null) && isIncludedInResultCurrencies(currency.currency)
    }

    override fun repeatSearch() {
        // we store no search
    }
}
