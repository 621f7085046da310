/*
 * Base fragment for a list of ITEMs that loads, refreshes and deletes them through abstract hooks
 * that a subclass supplies. onStart reads from the cache unless the page is newly created or the
 * subclass reports the items as out of date. The refresh action and swipe-to-refresh always reload
 * from the network. Both paths end in getItemsCallback, which fills the adapter, clears the
 * out-of-date flag and swaps the progress view for the list. A confirmed delete stores the item
 * persistently before calling the subclass, so a pending delete can be issued again once the view
 * state is restored.
 */
package gr.elnovan.android.my

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ViewAnimator

import androidx.annotation.LayoutRes
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import gr.elnovan.android.PersistentValue
import gr.elnovan.android.common.PDFragment
import gr.elnovan.android.dialogs.AlertDialogFragment
import gr.elnovan.android.extensions.fragment.fromJsonInArgs
import gr.elnovan.android.extensions.fragment.inArgsAsJson
import gr.elnovan.android.extensions.fragment.isViewCreated
import gr.elnovan.android.extensions.view.showChild
import gr.elnovan.android.netrequests.Failure
import gr.elnovan.android.netrequests.NetRequestResult
import gr.elnovan.android.netrequests.Success

abstract class MyItemsListPage<ITEM : Any> : MyFragment() {
    //region Persistent values
    private var itemToDelete by PersistentValue(ITEM_TO_DELETE,
            { null },
            { fromJsonInArgs<ITEM>(it) },
            { key, value -> inArgsAsJson(key, value) }
    )
    //endregion

    //region Internal vars
    protected lateinit var mAdapter: ListItemsAdapter
    //endregion

    //region Initialization
    init {
        // The shared layout must contain itemsList, swipeRefreshLayout, contentAnimator and
        // itemsProgress, because the methods below look each of them up by id.
        layoutId = R.layout.my_items_list
    }
    //endregion

    //region MyFragment overrides
    //region Lifecycle methods
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onStart() {
        super.onStart()
        // The cache is used only when the fragment is not freshly created and the items are not
        // stale. For example, a first creation gives a network load with progress shown, while a
        // return with fresh items reads from the cache.
        getItems(!isFirstTimeCreated && !areItemsOutOfDate())
    }

    /**
     * Note that you still get the (possibly null) savedInstanceState here to extract persistent values if necessary.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The lateinit adapter is set here, before onStart starts the first load; its callback and
        // the subclasses' refreshItems both read mAdapter. The adapter starts empty.
        mAdapter = createAdapter(null)
        val listView = this.view!!.findViewById<ListView>(R.id.itemsList)
        listView.adapter = mAdapter
        setupSwipeRefreshLayout()
    }

    override fun onAfterResumeViewStateFullyRestored() {
        super.onAfterResumeViewStateFullyRestored()
        // If the request tagged "deleteItem" is reported as pending, the delete is issued again
        // using the persisted itemToDelete.
        if (isRequestPending("deleteItem")) {
            deleteItem()
        }
    }
    //endregion

    //region Menu stuff
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.refresh_action, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item?.itemId) {
            R.id.refresh -> {
                getItems(false)
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }
    //endregion

    //region Dialog callback methods
    /**
     * Called back from a dialog. Handles the confirm delete dialog; any other dialog goes to super.
     */
    override fun onClick(dialog: AlertDialogFragment, which: Int) {
        // Clicks are ignored once the state is saved or when there is no activity, so no dismiss
        // or request runs at that point.
        if (isStateSavedOrNoActivity()) return

        if (dialog.tag == "confirmDeleteListItemDialog") {
            dialog.dismiss()
            if (which == DialogInterface.BUTTON_POSITIVE) {
                @Suppress("UNCHECKED_CAST")
                itemToDelete = dialog.getJsonObject<ITEM>()
                deleteItem()
            }
        } else {
            super.onClick(dialog, which)
        }    }
    //endregion
    //endregion

    //region UI stuff
    /**
     * Setup [SwipeRefreshLayout] functionality.
     */
    private fun setupSwipeRefreshLayout() {
        // Setup refresh colours.
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                .setColorSchemeResources(R.color.price_green, R.color.auto_cancel, R.color.price_green, R.color.auto_cancel)
        // Pull-to-refresh always bypasses the cache.
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                .setOnRefreshListener { getItems(false) }
    }
    //endregion

    //region Network methods (abstract and regular)

    protected abstract fun areItemsOutOfDate(): Boolean

    protected abstract fun setItemsOutOfDate(outOfDate: Boolean)

    protected abstract fun createAdapter(items: List<ITEM>?): ListItemsAdapter

    protected abstract fun getCachedItems(callback: ((NetRequestResult<List<ITEM>>) -> Unit))

    protected abstract fun refreshItems(callback: ((NetRequestResult<List<ITEM>>) -> Unit))

    protected abstract fun deleteItem(item: ITEM?, callback: ((NetRequestResult<Any>) -> Unit))

    protected fun getItems(useCache: Boolean) {
        // The full-screen progress view is skipped while the swipe spinner is already showing, and
        // cached loads show no progress at all.
        if (!useCache && !view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) {
            showProgress()
        }
        if (useCache) {
            getCachedItems(::getItemsCallback)
        } else {
            refreshItems(::getItemsCallback)
        }
    }

    private fun getItemsCallback(result: NetRequestResult<List<ITEM>>) {
        // The callback can arrive after the view is gone, and returning here avoids looking up
        // views that no longer exist.
        if (!isViewCreated()) return

        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        // On Failure the adapter keeps its old items and the out-of-date flag stays set. In either
        // case the list replaces the progress view afterwards.
        when (result) {
            is Failure -> onAnyRequestFailure(result.error)
            is Success -> {
                mAdapter.update(result.data)
                setItemsOutOfDate(false)
            }
        }
        showList()
    }

    private fun deleteItem() {
        // Only a success clears itemToDelete and reloads from the network. On failure the item
        // stays stored, so a later retry targets the same item.
        deleteItem(itemToDelete) { result ->
            if (result is Success) {
                itemToDelete = null
                getItems(false)
            }
        }
    }

    //endregion

    //region UI stuff
    private fun showProgress() {
        view!!.findViewById<ViewAnimator>(R.id.contentAnimator).showChild(view!!.findViewById(R.id.itemsProgress))
    }

    private fun showList() {
        view!!.findViewById<ViewAnimator>(R.id.contentAnimator).showChild(view!!.findViewById(R.id.swipeRefreshLayout))
    }
    //endregion

    //region Interface callbacks

    protected fun addItem() {
        // A null item opens the details page for creating a new item, shown as a side page.
        // Existing items use navigateToPage instead.
        navigateToSidePage(createItemsDetailsPage(null))
    }

    protected fun showItemDetails(item: ITEM?) {
        navigateToPage(createItemsDetailsPage(item))
    }

    protected abstract fun createItemsDetailsPage(item: ITEM?): PDFragment

    //endregion

    //region Inner classes
    protected abstract inner class ListItemsAdapter(items: List<ITEM>?, @LayoutRes layoutId: Int)
        : ArrayAdapter<ITEM>(activity as Context, layoutId) {

        /**
         * Filling the adapter in init means the list is already populated at construction, and
         * createAdapter(null) gives an empty one.
         */
        init {
            update(items)
        }

        /**
         * This is a convenient method that helps us initialize a list,
         * as well as update (i.e. clear the current entries, add the new ones, and refresh.
         */
        fun update(items: List<ITEM>?) {
            // Automatic notifying is switched off while clearing and adding, so the view refreshes
            // once at the end. ArrayAdapter's notifyDataSetChanged switches it back on. A null
            // list leaves the adapter empty.
            setNotifyOnChange(false)
            clear()
            if (items != null) {
                for (item in items) {
                    add(item)
                }
            }
            notifyDataSetChanged()
        }
    }
    ///endregion
}

private const val ITEM_TO_DELETE = "itemToDelete"
