/*
 * Exercises NetRequest against a com.sun HttpServer bound to a free local port before each test.
 * EchoRequest posts a map as its body; the /echo handler returns it with the request's
 * Accept-Language added, while /missing and /gateway answer 404 and 504 with no body. The tests
 * cover the asynchronous execute path, the mapping of error statuses, and the file cache with its
 * 60-second lifetime. baseUrl sits in the companion so the nested request class can build its URL
 * from the port bound in each test.
 */
package gr.elnovan.android.netrequests

import android.content.Context
import android.os.Looper
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpServer
import gr.elnovan.android.json.toObject
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NetRequestTest {

    private class EchoRequest(context: Context?, path: String, override val body: Map<String, String>) :
        NetRequest<Map<String, String>>(context), NetRequest.WithBody<Map<String, String>> {
        override val method = "POST"
        override val url = "$baseUrl$path"
        /**
         * The cache lifetime is 60,000 ms. The expiry test ages the cache file by 61,000 ms to
         * cross it.
         */
        override val cacheDurationInner = 60_000L
        override fun convertToResult(responseBody: String): Map<String, String> =
            responseBody.toObject(object : TypeToken<Map<String, String>>() {}.type)!!
    }

    private lateinit var server: HttpServer

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, which is read back into baseUrl once the server
        // starts.
        server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/echo") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            // Puts a language field before each closing brace. A flat object such as
            // {"from":"ATH"} becomes {"from":"ATH","language":"en"}.
            val answer = body.replace("}", ",\"language\":\"${exchange.requestHeaders.getFirst("Accept-Language")}\"}")
            // With HttpServer, a response length of 0 sends a chunked body of any length, while
            // -1, used below, sends no body.
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write(answer.toByteArray()) }
        }
        server.createContext("/missing") { it.sendResponseHeaders(404, -1); it.close() }
        server.createContext("/gateway") { it.sendResponseHeaders(504, -1); it.close() }
        server.start()
        baseUrl = "http://localhost:${server.address.port}"
    }

    @After
    fun stopServer() = server.stop(0)

    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun theBodyIsSentAndTheAnswerParsedThroughTheManager() {
        var result: NetRequestResult<out Map<String, String>>? = null
        // Caching is turned off, so the answer comes from the server rather than from a file left
        // by another test.
        EchoRequest(context, "/echo", mapOf("from" to "ATH")).setUseCache(false).execute { result = it }
        // Polls up to 50 times, 100 ms apart (about 5 s). The main looper runs on every pass, so a
        // callback posted there gets delivered.
        for (i in 0 until 50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (result != null) break
            Thread.sleep(100)
        }
        // The cast throws if the result is not a Success, including when it is still null after
        // the polling ends.
        val data = (result as Success).data
        assertEquals("ATH", data["from"])
        // "en" is the Accept-Language the request sent, echoed back by the handler.
        assertEquals("en", data["language"])
    }

    @Test
    fun anHttpErrorStatusIsMapped() {
        try {
            EchoRequest(context, "/missing", emptyMap()).loadDataFromNetwork()
            fail()
        } catch (e: NetRequest.HttpError) {
            assertTrue(e.isNotFound())
        }
        try {
            EchoRequest(context, "/gateway", emptyMap()).loadDataFromNetwork()
            // A 504 surfaces as a SocketTimeoutException rather than an HttpError; reaching the
            // empty catch is the pass.
            fail()
        } catch (e: SocketTimeoutException) {
        }
    }

    @Test
    fun cachedDataExpiresAfterTheCacheDuration() {
        val request = EchoRequest(context, "/echo", mapOf("to" to "LHR"))
        request.saveDataToCache(request.loadDataFromNetwork())
        assertFalse(request.isCacheDataExpired)
        assertEquals("LHR", request.loadDataFromCache()!!["to"])

        // Moving the file's modification time 61 s into the past makes it older than the 60-second
        // lifetime.
        request.cacheFile!!.setLastModified(System.currentTimeMillis() - 61_000L)
        assertTrue(request.isCacheDataExpired)
        // Once expired, the cache yields null unless expiration is ignored, as on the next line.
        assertNull(request.loadDataFromCache())
        assertEquals("LHR", request.loadDataFromCache(ignoreExpiration = true)!!["to"])
        // With caching off, the data counts as expired whatever its age.
        assertTrue(request.setUseCache(false).isCacheDataExpired)
    }

    private companion object {
        var baseUrl = ""
    }
}
