/*
 * Serves as an ArrayAdapter whose filter fetches from the network. Android runs performFiltering
 * on a worker thread, where fetchNewDataInThisThread blocks, and publishResults on the UI thread,
 * which passes the list to updateData.
 */
package gr.elnovan.android.widget

import android.view.View
import android.widget.Filter
import gr.elnovan.android.common.PDFragment

abstract class NetFilterAdapter<ITEM>(
        f: PDFragment,
        progressView: View?)
    : NetAdapter<ITEM>(f, progressView) {

    private var mNetFilter: Filter = NetFilter()

    override fun getFilter(): Filter {
        return mNetFilter
    }

    protected open inner class NetFilter : Filter() {

        override fun performFiltering(prefix: CharSequence?): Filter.FilterResults {
            val results = Filter.FilterResults()
            // A null prefix or a failed fetch leaves values null, and updateData(null) clears the
            // list.
            if (prefix != null) {
                val data = fetchNewDataInThisThread(prefix)
                results.values = data
                results.count = data?.size ?: 0
            }
            return results
        }

        override fun publishResults(prefix: CharSequence?, results: Filter.FilterResults) {
            updateData(results.values as? List<ITEM>)
        }
    }

}
