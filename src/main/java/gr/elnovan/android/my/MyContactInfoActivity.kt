/*
 * Opens the account host on the contact-information page and treats myContactInfoItem as its own
 * menu item.
 */
package gr.elnovan.android.my

import android.view.MenuItem

class MyContactInfoActivity : MyActivity() {

    override fun MenuItem.isForCurrentActivity() = itemId == R.id.myContactInfoItem

    override fun createInitialPage(): MyFragment = MyContactInfoPage()

}
