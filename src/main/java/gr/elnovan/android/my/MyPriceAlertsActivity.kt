/*
 * Opens the account host on the price-alerts page and treats myPriceAlertsItem as its own menu
 * item.
 */
package gr.elnovan.android.my

import android.view.MenuItem

class MyPriceAlertsActivity : MyActivity() {

    override fun MenuItem.isForCurrentActivity() = itemId == R.id.myPriceAlertsItem

    override fun createInitialPage(): MyFragment = MyPriceAlertsPage()

}
