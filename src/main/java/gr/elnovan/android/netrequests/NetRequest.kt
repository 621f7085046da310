/*
 * Base class for requests that send JSON over HttpURLConnection, turn the response text into a
 * typed result, and cache results as files in the app cache directory. loadDataFromNetwork opens
 * or reuses a connection, sets the method, timeouts and headers, writes the JSON body for WithBody
 * requests, and reads and converts the response. It then disconnects, logs, and lets throwIfError
 * turn 4xx and 5xx codes into exceptions. Cache files are keyed by cacheKey and count as expired
 * by file age against cacheDuration. The execute variants hand the request to netRequestManager,
 * and timed runs go through schedule threads shared in the companion map by schedule id.
 */
package gr.elnovan.android.netrequests

import android.content.Context
import androidx.collection.ArrayMap
import gr.elnovan.android.datetime.seconds
import gr.elnovan.android.extensions.context.UnsupportedVersion
import gr.elnovan.android.extensions.context.hideKeyboard
import gr.elnovan.android.extensions.context.isOnline
import gr.elnovan.android.extensions.context.isSupportedVersion
import gr.elnovan.android.extensions.context.language
import gr.elnovan.android.extensions.context.runOnConnected
import gr.elnovan.android.extensions.text.asString
import gr.elnovan.android.extensions.text.getDeviceLanguage
import gr.elnovan.android.extensions.text.writeToFile
import gr.elnovan.android.json.toJson
import gr.elnovan.android.logger.Log
import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val TAG = NetRequest::class.java.simpleName

@Suppress("unused")
abstract class NetRequest<RESULT>(context: Context?) {

    /**
     * Requests carrying a body implement this, and their body is serialized with toJson both for
     * sending and for the cache key.
     */
    interface WithBody<out BODY: Any> {
        val body: BODY
    }

    /**
     * Set only by cancel and never reset, so after cancel every later load of this instance throws
     * NetRequestCancelled.
     */
    private var isCancelled = false

    /**
     * The message joins code and text, for example 404 and "Not Found" give "404 Not Found".
     */
    class HttpError(responseCode: Int, responseMessage: String?)
        : ProtocolException("$responseCode $responseMessage") {

        var responseCode: Int = responseCode
            internal set

        fun isNotFound() = responseCode == HttpURLConnection.HTTP_NOT_FOUND
    }

    abstract val method: String

    abstract val url: String

    /**
     * When non-null it is sent as "token <value>", masked in logs and folded into cacheKey.
     */
    internal open val mAuthorizationToken: String? = null

    open val xApiKey: String? = null

    /**
     * Kept across calls and reused by the next load only while it has not yet connected.
     */
    var conn: HttpURLConnection? = null

    /**
     * Keeps onConnected from registering more than one pending runOnConnected action; cleared once
     * that action has run.
     */
    private var mRunOnConnectedScheduled = false

    var redirectionUrl: String? = null
        private set

    /**
     * Once the Context is collected, the version check, cache file and keyboard hiding are skipped
     * and the language falls back to the device language.
     */
    private val mContextRef: WeakReference<Context?> = WeakReference(context)

    private var mUseCache = true

    private var mShouldHideKeyboard = true

    /**
     * Also receives cached file text, which saveDataToCache writes as result.toJson(), so it must
     * accept that JSON form too.
     */
    abstract fun convertToResult(responseBody: String): RESULT

    /**
     * Lazy, so the key is fixed on first use; later changes to body, token or language do not move
     * the cache file.
     */
    open val cacheKey: String by lazy { (requestName + toStringWithBody() + headers).hashCode().toString() }

    internal val mAcceptLanguage: String
        get() = context?.let{ it.language } ?: getDeviceLanguage()

    val context: Context?
        get() = mContextRef.get()

    private val requestName: String
        get() = javaClass.name

    /**
     * String plus keeps a null token as the text "null", so token and no-token requests still get
     * different keys.
     */
    private val headers: String
        get() = mAcceptLanguage + mAuthorizationToken

    /**
     * After setUseCache(false) this is ALWAYS_EXPIRED, so isCacheDataExpired is true and a normal
     * cache load returns null.
     */
    val cacheDuration: Long
        get() = if (mUseCache) cacheDurationInner else ALWAYS_EXPIRED

    protected abstract val cacheDurationInner: Long

    /**
     * Used for both connect and read timeouts; 70 seconds becomes 70000 ms.
     */
    protected open val timeout: Long
        get() = 70.seconds.inMillis

    open val netRequestRetryPolicy = NetRequestRetryPolicy()

    override fun toString() = "$method $url"

    fun toStringWithBody() = if(this is WithBody<*>) "${toString()}\n${body.toJson()}" else toString()

    suspend fun loadDataFromNetworkAsync() = withContext(Dispatchers.Default) {
        loadDataFromNetwork()
    }

    /**
     * Returns null cast to RESULT when cancelled before the response was read or when there was no
     * response body.
     */
    open fun loadDataFromNetwork(): RESULT {
        var data: RESULT? = null
        var responseBody: String? = null
        var exception: Exception? = null
        if(isCancelled) {
            throw NetRequestCancelled()
        }

        // The version check is skipped when the Context is gone.
        context?.let { context ->
            if(!context.isSupportedVersion()) {
                throw UnsupportedVersion()
            }
        }

        try {
            val url = URL(url)
            // A connection that has already connected cannot be reused
            conn = if (conn == null || conn.isConnected()) {
                url.openConnection() as HttpURLConnection
            } else {
                conn
            }

            conn?.let {
                it.requestMethod = method
                Log.d(TAG, "${it.requestMethod} ${it.url}")
                it.connectTimeout = timeout.toInt()
                it.readTimeout = timeout.toInt()
                setRequestHeaders(it)
            }
            logRequestHeaders(conn)

            // Writing the body is what starts the exchange; fixed-length mode sends
            // Content-Length, and a null JSON body sends zero bytes.
            if(this is WithBody<*> && !isCancelled) {
                val requestBody = (this as? WithBody<*>)?.body?.toJson()
                Log.dChunked(TAG, "requestBody:\n$requestBody")

                val bodyBytes: ByteArray = (requestBody ?: "").toByteArray()
                conn?.doOutput = true
                conn?.setFixedLengthStreamingMode(bodyBytes.size)

                val os = BufferedOutputStream(conn?.outputStream)
                os.write(bodyBytes)
                os.close()
            }

            conn?.let {
                // For error status codes getInputStream throws IOException, which the catch below
                // handles.
                responseBody = if(!isCancelled) {
                    it.inputStream?.asString()
                } else {
                    null
                }
                responseBody?.let {
                    data = convertToResult(it)
                }
            }

        } catch (e: Exception) {
            exception = e
            Log.e(TAG, "Error: ${e.message}", e)

            // Only after an IOException with no body yet is the server's error body read, so it
            // can be logged.
            if (conn != null && responseBody == null && e is IOException) {
                conn?.let { responseBody = it.errorStream?.asString() }
            }
        } finally {
            // Runs on success and failure alike, so each call ends with the connection closed.
            conn?.let {
                Log.d(TAG, "Disconnecting: ${toString()}")
                it.disconnect()
            }
        }
        logResponseHeadersAndBody(exception, conn, responseBody)
        // Checked before the caught exception is rethrown, so an HTTP status error wins over the
        // underlying IOException.
        throwIfError(exception, conn, responseBody, data)

        exception?.let {
            throw it
        }

        @Suppress("UNCHECKED_CAST")
        return data as RESULT
    }

    /**
     * Content-Type and Accept are always JSON; Authorization and x-api-key are added only when
     * set.
     */
    internal fun setRequestHeaders(connection: HttpURLConnection?) {
        connection?.let {
            it.setRequestProperty("Content-Type", "application/json")
            it.setRequestProperty("Accept", "application/json")
            it.setRequestProperty("Accept-Language", mAcceptLanguage)

            mAuthorizationToken?.let { mAuthorizationToken ->
                it.setRequestProperty("Authorization", "token $mAuthorizationToken")
            }

            xApiKey?.let { xApiKey ->
                it.setRequestProperty("x-api-key", xApiKey)
            }

            it.setRequestProperty("Connection", "close")
        }
    }

    /**
     * Example: with a duration of 60000 ms and a file last modified 90000 ms ago, 90000 > 60000
     * means expired; a missing file also counts as expired.
     */
    val isCacheDataExpired: Boolean
        get() {
            val cacheDuration = cacheDuration
            return when (cacheDuration) {
                ALWAYS_RETURNED -> false
                ALWAYS_EXPIRED -> true
                else -> {
                    val cacheDataAge = cacheDataAge
                    cacheDataAge == null || cacheDataAge > cacheDuration
                }
            }
        }

    /**
     * Path is <cacheDir>/netrequests/<cacheKey>, or null when the Context is gone.
     */
    internal val cacheFile: File?
        get() {
            context?.cacheDir?.let { cacheDir ->
                return File(cacheDir.path, "netrequests" + File.separator + cacheKey)
            }
            return null
        }

    /**
     * Any read failure yields null, which callers treat as no cached data.
     */
    internal val cacheData: String?
        get() = try {
            cacheFile?.readText()
        } catch (e: Exception) {
            null
        }

    internal val cacheDataAge: Long?
        get() {
            val file = cacheFile
            return if (file?.exists() == true) {
                System.currentTimeMillis() - file.lastModified()
            } else {
                null
            }
        }

    /**
     * With ignoreExpiration true, stale data is still returned if a file exists.
     */
    internal fun loadDataFromCache(ignoreExpiration: Boolean = false): RESULT? {
        if(!ignoreExpiration && isCacheDataExpired) {
            return null
        }
        return cacheData?.let {
            convertToResult(it)
        }
    }

    internal suspend fun loadDataFromCacheAsync(ignoreExpiration: Boolean = false): RESULT? {
        return withContext(Dispatchers.Default) {
            loadDataFromCache(ignoreExpiration)
        }
    }

    internal suspend fun saveDataToCacheAsync(result: RESULT) {
        withContext(Dispatchers.Default) {
            saveDataToCache(result)
        }
    }

    /**
     * Creates the netrequests directory on first save; a null result is skipped and write errors
     * are only logged.
     */
    internal fun saveDataToCache(result: RESULT) {
        cacheFile?.let { file ->
            val dir = file.absoluteFile.parentFile
            if(!dir.exists()) {
                val isDirCreated = dir.mkdirs()
                if(!isDirCreated) {
                    Log.e(TAG, "Cannot create directory ${dir.path}")
                    return
                }
            }
            result?.let {
                try {
                    val cacheData = it.toJson()
                    cacheData?.writeToFile(file)
                } catch (e:Exception) {
                    Log.e(TAG, "Cannot write to ${file.path}: ${e.message}")
                }
            }
        }
    }

    // Changing request settings throws once the connection has been established
    private fun HttpURLConnection?.isConnected(): Boolean {
        // A null receiver counts as not connected.
        try {
            this?.ifModifiedSince = 0
        } catch (e: IllegalStateException) {
            return true
        }

        return false
    }

    /**
     * Authorization and x-api-key values print as *** so secrets stay out of logs.
     */
    private fun logRequestHeaders(conn: HttpURLConnection?) {
        conn?.requestProperties?.keys?.let {
            it.forEach { key ->
                val isSecret = key.equals("Authorization", true) || key.equals("x-api-key", true)
                val value = if (isSecret) "***" else conn.getRequestProperty(key)
                Log.d(TAG, "${if (key != null) "$key: " else ""}$value")
            }
        }
    }

    /**
     * Headers and body go to warning level when an exception occurred, debug otherwise.
     */
    private fun logResponseHeadersAndBody(e: Exception?, conn: HttpURLConnection?, responseBody: String?) {
        conn?.headerFields?.keys?.let {
            it.forEach { key ->
                if(e == null) {
                    Log.d(TAG, "${if (key != null) "$key: " else ""}${conn.getHeaderField(key)}")
                } else {
                    Log.w(TAG, "${if (key != null) "$key: " else ""}${conn.getHeaderField(key)}")
                }
            }
        }

        if (e == null) {
            Log.dChunked(TAG, "responseBody:\n$responseBody")
        } else {
            Log.w(TAG, "responseBody:\n$responseBody")
        }
    }

    /**
     * By default the exception, body and result are ignored; 408 and 504 become
     * SocketTimeoutException and any other code of 400 or more becomes HttpError.
     */
    open fun throwIfError(originalException: Exception?, conn: HttpURLConnection?, responseBody: String?, result: RESULT?) {
        val responseCode = conn?.responseCode
        if(responseCode != null && responseCode >= 400) {
            val responseMessage = conn?.responseMessage
            throw when (responseCode) {
                HttpURLConnection.HTTP_CLIENT_TIMEOUT,
                HttpURLConnection.HTTP_GATEWAY_TIMEOUT -> SocketTimeoutException(responseMessage)
                else -> HttpError(responseCode, responseMessage)
            }
        }
    }

    /**
     * Returns this so settings can be chained before execute.
     */
    fun setUseCache(enabled: Boolean): NetRequest<RESULT> {
        mUseCache = enabled
        return this
    }

    fun setHideKeyboard(hide: Boolean): NetRequest<RESULT> {
        mShouldHideKeyboard = hide
        return this
    }

    /**
     * Non-https URLs are rebuilt with port -1, so an explicit port is dropped and the default
     * https port applies; a malformed URL gives an empty string.
     */
    protected fun convertToHttps(url: String?): String {
        try {
            val u = URL(url)
            return when (u.protocol) {
                "https" -> {
                    url ?: ""
                }
                else -> {
                    val httpsUrl = URL("https", u.host, -1, u.file)
                    Log.w(TAG, "Converted $url to $httpsUrl")
                    httpsUrl.toString()
                }
            }
        } catch (e: MalformedURLException) {
            return ""
        }
    }

    private fun hideKeyboardIfShould() {
        if(mShouldHideKeyboard) {
            context?.let {
                it.hideKeyboard()
            }
        }
    }

    fun execute(c: ((result: NetRequestResult<out RESULT>)->Unit)? = null) {
        hideKeyboardIfShould()
        // The false flag marks a plain network run; getFromCacheAndLoadFromNetworkIfExpired passes
        // true.
        netRequestManager.execAsync(this, false, c)
    }

    fun getFromCacheAndLoadFromNetworkIfExpired(c: ((result: NetRequestResult<out RESULT>)->Unit)? = null) {
        hideKeyboardIfShould()
        netRequestManager.execAsync(this, true, c)
    }

    fun getFromCacheAlways(callback: (result: NetRequestResult<out RESULT>)->Unit) {
        hideKeyboardIfShould()
        netRequestManager.getFromCacheAlways(this, callback)
    }

    /**
     * When offline, or when the Context is gone, the cached result is delivered instead of a
     * network call.
     */
    fun executeOrGetFromCacheIfOffline(callback: (result: NetRequestResult<out RESULT>)->Unit) {
        context?.let { context ->
            if(context.isOnline()) {
                execute(callback)
                return
            }
        }
        getFromCacheAlways(callback)
    }

    /**
     * Blocks the caller until the callback counts down the latch; returns data only for a Success,
     * null for any other result.
     */
    fun executeInThisThread(c: ((result: NetRequestResult<out RESULT>)->Unit)? = null): RESULT? {
        setHideKeyboard(false)
        var resultData: RESULT? = null
        val latch = CountDownLatch(1)
        execute { result ->
            c?.invoke(result)
            (result as? Success)?.let {
                resultData = it.data
            }
            latch.countDown()
        }
        latch.await()  // wait for the operation to finish
        return resultData
    }

    /**
     * One schedule thread exists per scheduleId; with replaceScheduled an existing thread first
     * drops its pending work, and a new id creates and registers a thread.
     */
    fun scheduleForExecution(scheduleId: String,
                             replaceScheduled: Boolean,
                             delayMillis: Long,
                             callback: (result: NetRequestResult<out RESULT>) -> Unit) {

        var scheduleThread: NetRequestScheduleThread? = null
        synchronized(sScheduleThreads) {
            if(sScheduleThreads.containsKey(scheduleId)) {
                scheduleThread = sScheduleThreads[scheduleId]
                if(replaceScheduled) {
                    scheduleThread?.cancelScheduled()
                }
            } else {
                scheduleThread = NetRequestScheduleThread(scheduleId)
                sScheduleThreads[scheduleId] = scheduleThread!!
            }
        }
        scheduleThread?.scheduleForExecution(delayMillis, this, callback)
    }

    /**
     * Runs the action at once when online, otherwise registers it with runOnConnected.
     */
    fun onConnected(action:(req: NetRequest<RESULT>) -> Unit) {
        when (context.isOnline()) {
            true -> {
                action(this)
            }
            else -> {
                if(!mRunOnConnectedScheduled) {
                    mRunOnConnectedScheduled = true
                    context.runOnConnected {
                        action(this)
                        mRunOnConnectedScheduled = false
                    }
                }
            }
        }
    }

    fun cancel() {
        isCancelled = true
    }

    companion object {
        /**
         * Shared by all requests, keyed by schedule id.
         */
        private val sScheduleThreads = ArrayMap<String, NetRequestScheduleThread>()
        val scheduleThreads: Collection<NetRequestScheduleThread>
            get() {
                return sScheduleThreads.values
            }

        /**
         * Cancels every thread before clearing, so the next schedule with a known id creates a new
         * thread.
         */
        fun clearScheduledForExecution() {
            sScheduleThreads.forEach { (s, netRequestScheduleThread) ->
                netRequestScheduleThread.cancelScheduled()
            }
            sScheduleThreads.clear()
        }

        /**
         * Entries stay in the map after running, so later schedules reuse the same threads.
         */
        fun executeScheduledNow() {
            sScheduleThreads.forEach { (s, netRequestScheduleThread) ->
                netRequestScheduleThread.executeScheduledNow()
            }
        }
    }
}
