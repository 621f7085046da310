/*
 * Opens the account host on the change-password page and treats myChangePasswordItem as its own
 * menu item.
 */
package gr.elnovan.android.my

import android.view.MenuItem

class MyChangePasswordActivity : MyActivity() {

    override fun MenuItem.isForCurrentActivity() = itemId == R.id.myChangePasswordItem

    override fun createInitialPage(): MyFragment = ChangePasswordPage()

}
