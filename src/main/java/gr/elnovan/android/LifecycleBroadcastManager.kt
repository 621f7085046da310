package gr.elnovan.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.lang.ref.WeakReference

/**
 * Keeps track of local broadcast receivers per context, so that they can be disabled, re-enabled
 * or unregistered along with the lifecycle of that context.
 */
object LifecycleBroadcastManager {

    /**
     * The context is held weakly so an entry never keeps a destroyed activity alive, but the
     * receiver itself stays in the map until it is unregistered.
     */
    private val mActiveBroadcastReceivers = mutableMapOf<BroadcastReceiver, Pair<WeakReference<Context>, IntentFilter>>()

    /**
     * Unregisters and removes from the list a known receiver
     */
    fun unregisterReceiver(context: Context?, receiver: BroadcastReceiver) {
        doUnregisterReceiver(context, receiver)
        mActiveBroadcastReceivers.remove(receiver)
    }

    /**
     * Unregisters and removes all the registered receivers for that context
     */
    fun unregisterAllReceivers(context: Context) {
        // Matches are copied into a new map first, because unregisterReceiver removes entries and
        // would otherwise change the map while it is being iterated.
        val filtered = mActiveBroadcastReceivers.filter { (_, value) -> value.first.get() == context }
        filtered.forEach { (key, _) -> unregisterReceiver(context, key) }
    }

    /**
     * Registers and adds to the list a new receiver
     */
    fun registerReceiver(context: Context, receiver: BroadcastReceiver, intentFilter: IntentFilter) {
        doRegisterReceiver(context, receiver, intentFilter)
        mActiveBroadcastReceivers[receiver] = WeakReference(context) to intentFilter
    }

    /**
     * Assigns a context to receivers we had unassigned before
     */
    fun enableReceiversFor(context: Context) {
        // Re-registers with the same filter that was stored at registration, so a receiver
        // disabled earlier comes back unchanged.
        val filtered = mActiveBroadcastReceivers.filter { (_, value) -> value.first.get() == context }
        filtered.forEach { (key, value) -> doRegisterReceiver(context, key, value.second) }
    }

    /**
     * Unassigned all receivers for the given context that is about to be left or destroyed
     */
    fun disableReceiversFor(context: Context) {
        // Unlike unregisterAllReceivers, this keeps the map entries, which is what lets
        // enableReceiversFor restore them later.
        val filtered = mActiveBroadcastReceivers.filter { (_, value) -> value.first.get() == context }
        filtered.forEach { (key, _) -> doUnregisterReceiver(context, key) }
    }

    private fun doRegisterReceiver(context: Context, receiver: BroadcastReceiver, intentFilter: IntentFilter) {
        // Any failure from LocalBroadcastManager is swallowed, so registration never throws to the
        // caller.
        try {
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter)
        } catch (tr: Throwable) {
        }
    }

    private fun doUnregisterReceiver(context: Context?, receiver: BroadcastReceiver) {
        try {
            // A null context makes this a no-op, yet unregisterReceiver still drops the entry from
            // the map.
            context?.let {
                LocalBroadcastManager.getInstance(it).unregisterReceiver(receiver)
            }
        } catch (tr: Throwable) {
        }
    }

}
