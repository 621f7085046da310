/*
 * Opens the account host on the travel-buddies page and treats myTravelBuddiesItem as its own menu
 * item.
 */
package gr.elnovan.android.my

import android.view.MenuItem

class MyTravelBuddiesActivity : MyActivity() {

    override fun MenuItem.isForCurrentActivity() = itemId == R.id.myTravelBuddiesItem

    override fun createInitialPage(): MyFragment = MyTravelBuddiesPage()

}
