/*
 * Keeps a list of items that is first filled from a raw JSON resource and then replaced by a
 * network result, with an LRU cache for lookups and listeners that receive the list. loadList
 * seeds from the resource only while no list exists, then asks the network. Each new list goes
 * through setList, which clears the cache, copies the list and runs the subclass naming and
 * sorting hooks, all under mListLock; network success then notifies listeners. The activity is
 * held weakly and is needed for resource and file access.
 */
package gr.elnovan.android

import android.app.Activity

import androidx.collection.LruCache

import gr.elnovan.android.extensions.context.rawResourceToString
import gr.elnovan.android.extensions.context.restoreFromJsonInFile
import gr.elnovan.android.extensions.context.saveAsJsonToFile
import gr.elnovan.android.json.toObject
import gr.elnovan.android.logger.Log
import gr.elnovan.android.netrequests.Failure
import gr.elnovan.android.netrequests.NetRequest
import gr.elnovan.android.netrequests.Success

import java.lang.ref.WeakReference
import java.lang.reflect.Type

abstract class ListManager<ITEM : Any>(activity: Activity?) {

    private var mActivityRef: WeakReference<Activity>? = null
    /**
     * Maps a lookup key to the item it matched, up to 100 entries; it is emptied whenever the list
     * is replaced.
     */
    private var mItemCache = LruCache<Any, ITEM>(MAX_SIZE)
    private val mListeners = mutableSetOf<OnUpdateListener<in ITEM>>()
    private val mListLock = Any()

    @Suppress("LeakingThis")
    private val TAG = this::class.java.name
    protected abstract val listType: Type

    protected abstract val rawResourceId: Int
    protected abstract fun createRequest(): NetRequest<List<ITEM>>?
    private var mList: MutableList<ITEM>? = null

    init {
        setActivity(activity)
    }

    interface OnUpdateListener<T> {
        fun onUpdate(list: List<T>)
    }

    val activity: Activity?
        get() = mActivityRef?.get()

    protected fun setActivity(activity: Activity?) {
        // The first call always stores a reference, even to a null activity; later calls replace
        // it only for a different instance, by identity, so passing the same activity again keeps
        // its listeners.
        val isUnset = mActivityRef == null
        // listeners belong to the previous activity, so they are dropped when it changes
        val isChanged = !isUnset && mActivityRef?.get() !== activity
        if (isUnset || isChanged) {
            mActivityRef = WeakReference(activity)
        }
        if (isChanged) {
            mListeners.clear()
        }
    }

    fun loadList() {
        // The bundled resource seeds the list only once, so a reload keeps earlier data until the
        // network answers.
        if (mList == null) loadListFromResources()
        loadListFromNetwork()
    }

    private fun loadListFromResources() {
        if (activity == null) return
        val list = readResources()
        setList(list)
    }

    private fun loadListFromNetwork() {
        createRequest()
            ?.setHideKeyboard(false)
            ?.getFromCacheAndLoadFromNetworkIfExpired { result ->
                if (result is Failure) Log.e(this@ListManager.TAG, "Error: ${result.error.message}")
                else if (result is Success) {
                    Log.d(this@ListManager.TAG, "${listType}: ${result.data.size}")
                    setList(result.data)
                    // Listeners get mList, the localized copy, not result.data.
                    notifyOnUpdateListeners(mList)
                }
            }
    }

    private fun readResources(): List<ITEM>? =
        activity.rawResourceToString(rawResourceId).toObject(listType)

    protected open fun setList(list: List<ITEM>?) {
        synchronized(mListLock) {
            clearCache()
            // The copy is mutable so localizeSort can reorder it without touching the caller's
            // list; a null list clears the data.
            mList = list?.toMutableList()
            localizeList()
        }
    }

    private fun clearCache() {
        try {
            mItemCache.evictAll()
        } catch (e: Exception) {
            // If eviction throws, a fresh empty cache takes the place of the old one.
            mItemCache = LruCache(MAX_SIZE)
        }
    }

    protected fun localizeList() {
        synchronized(mListLock) {
            mList?.let {
                generateLocalizedNames(it)
                localizeSort(it)
            }
        }
    }

    protected open fun generateLocalizedNames(list: List<ITEM>?) {}

    protected open fun localizeSort(list: MutableList<ITEM>?) {}

    /**
     * Items match when their toString equals the name's toString.
     */
    fun getItem(itemName: CharSequence?): ITEM? = getItemIf(itemName) { itemName.toString() == it.toString() }

    /**
     * A null key returns null at once. A cache hit is returned without checking the predicate, so
     * one key reused with a different predicate still gets the item cached first. On a miss, the
     * list is scanned in order and the first match is cached under the key.
     */
    fun getItemIf(cacheKey: Any?, predicate: (item: ITEM) -> Boolean): ITEM? = synchronized(mListLock) {
        if (cacheKey == null) return null
        mItemCache[cacheKey]?.let { return it }
        mList?.forEach {
            if (predicate(it)) {
                mItemCache.put(cacheKey, it)
                return it
            }
        }
        return null
    }

    operator fun contains(item: ITEM): Boolean = synchronized(mListLock) { mList?.contains(item) == true }

    fun add(i: Int, item: ITEM) {
        // Does nothing while no list is loaded; neither the cache nor listeners are touched.
        synchronized(mListLock) { mList?.add(i, item) }
    }

    fun addOnUpdateListener(l: OnUpdateListener<in ITEM>) {
        mListeners.add(l)
        // A new listener is called at once with the current list, if there is one.
        synchronized(mListLock) { mList?.let { l.onUpdate(it) } }
    }

    fun removeOnUpdateListener(l: OnUpdateListener<in ITEM>) {
        mListeners.remove(l)
    }

    protected fun notifyOnUpdateListeners() {
        synchronized(mListLock) { mList?.let { notifyOnUpdateListeners(it) } }
    }

    private fun notifyOnUpdateListeners(list: List<ITEM>?) {
        if (list == null) return
        mListeners.forEach { it.onUpdate(list) }
    }

    fun storeToFile(key: String) {
        synchronized(mListLock) {
            activity.saveAsJsonToFile(mList, getStoreFileName(key))
        }
    }

    fun restoreFromFile(key: String) {
        // A null result from the file clears the list through setList.
        val restored: List<ITEM>? = activity.restoreFromJsonInFile(getStoreFileName(key), listType)
        setList(restored)
    }

    /**
     * The name holds the concrete class, so subclasses using the same key write separate files.
     */
    private fun getStoreFileName(key: String) = "${javaClass.canonicalName}_state_$key"

}

private const val MAX_SIZE = 100
