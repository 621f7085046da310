// Stand-in for the company's backend: a small HTTP server on localhost (JDK HttpServer) that serves
// the endpoints the app calls under the base URLs of res/values/backend.xml (/config, /commondata,
// /flights, /jalveren, /hotels, /my, /consents). It keeps its state in memory and computes every answer from the request and the JSON
// data files in stubs/server/data (read from the class path, else from that folder).
package gr.elnovan.android.stubs.server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.BindException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.imageio.ImageIO

const val DEFAULT_PORT = 8089
private const val RUNNING_SERVER = "gr.elnovan.backend.running"

/** An answer other than 200 with a JSON body: status, message and extra headers. */
class HttpFailure(val status: Int, message: String, val headers: Map<String, String> = emptyMap()) : Exception(message)

/** What a handler needs from a request: method, path segments after the service prefix, query, body. */
class Request(val exchange: HttpExchange, val method: String, val segments: List<String>, val query: Map<String, String>, val body: String) {
    val host: String get() = exchange.requestHeaders.getFirst("Host") ?: "localhost:${exchange.localAddress.port}"
    val serverUrl: String get() = "http://$host"
    val language: String? get() = exchange.requestHeaders.getFirst("Accept-Language")
    fun bodyJson(): JsonElement = try {
        JsonParser.parseString(body).takeUnless { it.isJsonNull } ?: throw HttpFailure(400, "Empty body")
    } catch (e: com.google.gson.JsonParseException) {
        throw HttpFailure(400, "Malformed JSON body")
    }
}

/** A handler returns the JSON to send with 200, or a [Reply] for other content. */
class Reply(val status: Int, val contentType: String, val bytes: ByteArray, val headers: Map<String, String> = emptyMap())

object BackendServer {

    private var server: HttpServer? = null

    internal val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

    private val services: Map<String, (Request) -> Any> = mapOf(
            "config" to ConfigService::handle,
            "commondata" to CommonDataService::handle,
            "flights" to FlightsService::handle,
            "jalveren" to AssessmentService::handle,
            "hotels" to HotelsService::handle,
            "my" to MyService::handle,
            "consents" to MyService::handleConsents
    )

    val port: Int
        get() = server?.address?.port ?: DEFAULT_PORT

    /** Starts the server once (port from the system property backend.port, else 8089); later calls do nothing. */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun start(port: Int = System.getProperty("backend.port")?.toIntOrNull() ?: DEFAULT_PORT) {
        if (server != null) return
        server = try {
            HttpServer.create(InetSocketAddress("localhost", port), 0)
        } catch (e: BindException) {
            // Already serving from another class loader (a test sandbox) or process: use that one.
            if (isServing(port)) return else throw e
        }.apply {
            createContext("/") { exchange -> serve(exchange) }
            executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
            start()
        }
        // Left JVM-wide, so that stop() in another test sandbox (class loader) stops this server too.
        System.getProperties()[RUNNING_SERVER] = AutoCloseable { stop() }
    }

    private fun isServing(port: Int): Boolean = try {
        val connection = URL("http://localhost:$port/config/3m/brands.json").openConnection() as HttpURLConnection
        connection.connectTimeout = 2000
        connection.readTimeout = 2000
        (connection.responseCode == 200).also { connection.disconnect() }
    } catch (e: Exception) {
        false
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        (System.getProperties().remove(RUNNING_SERVER) as? AutoCloseable)?.close()
    }

    @JvmStatic
    fun main(args: Array<String>) {
        start(args.firstOrNull()?.toIntOrNull() ?: System.getProperty("backend.port")?.toIntOrNull() ?: DEFAULT_PORT)
        println("Backend stand-in listening on http://localhost:$port/")
        Thread.currentThread().join()
    }

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            val segments = exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { decode(it) }
            val handler = services[segments.firstOrNull()] ?: throw HttpFailure(404, "No service at ${exchange.requestURI.path}")
            val request = Request(exchange, exchange.requestMethod.uppercase(), segments.drop(1),
                    parseQuery(exchange.requestURI.rawQuery), exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            when (val result = handler(request)) {
                is Reply -> result
                else -> Reply(200, "application/json; charset=utf-8", gson.toJson(result).toByteArray())
            }
        } catch (e: HttpFailure) {
            Reply(e.status, "application/json; charset=utf-8", gson.toJson(mapOf("Message" to e.message)).toByteArray(), e.headers)
        } catch (e: Exception) {
            Reply(500, "application/json; charset=utf-8", gson.toJson(mapOf("Message" to e.toString())).toByteArray())
        }
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        // A client that asks for the connection to be closed is told so, and does not keep it for a later request.
        if (exchange.requestHeaders.getFirst("Connection").equals("close", ignoreCase = true)) exchange.responseHeaders.set("Connection", "close")
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        if (reply.bytes.isEmpty()) {
            exchange.sendResponseHeaders(reply.status, -1)
        } else {
            exchange.sendResponseHeaders(reply.status, reply.bytes.size.toLong())
            exchange.responseBody.use { it.write(reply.bytes) }
        }
        exchange.close()
    }

    private fun decode(s: String) = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")

    private fun parseQuery(raw: String?): Map<String, String> =
            raw?.split('&')?.filter { it.isNotEmpty() }?.associate {
                val i = it.indexOf('=')
                if (i < 0) URLDecoder.decode(it, "UTF-8") to ""
                else URLDecoder.decode(it.substring(0, i), "UTF-8") to URLDecoder.decode(it.substring(i + 1), "UTF-8")
            } ?: emptyMap()

    /** A logo or icon: a square of one colour computed from the key (an airline or bank code). */
    fun icon(key: String): Reply {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        val rgb = Color.HSBtoRGB((key.hashCode() and 0xffff) / 65535f, 0.6f, 0.75f)
        for (x in 0 until 64) for (y in 0 until 64) image.setRGB(x, y, rgb)
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        return Reply(200, "image/png", png)
    }

    private val dataCache = ConcurrentHashMap<String, JsonElement>()

    /** A data file, e.g. "config/brands.json": from the class path beside this class, else from stubs/server/data. */
    fun data(name: String): JsonElement = dataCache.getOrPut(name) {
        val text = BackendServer::class.java.getResourceAsStream("data/$name")?.use { it.readBytes().toString(Charsets.UTF_8) }
                ?: listOfNotNull(System.getProperty("backend.data"), "stubs/server/data")
                        .map { File(it, name) }.firstOrNull { it.isFile }?.readText()
                ?: throw IllegalStateException("Data file $name not found")
        JsonParser.parseString(text)
    }
}
