/*
 * Fetches network data when an item is picked in one view, then lets a second text view filter
 * against that data. The constructor installs the adapter as the picker's click or selection
 * listener and chains the listener that was already set. A pick is trimmed, checked by
 * shouldFetchNewData and fetched asynchronously through netRequestManager. Its callback either
 * updates the data or reports an error, and always ends in onRequestFinish. The filter view is
 * disabled while a fetch shows progress and re-enabled at finish, and its text is cleared when the
 * new data no longer contains it.
 */
package gr.elnovan.android.widget

import android.view.View
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.Spinner
import android.widget.TextView
import gr.elnovan.android.common.PDFragment
import gr.elnovan.android.netrequests.Failure
import gr.elnovan.android.netrequests.NetRequestResult
import gr.elnovan.android.netrequests.Success
import gr.elnovan.android.netrequests.netRequestManager

abstract class NetDataLocalFilterAdapter<ITEM>(
        f: PDFragment,
        private val netDataView: View,
        private val localFilterView: View,
        progressView: View)
    : NetAdapter<ITEM>(f, progressView), AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

    private var mPrevKeyword: CharSequence? = null

    private val isPreviousValueIncludedInNewData: Boolean
        get() {
            // Matches by toString via getItem; a filter view that is not a TextView gives null,
            // which is compared as "null".
            return contains((localFilterView as? TextView)?.text)
        }

    private var otherClickListener: AdapterView.OnItemClickListener? = null
    private var otherSelectedListener: AdapterView.OnItemSelectedListener? = null

    init {
        enableDataFetch()
    }

    private fun enableDataFetch() {
        //if there is no text in the main tv, filter cannot be used...
        if (netDataView is TextView) {
            val prevText = netDataView.text
            if (prevText.isEmpty())
                disableLocalFilterView()
        } else {
            disableLocalFilterView()
        }


        // Spinner is tested before the general AdapterView branch, so it gets the selection
        // listener rather than the click listener.
        when (netDataView) {
            is AutoCompleteTextView -> {
                this.otherClickListener = netDataView.onItemClickListener

                netDataView.onItemClickListener = this
            }
            is Spinner -> {
                this.otherSelectedListener = netDataView.onItemSelectedListener

                netDataView.onItemSelectedListener = this
            }
            is AdapterView<*> -> {
                this.otherClickListener = netDataView.onItemClickListener

                netDataView.onItemClickListener = this
            }
        }
    }

    protected open fun disableLocalFilterView() {
        localFilterView.isEnabled = false
    }

    protected open fun enableLocalFilterView() {
        localFilterView.isEnabled = true
    }

    override fun onItemClick(av: AdapterView<*>?, v: View, position: Int, id: Long) {
        // Skips forwarding when the stored listener is this adapter, which would recurse.
        if (otherClickListener != this)
            otherClickListener?.onItemClick(av, v, position, id)

        // A null av or item ends here without fetching.
        val itemText = av?.getItemAtPosition(position)?.toString() ?: return
        fetchNewDataIfShould(itemText)
    }

    override fun onItemSelected(av: AdapterView<*>, view: View?, pos: Int, id: Long) {
        if (otherSelectedListener != this)
            otherSelectedListener?.onItemSelected(av, view, pos, id)

        val itemText = av.getItemAtPosition(pos)?.toString() ?: return
        fetchNewDataIfShould(itemText)
    }

    override fun onNothingSelected(parent: AdapterView<*>) {
        otherSelectedListener?.onNothingSelected(parent)
    }


    /**
     * Fetches new data for the trimmed text if it should,
     * otherwise cancels the pending request.
     */
    fun fetchNewDataIfShould(text: CharSequence) {
        //remove leading and trailing whitespace
        val trimmed = text.toString().run {
            // Trims chars <= ' ' at both ends: "  ab " ends with startIndex 2 and endIndex 3,
            // giving "ab". Input that is all whitespace leaves an empty string.
            var startIndex = 0
            var endIndex = this.length - 1
            var startFound = false

            while (startIndex <= endIndex) {
                val index = if (!startFound) startIndex else endIndex
                val match = this[index] <= ' '

                if (!startFound) {
                    if (!match)
                        startFound = true
                    else
                        startIndex++
                } else {
                    if (!match)
                        break
                    else
                        endIndex--
                }
            }
            this.subSequence(startIndex, endIndex + 1).toString()
        }

        // Empty text or a fragment that is not resumed cancels the request in flight instead of
        // fetching.
        if (shouldFetchNewData(trimmed))
            fetchNewDataInOtherThread(trimmed)
        else
            cancelPendingRequest()

    }

    protected open fun shouldFetchNewData(s: CharSequence): Boolean {
        return s.isNotEmpty() && fragment.isResumed
    }

    private fun fetchNewDataInOtherThread(keyword: CharSequence) {
        cancelPendingRequest()
        onRequestStart(keyword)

        mPendingRequest = getRequest(keyword)
        // With no request, undo onRequestStart so progress hides and the filter is re-enabled.
        if (mPendingRequest == null) {
            onRequestFinish(keyword)
            return
        }
        netRequestManager.execAsync(mPendingRequest!!, false, netDataRequestCallback(keyword))
    }

    /**
     * Both outcomes end in onRequestFinish, which clears mPendingRequest.
     */
    private fun netDataRequestCallback(keyword: CharSequence): (NetRequestResult<List<ITEM>>) -> Unit = { result ->
        when (result) {
            is Failure -> {
                onRequestError(keyword, result.error)
            }
            is Success -> {
                updateData(result.data)
            }
        }
        onRequestFinish(keyword)
    }

    public override fun onRequestStart(keyword: CharSequence) {
        // The filter is disabled only when progress is shown; onRequestFinish re-enables it either
        // way.
        if (isShowProgressEnabled)
            disableLocalFilterView()

        super.onRequestStart(keyword)
        mPrevKeyword = keyword
    }

    public override fun onRequestFinish(keyword: CharSequence) {
        super.onRequestFinish(keyword)
        enableLocalFilterView()
    }

    override fun updateData(result: List<ITEM>?) {
        super.updateData(result)

        // Clears the filter text when it names an item absent from the new data.
        if (!isPreviousValueIncludedInNewData)
            clearValue()
    }

    open fun clearValue() {
        (localFilterView as? TextView)?.text = null
    }

    override fun cancelPendingRequest() {
        // Cancels through the manager first, then through the request itself via super.
        if (mPendingRequest != null)
            netRequestManager.cancel(mPendingRequest)

        super.cancelPendingRequest()
    }
}
