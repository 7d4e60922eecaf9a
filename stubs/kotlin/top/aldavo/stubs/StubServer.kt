/*
 * Stand-in for the app's backend (Api.BASE = https://www.api-host.example), used by the tests and
 * the start command only; it is not part of the app. JDK only: an HttpsServer on 127.0.0.1
 * (port 443 by default), JSON through org.json. All state is in memory (Store.kt) and every reply
 * is computed from it.
 *
 * This file is the frame: start/stop, settings, routing by method + path pattern, the session
 * cookie, JSON, multipart and SSE helpers. Each area adds its endpoints in its own file as an
 * `Area` listed in AREAS below (Accounts.kt, Rooms.kt, Updates.kt, ...).
 *
 * How the app reaches it: the JVM that runs the app gets
 *   -Djdk.net.hosts.file=stubs/hosts  (www.api-host.example -> 127.0.0.1)
 *   -Djavax.net.ssl.trustStore=stubs/server.p12 -Djavax.net.ssl.trustStorePassword=stubpass
 * stubs/server.p12 (PKCS12, password "stubpass") holds the server's key pair and the same
 * certificate as a trusted entry, so it serves as key store and trust store. It was made once with:
 *   keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
 *     -dname "CN=www.api-host.example" -ext "SAN=dns:www.api-host.example,dns:localhost,ip:127.0.0.1" \
 *     -keystore server.p12 -storetype PKCS12 -storepass stubpass -keypass stubpass
 *   keytool -exportcert -alias server -keystore server.p12 -storepass stubpass -rfc -file cert.pem
 *   keytool -importcert -noprompt -alias trusted -file cert.pem -keystore server.p12 \
 *     -storetype PKCS12 -storepass stubpass
 */
package top.aldavo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Properties
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** Every area of endpoints; a later area adds its object here. */
private val AREAS: List<Area> = listOf(Accounts, Rooms, Updates, Attachments, Dms, AiExpand, Chat, Market, Profile, Friends, Admin)

/** A group of endpoints. */
interface Area {
    fun routes(r: Router)
}

/** Thrown by a handler: the reply is `{"detail": detail}` with this status. */
class HttpError(val status: Int, val detail: String) : RuntimeException(detail)

/** Returned by a handler that wrote its own response (SSE, files). */
object Handled

/** stubs/stubs.properties, each key overridable by the system property "stubs.<key>". */
object Config {
    val dir: File = File(System.getProperty("stubs.dir") ?: "stubs")
    private val props = Properties().apply {
        val file = File(dir, "stubs.properties")
        if (file.isFile) file.reader(Charsets.UTF_8).use { load(it) }
    }

    fun str(key: String, default: String = ""): String =
        (System.getProperty("stubs.$key") ?: props.getProperty(key))?.trim() ?: default

    fun int(key: String, default: Int): Int = str(key).toIntOrNull() ?: default

    fun list(key: String, separator: Char = ','): List<String> =
        str(key).split(separator).map { it.trim() }.filter { it.isNotEmpty() }
}

/** One request: path parameters (decoded; "+" stays a plus), query, JSON body, cookies, session. */
class Req(val exchange: HttpExchange, val params: Map<String, String>) {
    val query: Map<String, String> by lazy {
        (exchange.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            decode(k) to decode(v)
        }
    }

    val body: JSONObject by lazy {
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        if (text.isBlank()) JSONObject() else try {
            JSONObject(text)
        } catch (_: Exception) {
            throw HttpError(400, "请求格式错误")
        }
    }

    val cookies: Map<String, String> by lazy {
        exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.mapNotNull {
            val parts = it.trim().split('=', limit = 2)
            if (parts.size == 2) parts[0] to parts[1] else null
        }.toMap()
    }

    val sessionToken: String? get() = cookies[SESSION_COOKIE]?.takeIf { it.isNotEmpty() }

    fun param(name: String): String = params.getValue(name)

    fun userOrNull(): User? = sessionToken?.let { Store.sessions[it] }?.let { Store.users[it] }

    /** The signed-in user, or 401. */
    fun user(): User = userOrNull() ?: throw HttpError(401, "请先登录")

    fun addHeader(name: String, value: String) = exchange.responseHeaders.add(name, value)

    /** The parts of a multipart/form-data body by field name (400 if the body is not one). */
    fun multipart(): Map<String, Part> {
        val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val boundary = type.substringAfter("boundary=", "").trim('"')
        if (!type.startsWith("multipart/form-data") || boundary.isEmpty()) throw HttpError(400, "请求格式错误")
        val body = exchange.requestBody.readBytes()
        val delimiter = "\r\n--$boundary".toByteArray()
        val parts = HashMap<String, Part>()
        // The first delimiter has no CRLF before it; the last one is followed by "--".
        var at = find(body, delimiter.copyOfRange(2, delimiter.size), 0)
        while (at >= 0) {
            val start = at + delimiter.size - 2
            if (start + 2 > body.size || (body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte())) break
            val headerEnd = find(body, "\r\n\r\n".toByteArray(), start)
            val end = if (headerEnd < 0) -1 else find(body, delimiter, headerEnd + 4)
            if (end < 0) throw HttpError(400, "请求格式错误")
            val disposition = String(body, start, headerEnd - start, Charsets.UTF_8)
            val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1).orEmpty()
            val fileName = Regex("""\bfilename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
            parts[name] = Part(fileName, body.copyOfRange(headerEnd + 4, end))
            at = end + 2
        }
        return parts
    }

    private fun find(haystack: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..haystack.size - needle.size) {
            for (j in needle.indices) if (haystack[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }

    /**
     * Starts a server-sent-event response (status 200); the function returned sends one event,
     * a JSONObject or its text, as `data: <json>\n\n`.
     */
    fun openEventStream(): (Any) -> Unit {
        exchange.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
        exchange.responseHeaders.set("Cache-Control", "no-cache")
        exchange.sendResponseHeaders(200, 0)
        return { event -> writeEventText("data: $event\n\n") }
    }

    private fun writeEventText(text: String) {
        exchange.responseBody.write(text.toByteArray(Charsets.UTF_8))
        exchange.responseBody.flush()
    }

    /**
     * Answers with a server-sent-event stream of the events Hub publishes on [channel]: each one
     * `data: <json>\n\n`, a `: ping` comment every 15 s. Ends when the client goes away, or when
     * the request's session ends (Hub.closeSession). Register the route with locked = false.
     */
    fun streamEvents(channel: String): Handled {
        val send = openEventStream()
        val sub = Hub.subscribe(channel, sessionToken)
        try {
            writeEventText(": connected\n\n")
            while (true) {
                val event = sub.queue.poll(15, TimeUnit.SECONDS)
                if (event == Hub.CLOSE) break
                if (event == null) writeEventText(": ping\n\n") else send(event)
            }
        } catch (_: IOException) {
        } finally {
            Hub.unsubscribe(sub)
            runCatching { exchange.close() }
        }
        return Handled
    }

    /** Answers with bytes (static files are public: no cookie needed). */
    fun sendBytes(bytes: ByteArray, contentType: String): Handled {
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
        return Handled
    }
}

/** One part of a multipart/form-data body (Req.multipart); [fileName] is null for a plain field. */
class Part(val fileName: String?, val bytes: ByteArray) {
    val text: String get() = bytes.toString(Charsets.UTF_8)
}

const val SESSION_COOKIE = "session"

fun decode(s: String): String = try {
    URLDecoder.decode(s, Charsets.UTF_8)
} catch (_: IllegalArgumentException) {
    throw HttpError(400, "路径编码错误")
}

/** The [algorithm] (e.g. "SHA-256", "MD5") digest of [bytes] in lower-case hex. */
fun hexDigest(algorithm: String, bytes: ByteArray): String =
    MessageDigest.getInstance(algorithm).digest(bytes).joinToString("") { "%02x".format(it) }

/** The objects of a JSON array (other items skipped); none if it is null. */
fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/** The items of a JSON array as strings (JSONArray.optString); none if it is null. */
fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { optString(it) }

/**
 * Routes by method and path pattern: "/api/rooms/{id}/join" matches one segment per "{name}".
 * Handlers run under the Store lock unless registered with locked = false (long streams); they
 * return a JSONObject/JSONArray (sent as JSON, status 200), null (sent as {}), or Handled.
 */
class Router {
    private class Route(val method: String, val parts: List<String>, val locked: Boolean, val handler: (Req) -> Any?)

    private val routes = mutableListOf<Route>()

    fun get(pattern: String, locked: Boolean = true, h: (Req) -> Any?) = add("GET", pattern, locked, h)
    fun post(pattern: String, locked: Boolean = true, h: (Req) -> Any?) = add("POST", pattern, locked, h)
    fun put(pattern: String, locked: Boolean = true, h: (Req) -> Any?) = add("PUT", pattern, locked, h)
    fun delete(pattern: String, locked: Boolean = true, h: (Req) -> Any?) = add("DELETE", pattern, locked, h)

    private fun add(method: String, pattern: String, locked: Boolean, h: (Req) -> Any?) {
        routes += Route(method, pattern.trim('/').split('/'), locked, h)
    }

    fun dispatch(ex: HttpExchange) {
        try {
            val raw = ex.requestURI.rawPath.trim('/').split('/')
            var pathMatched = false
            for (route in routes) {
                val params = match(route.parts, raw) ?: continue
                pathMatched = true
                if (route.method != ex.requestMethod) continue
                val req = Req(ex, params)
                val result = if (route.locked) synchronized(Store) { route.handler(req) } else route.handler(req)
                if (result !== Handled) sendJson(ex, 200, result ?: JSONObject())
                return
            }
            if (pathMatched) throw HttpError(405, "Method Not Allowed")
            throw HttpError(404, "Not Found")
        } catch (e: HttpError) {
            sendJson(ex, e.status, JSONObject().put("detail", e.detail))
        } catch (e: IOException) {
            // The client went away.
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { sendJson(ex, 500, JSONObject().put("detail", "服务器内部错误：$e")) }
        } finally {
            ex.close()
        }
    }

    private fun match(parts: List<String>, raw: List<String>): Map<String, String>? {
        if (parts.size != raw.size) return null
        val params = HashMap<String, String>()
        for (i in parts.indices) {
            val p = parts[i]
            if (p.startsWith("{") && p.endsWith("}")) params[p.substring(1, p.length - 1)] = decode(raw[i].replace("+", "%2B"))
            else if (p != raw[i]) return null
        }
        return params
    }

    private fun sendJson(ex: HttpExchange, status: Int, value: Any) {
        val bytes = when (value) {
            is JSONObject, is JSONArray -> value.toString()
            else -> JSONObject.wrap(value)?.toString() ?: "{}"
        }.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

object StubServer {
    private var server: HttpsServer? = null
    private var pool: ExecutorService? = null
    private const val STARTED = "stubs.started"

    /**
     * Starts the stand-in once per JVM (Robolectric may load this class in several class loaders,
     * so the guard is a system property). If the port is already taken by a stand-in started
     * elsewhere (e.g. by `main`), that one is used.
     */
    @JvmStatic
    @Synchronized
    fun start() {
        if (server != null || System.getProperty(STARTED) != null) return
        val port = Config.int("port", 443)
        val password = "stubpass".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(Config.str("keystore", File(Config.dir, "server.p12").path)).inputStream().use { keys.load(it, password) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, password)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(kmf.keyManagers, null, null)

        val router = Router()
        AREAS.forEach { it.routes(router) }
        val s = try {
            HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64)
        } catch (e: BindException) {
            System.err.println("stubs: 127.0.0.1:$port is taken; using the server already listening there")
            System.setProperty(STARTED, "external")
            return
        }
        s.httpsConfigurator = HttpsConfigurator(ssl)
        s.createContext("/") { router.dispatch(it) }
        val executor = Executors.newCachedThreadPool { r -> Thread(r, "stubs-http").apply { isDaemon = true } }
        s.executor = executor
        s.start()
        server = s
        pool = executor
        System.setProperty(STARTED, "here")
        println("stubs: stand-in backend on https://www.api-host.example (127.0.0.1:$port)")
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        Hub.closeAll()
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
        System.clearProperty(STARTED)
    }

    @JvmStatic
    fun main(args: Array<String>) {
        start()
        Thread.currentThread().join()
    }
}
