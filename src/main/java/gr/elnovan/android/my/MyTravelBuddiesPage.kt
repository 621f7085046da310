/*
 * Shows the user's travel buddies by supplying travel-buddy parts to the generic MyItemsListPage:
 * the details page, delete call, list adapter, title, add-buddy menu action and out-of-date flag.
 * Cached and fresh lists both come from ListTravelBuddiesRequest. A callback wrapper tracks any
 * failure against its request before the caller sees the result. Each row's buttons lead to the
 * item's details or to delete confirmation.
 */
package gr.elnovan.android.my

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.ActionBar

import gr.elnovan.android.common.PDFragment
import gr.elnovan.android.extensions.view.reuseOrNew
import gr.elnovan.android.ga.trackError
import gr.elnovan.android.netrequests.Failure
import gr.elnovan.android.netrequests.NetRequestResult

import kotlinx.android.synthetic.main.my_travel_buddy_list_item.view.*

class MyTravelBuddiesPage : MyItemsListPage<TravelBuddy>() {

    init {
        // Page path reported to analytics for this screen.
        gaPageUrl = "/my/travel buddies"
    }

    override fun createItemsDetailsPage(item: TravelBuddy?): PDFragment = TravelBuddyDetails(item)

    override fun deleteItem(item: TravelBuddy?, callback: (NetRequestResult<out Any>) -> Unit) =
            deleteTravelBuddy(item, callback)

    override fun createAdapter(items: List<TravelBuddy>?): ListItemsAdapter = TravelBuddiesAdapter(items)

    override fun getCachedItems(callback: (NetRequestResult<out List<TravelBuddy>>) -> Unit) =
            getCachedTravelBuddies(callback)

    override fun refreshItems(callback: (NetRequestResult<out List<TravelBuddy>>) -> Unit) =
            refreshTravelBuddies(callback)

    // With no attached MyActivity the list counts as up to date, so no refresh is forced.
    override fun areItemsOutOfDate() = myActivity?.areTravelBuddiesOutOfDate ?: false

    override fun setItemsOutOfDate(outOfDate: Boolean) = setTravelBuddiesOutOfDate(outOfDate)

    override fun setTitle(actionBar: ActionBar?) {
        actionBar?.setTitle(R.string.my_travel_buddies)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Inflated after super so the add action sits beside the base menu items.
        inflater?.inflate(R.menu.add_travel_buddy_action, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the add-buddy action is handled here; other items fall through to the base handler.
        if (item != null && item.itemId == R.id.add_travel_buddy) {
            addItem()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun getCachedTravelBuddies(c: (NetRequestResult<out List<TravelBuddy>>) -> Unit) {
        // Each load builds a new request so errors are tracked against the request that failed.
        val request = ListTravelBuddiesRequest(context)
        request.getFromCacheAlways(wrapCallback(c, request))
    }

    private fun refreshTravelBuddies(c: (NetRequestResult<out List<TravelBuddy>>) -> Unit) {
        val request = ListTravelBuddiesRequest(context)
        // Turning the cache off makes this load skip stored data.
        request.setUseCache(false).execute(wrapCallback(c, request))
    }

    // The caller's callback, when present, gets the same result unchanged, whether success or
    // failure; tracking happens first.
    private fun wrapCallback(c: ((NetRequestResult<out List<TravelBuddy>>) -> Unit)?,
                             req: ListTravelBuddiesRequest): (NetRequestResult<out List<TravelBuddy>>) -> Unit = {
        if (it is Failure) {
            req.trackError(it.error)
        }
        c?.invoke(it)
    }

    private inner class TravelBuddiesAdapter(travelBuddies: List<TravelBuddy>?) :
            ListItemsAdapter(travelBuddies, R.layout.my_travel_buddy_list_item) {

        override fun getView(position: Int, view: View?, parent: ViewGroup) =
                parent.reuseOrNew(view, R.layout.my_travel_buddy_list_item) {
                    val travelBuddy = getItem(position)

                    it.name.text = "${travelBuddy?.firstName} ${travelBuddy?.lastName}"
                    // Email and date of birth are set as hints, not text, so they show as
                    // placeholder text.
                    it.email.hint = travelBuddy?.email_address
                    it.dateOfBirth.hint = travelBuddy?.dob?.formatDMY()

                    // Both listeners capture the item bound at this position.
                    it.showDetails.setOnClickListener { showItemDetails(travelBuddy) }
                    it.delete.setOnClickListener { showConfirmDeleteTravelBuddyDialog(travelBuddy) }
                }
    }
}
