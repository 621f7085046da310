package gr.elnovan.android.common

import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment

/**
 * Application page that interacts with appBar.
 */
interface AppPage
{

    /**
     * Setter for application bar title/subtitle
     *
     * @param actionBar an instance of ActionBar
     */
    fun setTitle(actionBar: ActionBar?)


    /**
     * Handler function for back button clicks.
     *
     * @return true if navigated back, false otherwise
     */
    fun onBackPressed(): Boolean


    /**
     * Handler function for applications bar back button clicks
     *
     * @return true if navigated back, false otherwise
     */
    fun onNavigationUp(): Boolean


    /**
     * Checks if this is a top level page, meaning a page that doesn't require
     * navigation Up or Back buttons
     *
     * @return true or false
     */
    fun isTopLevelPage(): Boolean


    // The fragment that backs this page.
    val fragment: Fragment
}
