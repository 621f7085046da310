/*
 * Links adapters of one item type so that an item clicked in one adapter drops out of the others'
 * unclicked items. A click, or any change reported to this adapter's own observer, makes each peer
 * rebuild its list of peer-clicked items and refresh.
 */
package gr.elnovan.android.my

import android.database.DataSetObserver

abstract class PeerSpeedBookingListAdapter<T> : SpeedBookingListAdapter<T>() {

    private val mPeerAdapters = mutableSetOf<PeerSpeedBookingListAdapter<T>>()
    private val mNotifyPeersObserver = NotifyPeersDataSetObserver()
    private var mClickedItemsInPeers = emptyList<T>()

    /**
     * If a peer has clicked B, a base list of A, B, C becomes A, C.
     */
    override val notClickedItems: List<T>
        get() = super.notClickedItems.filter { it !in mClickedItemsInPeers }

    fun addPeer(adapter: PeerSpeedBookingListAdapter<T>?) {
        if (adapter != null) {
            // The observer is registered only when the first peer is added, so it is registered
            // once.
            if (mPeerAdapters.isEmpty()) {
                registerDataSetObserver(mNotifyPeersObserver)
            }
            mPeerAdapters.add(adapter)
        }
    }

    fun removePeer(adapter: PeerSpeedBookingListAdapter<T>) {
        mPeerAdapters.remove(adapter)
        if (mPeerAdapters.isEmpty()) {
            unregisterDataSetObserver(mNotifyPeersObserver)
        }
    }

    override fun onItemClick(position: Int) {
        super.onItemClick(position)
        notifyPeersThatClickedItemChanged()
    }

    private fun notifyPeersThatClickedItemChanged() {
        mPeerAdapters.forEach { it.onClickedItemsInPeersChanged() }
    }

    private fun onClickedItemsInPeersChanged() {
        mClickedItemsInPeers = mPeerAdapters.mapNotNull(PeerSpeedBookingListAdapter<T>::mClickedItem)
        // The observer is detached during the refresh so that this adapter's own change does not
        // notify its peers back in a loop.
        unregisterDataSetObserver(mNotifyPeersObserver)
        notifyDataSetChanged()
        registerDataSetObserver(mNotifyPeersObserver)
    }

    private inner class NotifyPeersDataSetObserver : DataSetObserver() {

        override fun onChanged() {
            notifyPeersThatClickedItemChanged()
        }

        override fun onInvalidated() {
            notifyPeersThatClickedItemChanged()
        }
    }
}
