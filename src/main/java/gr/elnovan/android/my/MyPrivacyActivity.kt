/*
 * Opens the account host on the privacy page and treats myPrivacyItem as its own menu item.
 */
package gr.elnovan.android.my

import android.view.MenuItem

class MyPrivacyActivity : MyActivity() {

    override fun MenuItem.isForCurrentActivity() = itemId == R.id.myPrivacyItem

    override fun createInitialPage(): MyFragment = PrivacyPage()

}
