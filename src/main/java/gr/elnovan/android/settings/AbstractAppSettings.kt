package gr.elnovan.android.settings

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import java.lang.ref.WeakReference

/**
 * Base class for application settings stored in the default shared preferences.
 * <p>
 * It adds the ability for third parties to listen for changes to the settings.
 */
abstract class AbstractAppSettings<LISTENER : Any>(context: Context?) : Settings(context) {

    /**
     * The list of listeners that will be notified about changes to the values.
     */
    private val mListeners = mutableSetOf<WeakReference<LISTENER>>()

    override fun getPreferences(c: Context?): SharedPreferences? = c?.let { PreferenceManager.getDefaultSharedPreferences(it) }

    /**
     * Adds a listener that will react to changes to the values.
     *
     * @param l The listener that will react on changes.
     */
    fun addListener(l: LISTENER) {

        // Preference change listening starts with the first listener and stops in removeListener
        // once the set is empty.
        listenForChanges(true)

        // Held weakly, so a listener that is never removed does not stay in memory. Its cleared
        // reference stays in the set.
        mListeners.add(WeakReference(l))
    }

    /**
     * Removes a listener that will react to changes to the values.
     *
     * @param l The listener to remove.
     */
    fun removeListener(l: LISTENER) {
        // Matching is by identity. Cleared references are not removed here, so the set may stay
        // non-empty and listening continues.
        mListeners.removeAll { it.get() === l }

        if (mListeners.isEmpty()) {
            listenForChanges(false)
        }
    }

    /**
     * Notifies the registered listeners that values have changed. No checks are
     * made so this method should not be called without a change value.
     */
    protected fun notifyListeners(event: ListenerEvent<LISTENER>) {

        // Listeners already garbage collected are skipped.
        val listeners = mListeners
            .mapNotNull { it.get() }

        // By saving a reference to the listeners instead of directly iterating
        // the WeakReferences we avoid the issue of modifications on them while
        // looping.
        for (l in listeners) {
            event.getHandledBy(l)
        }
    }

    /**
     * An event that is delivered to each registered listener.
     */
    protected interface ListenerEvent<in LISTENER> {
        fun getHandledBy(l: LISTENER)
    }
}
