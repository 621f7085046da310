/*
 * Hosts the parking search screen inside the navigation drawer and marks the parking menu item as
 * current.
 */
package gr.elnovan.android.parking

import android.os.Bundle
import android.view.MenuItem

import gr.elnovan.android.common.NavigationDrawerActivity

class ParkingActivity : NavigationDrawerActivity() {

    override fun MenuItem.isForCurrentActivity(): Boolean {
        return this.itemId == R.id.parkingItem
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only on first creation; when restored from saved state, no second page is added.
        if (savedInstanceState == null) {
            val page = ParkingPage()

            setInitialPage(page)
        }
    }

    override fun repeatSearch() {}
}
