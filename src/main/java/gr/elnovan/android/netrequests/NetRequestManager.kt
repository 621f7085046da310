/*
 * Runs network requests as coroutines and merges duplicates: a request whose cache key already has
 * a running job only adds its callback and gets that job back. Each job tries the cache, can hand
 * out stale cached data first, then loads from the network and saves the result, retrying as the
 * request's retry policy allows. Results go to every callback registered under the key. The
 * runningJobs and runningCallbacks maps share the cache key; entries are removed when a job ends
 * or is cancelled, and job listeners get the running count after each change to the job map.
 */
package gr.elnovan.android.netrequests

import gr.elnovan.android.lazyReadWrite
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

typealias NetRequestCallback = (NetRequestResult<Any?>) -> Unit

class NetRequestManager(private val isOnline: () -> Boolean = { true }) {

    internal var coroutineContext: CoroutineContext by lazyReadWrite { Dispatchers.Main }

    private val isNetworkAvailable: Boolean
        get() {
            return isOnline()
        }
    private val runningJobs = mutableMapOf<String, Job>()
    private val runningCallbacks = mutableMapOf<String, MutableList<NetRequestCallback>>()

    private val jobListeners = mutableSetOf<JobListener>()

    @Synchronized
    fun <T> execAsync(
            request: NetRequest<T>,
            acceptDirtyCache: Boolean = false,
            callback: ((NetRequestResult<T>) -> Unit)? = null
    ): Job {
        // The callback is registered before the lookup, so a duplicate request joins the running
        // job's callback list; the cast lets callbacks of any T share one list.
        addCallback(request.cacheKey, callback as NetRequestCallback?)
        return runningJobs[request.cacheKey] ?: GlobalScope.launch(coroutineContext) {
            try {
                handleRetries(request, acceptDirtyCache)
            } finally {
                // Cleanup runs on success, failure and cancellation, so the key can start a fresh
                // job afterwards and callbacks are dropped with it.
                // A newer job started under the same key keeps its entry and callbacks.
                val current = runningJobs[request.cacheKey]
                if (current == null || current === this.coroutineContext[Job]) {
                    runningJobs.remove(request.cacheKey)
                    runningCallbacks.remove(request.cacheKey)
                }
                notifyJobListeners()
            }
        }.also {
            runningJobs[request.cacheKey] = it
            notifyJobListeners()
        }
    }

    // Retries the request as long as the retry policy allows, waiting between attempts.
    private suspend fun <T> handleRetries(request: NetRequest<T>, acceptDirtyCache: Boolean) {
        val retryPolicy = request.netRequestRetryPolicy
        // With no tries left, the method returns without calling any callback.
        if (retryPolicy.tryCount <= 0) return

        try {
            callCallbacks(request, Success(processRequest(request, acceptDirtyCache)))
        } catch (ex: Exception) {
            var ex = ex

            while (true) {
                // For example, if retry lowers tryCount from 1 to 0, the callbacks get Failure
                // with the latest exception.
                retryPolicy.retry(ex)

                if (retryPolicy.tryCount <= 0) {
                    callCallbacks(request, Failure(ex))
                    break
                }
                delay(retryPolicy.delayBeforeRetry)
                // The count is checked again after the delay; if no tries remain by then, the loop
                // ends without a Failure callback.
                if (retryPolicy.tryCount <= 0) break

                try {
                    callCallbacks(
                            request,
                            Success(processRequest(request, acceptDirtyCache))
                    )
                    break
                } catch (e: Exception) {
                    ex = e
                }
            }
        }

    }

    private suspend fun <T> processRequest(request: NetRequest<T>, acceptDirtyCache: Boolean): T {
        // A non-null fresh cached value returns at once, with no network call and no cache write.
        if (request.cacheDuration != ALWAYS_EXPIRED) {
            request.loadDataFromCacheAsync()?.let {
                return it
            }
        }

        // Deliver stale cached data first, then continue with the network load.
        if (acceptDirtyCache) {
            // Callbacks can fire twice in one run: first Success with the stale value, then the
            // network result or a later Failure.
            request.loadDataFromCacheAsync(true)?.let {
                callCallbacks(request, Success(it))
            }
        }

        // The check runs after the cache reads, so cached data is still served offline;
        // OfflineException then goes through the retry loop like any other error.
        if (!isNetworkAvailable) {
            throw OfflineException()
        }
        return request.loadDataFromNetworkAsync().also {
            request.saveDataToCacheAsync(it)
        }
    }

    private fun <T> callCallbacks(
            request: NetRequest<T>,
            response: NetRequestResult<T>
    ) {
        runningCallbacks[request.cacheKey]?.forEach { it(response) }
    }

    // A null callback registers nothing; otherwise it is appended to the key's list, or a new list
    // is created.
    private fun addCallback(key: String, callback: NetRequestCallback?) {
        callback?.let { c ->
            runningCallbacks[key]?.apply {
                add(c)
                runningCallbacks[key] = this
            } ?: runningCallbacks.put(key, mutableListOf(c))
        }
    }

    // Runs outside job tracking, so it is neither merged with running requests nor cancelled by
    // cancelAllRequests; a null request does nothing.
    fun <T> getFromCacheAlways(request: NetRequest<T>?, callback: (NetRequestResult<T>) -> Unit) {
        request?.let {
            GlobalScope.launch(coroutineContext) {
                try {
                    callback(Success(request.loadDataFromCache(true) as T))
                } catch (ex: Exception) {
                    callback(Failure(ex))
                }
            }
        }
    }

    fun addJobListener(jobListener: JobListener) {
        jobListeners.add(jobListener)
    }

    fun removeJobListener(jobListener: JobListener) {
        jobListeners.remove(jobListener)
    }

    private fun notifyJobListeners() {
        jobListeners.forEach { it.runningJobs(runningJobs.count()) }
    }

    @Synchronized
    fun cancelAllRequests() {
        // The cancelled jobs' finally blocks run later and find their keys already gone.
        runningJobs.forEach { (_, job) -> job.cancel() }
        runningJobs.clear()
        runningCallbacks.clear()
        notifyJobListeners()
    }

    // Entries are removed at once; if a new job starts under the key before the old one finishes,
    // the identity check in execAsync keeps the new entry.
    fun cancel(request: NetRequest<*>?) {
        request?.let {
            runningJobs[it.cacheKey]?.apply {
                cancel()
            }
            runningJobs.remove(it.cacheKey)
            runningCallbacks.remove(it.cacheKey)
            notifyJobListeners()
        }
    }

    interface JobListener {
        fun runningJobs(jobCount: Int)
    }
}
