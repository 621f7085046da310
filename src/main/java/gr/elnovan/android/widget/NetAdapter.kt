/*
 * Fills a dropdown adapter with items fetched over the network for a keyword and mirrors them in
 * itemList for text lookups and JSON save/restore. A fetch cancels the previous request, runs
 * onRequestStart, builds the request with getRequest and ends in onRequestFinish, with
 * onRequestError on failure. The start and finish hooks toggle an optional progress view.
 * mPendingRequest is non-null only while a fetch is in flight.
 */
package gr.elnovan.android.widget

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import gr.elnovan.android.common.PDFragment
import gr.elnovan.android.common.R
import gr.elnovan.android.datetime.DateTime
import gr.elnovan.android.datetime.Iso8601DateTimeZone
import gr.elnovan.android.extensions.exception.isNetworkError
import gr.elnovan.android.extensions.fragment.post
import gr.elnovan.android.extensions.view.fadeVisibility
import gr.elnovan.android.extensions.view.resizeVisibility
import gr.elnovan.android.extensions.view.showSnackBar
import gr.elnovan.android.ga.trackError
import gr.elnovan.android.json.toJson
import gr.elnovan.android.json.toObject
import gr.elnovan.android.logger.Log
import gr.elnovan.android.netrequests.NetRequest
import java.lang.reflect.Type

private val LOG_TAG = NetAdapter::class.java.name

abstract class NetAdapter<ITEM>(
        val fragment: PDFragment,
        private val mProgressView: View?) : ArrayAdapter<ITEM>(
        checkNotNull(fragment.activity),
        R.layout.dropdown_item,
        R.id.itemText) {
    var isShowProgressEnabled: Boolean = false
            private set
    protected var mPendingRequest: NetRequest<List<ITEM>>? = null
    /**
     * Only this list is deduplicated; the adapter itself may hold repeats, since add always calls
     * super.add.
     */
    val itemList: MutableList<ITEM> = ArrayList()
    /**
     * Lets restoreList rebuild generic items from JSON.
     */
    abstract val itemListType: Type
    /**
     * Time of the last network error that was shown; repeats within 3 seconds of it stay silent.
     */
    private var mLastNetworkErrorTimestamp: DateTime? = null
    private var mNotifyOnNetworkError: Boolean = false
    private var mShowProgressResize: Boolean = false

    init {
        // Snackbars stay off until a caller opts in.
        setNotifyOnNetworkError(false)
    }

    abstract fun getRequest(keyword: CharSequence): NetRequest<List<ITEM>>?

    open fun fetchNewDataInThisThread(keyword: CharSequence): List<ITEM>? {
        cancelPendingRequest()
        onRequestStart(keyword)
        mPendingRequest = getRequest(keyword)
        try {
            // A null request yields null. The finally block still hides progress and clears
            // mPendingRequest on success, failure or null.
            return mPendingRequest?.let { fragment.executeInThisThread(it) }
        } catch (ex: Exception) {
            // Errors become a null result rather than being rethrown.
            onRequestError(keyword, ex)
            return null
        } finally {
            onRequestFinish(keyword)
        }
    }

    override fun clear() {
        super.clear()
        itemList.clear()
    }

    override fun add(item: ITEM) {//keep itemList in sync with the adapter
        super.add(item)
        if (!itemList.contains(item))
            itemList.add(item)
    }

    operator fun contains(item: ITEM): Boolean {
        return itemList.contains(item)
    }

    open operator fun contains(text: CharSequence?): Boolean {
        return getItem(text) != null
    }

    fun getItem(itemName: CharSequence?): ITEM? {
        for (item in itemList) {
            // Returns the first item whose toString matches; a null name is compared as the text
            // "null".
            if (item.toString() == itemName.toString()) {
                return item
            }
        }
        return null
    }

    open fun updateData(result: List<ITEM>?) {
        // A non-null empty result keeps the old items, while null clears them.
        if (result != null && result.isEmpty())
            return//keep the old data

        // A single notifyDataSetChanged at the end replaces per-item notifications and, in
        // ArrayAdapter, turns auto-notify back on.
        setNotifyOnChange(false)

        clear()
        if (result != null) {
            for (item in result) {
                add(item)
                Log.d(LOG_TAG, "Added item $item")
            }
        }
        notifyDataSetChanged()
    }

    protected open fun onRequestStart(keyword: CharSequence) {
        setProgressVisibility(keyword, View.VISIBLE)
    }

    protected open fun onRequestError(keyword: CharSequence, ex: Exception) {
        // The checks short-circuit, so the throttle's timestamp only advances for errors that pass
        // the other checks.
        if (mNotifyOnNetworkError && ex.isNetworkError()
            && lastNetworkErrorWasSomeTimeAgo() && context != null) {
            fragment.post {
                fragment.view.showSnackBar(R.string.network_error)
            }
        }
        // Tracked for every error, whether shown or not.
        keyword.toString().trackError(ex.message)
    }

    protected open fun onRequestFinish(keyword: CharSequence) {
        setProgressVisibility(keyword, View.GONE)
        mPendingRequest = null
    }

    private fun lastNetworkErrorWasSomeTimeAgo(): Boolean {
        val now = Iso8601DateTimeZone()

        // Example: a diff of 2 returns false and keeps the old timestamp; a later diff of 5
        // against that timestamp returns true and stores now.
        val someTimeAgo = mLastNetworkErrorTimestamp == null
            || now.getDiffSeconds(mLastNetworkErrorTimestamp!!) > 3

        if (someTimeAgo)
            mLastNetworkErrorTimestamp = now
        return someTimeAgo
    }

    /**
     * Sets whether network errors should be shown to the user.
     *
     * @param flag Set to true to show a message on network errors.
     */
    fun setNotifyOnNetworkError(flag: Boolean) {
        mNotifyOnNetworkError = flag
    }


    /* Enables the display of the progress view while data is fetched;
     * resize selects a resize animation instead of a fade.
     */
    fun enableShowProgress(enabled: Boolean, resize: Boolean) {
        isShowProgressEnabled = enabled
        mShowProgressResize = resize
    }

    /**
     * Posted to the view so the animation runs on the UI thread even when a fetch thread calls
     * this.
     */
    private fun setProgressVisibility(keyword: CharSequence, visibility: Int) {
        if (isShowProgressEnabled
            && fragment.isInteractingWithUser()
            && mProgressView != null) {

            val action = if (visibility == View.VISIBLE) "Showing" else "Hiding"
            Log.d(LOG_TAG, "$action progress view for <$keyword>")

            mProgressView.post {

                if (mShowProgressResize) {
                    mProgressView.resizeVisibility(visibility)
                } else {
                    mProgressView.fadeVisibility(visibility)
                }
            }
        }
    }

    open fun cancelPendingRequest() {
        // Does not clear mPendingRequest; onRequestFinish does that.
        if (mPendingRequest != null) {
            Log.d(LOG_TAG, "Cancelling <$mPendingRequest>")
            mPendingRequest?.cancel()
        }
    }

    fun storeList(bundle: Bundle?, key: String) {
        bundle?.putString(key, itemList.toJson())
    }

    /*Bundle to restore state*/
    fun restoreList(bundle: Bundle?, key: String) {
        if (bundle == null || !bundle.containsKey(key))
            return
        // Goes through updateData, so an empty stored list keeps the current items.
        val data = bundle.getString(key).toObject(itemListType) as List<ITEM>?
        updateData(data)
    }
}
