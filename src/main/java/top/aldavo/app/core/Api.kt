/*
 * Wraps OkHttp for a JSON API. init must run first: it sets prefs and then the shared client,
 * whose cookie jar reads and writes those prefs. The request helpers resolve URLs against BASE,
 * which limits absolute URLs to BASE's host over https, and run on Dispatchers.IO. They return the
 * parsed reply or throw ApiException. execute turns OkHttp's async callback into a cancellable
 * coroutine, streamPost reads "data:" lines from a blocking call, and download writes to a part
 * file before moving it into place. The as*, objects and strings helpers turn loosely typed
 * results into non-null values.
 */
package top.aldavo.app.core

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.job
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object Api {
    /**
     * A getter that yields the same string each time; requestBuilder compares absolute URLs
     * against its host.
     */
    val BASE: String
        get() = "https://www.api-host.example"

    private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    /**
     * Read by PersistentCookieJar's init block, so it must be assigned before the jar is built.
     */
    private lateinit var prefs: SharedPreferences
    lateinit var client: OkHttpClient
        private set
    /**
     * Built on first use from client, so touching it before init throws. Later init calls do not
     * replace it. A read timeout of 0 means no read timeout, so a stream may stay silent between
     * events without failing.
     */
    val sseClient: OkHttpClient by lazy {
        client.newBuilder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    fun init(context: Context) {
        // Must come before the next statement, because constructing PersistentCookieJar reads
        // prefs.
        prefs = context.getSharedPreferences("http_cookies", Context.MODE_PRIVATE)
        client = OkHttpClient.Builder()
            .cookieJar(PersistentCookieJar())
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    fun absoluteUrl(path: String?): String? = when {
        path.isNullOrBlank() -> null
        path.startsWith("http://") || path.startsWith("https://") -> path
        path.startsWith("/") -> "$BASE$path"
        else -> "$BASE/$path"
    }

    /**
     * Does nothing if the client's jar is not a PersistentCookieJar.
     */
    fun clearCookies() {
        (client.cookieJar as? PersistentCookieJar)?.clear()
    }

    /**
     * Resumes with whatever JSONTokener.nextValue yields: a JSONObject, a JSONArray or a plain
     * value. A blank body gives an empty JSONObject.
     */
    private suspend fun execute(request: Request): Any = suspendCancellableCoroutine { cont ->
        val call = client.newCall(request)
        // Cancelling the call makes OkHttp report onFailure. The isActive checks then skip
        // resuming a coroutine that is already cancelled.
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (cont.isActive) {
                    // Every transport failure is reported as code -1 with one fixed message, and
                    // the IOException itself is dropped.
                    cont.resumeWithException(ApiException(-1, "网络连接失败，请检查网络"))
                }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // A body cut off while it is read fails the call as a lost connection would.
                    val text = try {
                        response.body?.string().orEmpty()
                    } catch (e: IOException) {
                        // Reuses the failure path, and use still closes the response.
                        return@use onFailure(call, e)
                    }
                    val parsed = if (text.isBlank()) JSONObject() else try {
                        JSONTokener(text).nextValue()
                    } catch (error: Exception) {
                        // An unparseable error body, such as an HTML error page, becomes an empty
                        // object so the error still reports "HTTP <code>". Only an unparseable
                        // successful body fails with the parse message.
                        if (!response.isSuccessful) JSONObject() else {
                            if (cont.isActive) {
                                cont.resumeWithException(
                                    ApiException(
                                        response.code, "服务器返回了无法解析的数据"
                                    )
                                )
                            }
                            return@use
                        }
                    }
                    if (!response.isSuccessful) {
                        // An error body that parsed to an array or a plain value gives null here,
                        // so the message falls back to "HTTP <code>".
                        val json = parsed as? JSONObject
                        val detail = errorText(json, response.code)
                        if (cont.isActive) {
                            cont.resumeWithException(ApiException(response.code, detail, json))
                        }
                    } else if (cont.isActive) {
                        cont.resume(parsed)
                    }
                }
            }
        })
    }

    /** A failed reply's message: "detail", then "message", then "HTTP <code>", e.g. "HTTP 502". */
    private fun errorText(json: JSONObject?, code: Int): String =
        json?.optString("detail")?.takeIf(String::isNotBlank)
            ?: json?.optString("message")?.takeIf(String::isNotBlank)
            ?: "HTTP $code"

    /**
     * Absolute URLs must be https and on BASE's host. Otherwise require throws
     * IllegalArgumentException before any request is made. Relative URLs are appended to BASE as
     * they are, so they need a leading "/": "/users" becomes BASE + "/users".
     */
    private fun requestBuilder(url: String): Request.Builder {
        val resolved = if (url.startsWith("http")) {
            val target = url.toHttpUrl()
            val base = BASE.toHttpUrl()
            require(
                target.isHttps && target.host == base.host
            ) { "API 地址不受信任" }
            target
        } else {
            (BASE + url).toHttpUrl()
        }
        return Request.Builder().url(resolved)
    }

    suspend fun get(url: String): Any = withContext(Dispatchers.IO) {
        execute(requestBuilder(url).get().build())
    }

    /**
     * When multipart is given it is sent, and body is ignored.
     */
    suspend fun post(url: String, body: JSONObject? = null, multipart: MultipartBody? = null): Any =
        withContext(Dispatchers.IO) {
            // A null body is sent as "{}". A multipart body, when given, is sent instead of JSON.
            val request = requestBuilder(url)
                .post(multipart ?: (body?.toString() ?: "{}").toRequestBody(JSON_MEDIA))
                .build()
            execute(request)
        }

    /**
     * Any method by name, e.g. request(url, "DELETE"). POST, PUT and PATCH without a body send "{}";
     * other methods without a body send none.
     */
    suspend fun request(url: String, method: String, body: JSONObject? = null): Any =
        withContext(Dispatchers.IO) {
            // The method check is case-sensitive: "patch" without a body sends no body, while
            // "PATCH" sends "{}".
            val payload = body?.toString()
                ?: "{}".takeIf { method in setOf("POST", "PUT", "PATCH") }
            execute(requestBuilder(url).method(method, payload?.toRequestBody(JSON_MEDIA)).build())
        }

    /**
     * Needed because invokeOnCompletion with onCancelling is marked internal API.
     */
    @OptIn(InternalCoroutinesApi::class)
    suspend fun streamPost(
        url: String, body: JSONObject, onEvent: (JSONObject) -> Unit,
    ) = withContext(Dispatchers.IO) {
        val request = requestBuilder(url)
            .post(body.toString().toRequestBody(JSON_MEDIA))
            .build()
        // Uses sseClient so the read loop can wait indefinitely between events.
        val call = sseClient.newCall(request)
        // call.execute() blocks and does not react to coroutine cancellation, so cancelling the
        // job cancels the call to unblock the read. The handler runs as soon as the job is
        // cancelled (onCancelling), as the job can't complete while the read blocks. The handle is
        // disposed in finally so it does not outlive this call.
        val cancellationHandle = coroutineContext.job.invokeOnCompletion(onCancelling = true) { error ->
            if (error is CancellationException) call.cancel()
        }
        try {
            // Unlike execute, an IOException from this blocking call propagates as it is, without
            // being wrapped in ApiException.
            call.execute().use { response ->
                if (!response.isSuccessful) {
                    val error = response.body?.string()
                    // A body that is not a JSON object gives null, so the message falls back to
                    // "HTTP <code>".
                    val json = runCatching { JSONObject(error.orEmpty()) }.getOrNull()
                    throw ApiException(response.code, errorText(json, response.code), json)
                }
                val source = response.body?.source()
                    ?: throw ApiException(-1, "服务器没有返回数据")
                // Lines that do not start with "data:" are skipped, such as "event:" lines,
                // comments and blank separators. Each data line is parsed on its own, and onEvent
                // runs on this IO thread.
                while (!source.exhausted()) {
                    val line = source.readUtf8Line() ?: break
                    if (!line.startsWith("data:")) continue
                    // For example, a line of data: {"a":1} yields {"a":1}. Data that is not a JSON
                    // object throws JSONException out of streamPost.
                    val data = line.removePrefix("data:").trim()
                    if (data.isNotBlank()) onEvent(JSONObject(data))
                }
            }
        } finally {
            cancellationHandle.dispose()
        }
    }

    suspend fun put(url: String, body: JSONObject? = null): Any =
        withContext(Dispatchers.IO) {
            val request = requestBuilder(url)
                .put((body?.toString() ?: "{}").toRequestBody(JSON_MEDIA))
                .build()
            execute(request)
        }

    /**
     * Sends the body unchanged. header() replaces any earlier value under the same name.
     */
    suspend fun putBody(
        url: String,
        body: RequestBody,
        headers: Map<String, String> = emptyMap(),
    ): Any = withContext(Dispatchers.IO) {
        val builder = requestBuilder(url).put(body)
        headers.forEach { (name, value) -> builder.header(name, value) }
        execute(builder.build())
    }

    /**
     * OkHttp's callback thread does the copying, so this needs no withContext, and onProgress is
     * called on that thread.
     */
    suspend fun download(
        url: String,
        target: File,
        onProgress: (current: Long, total: Long) -> Unit = { _, _ -> },
    ): File = suspendCancellableCoroutine { cont ->
        val request = requestBuilder(url).get().build()
        val call = client.newCall(request)
        // Sets call.isCanceled(), which the copy loop checks and turns into a
        // CancellationException, deleting the part file.
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (cont.isActive) cont.resumeWithException(ApiException(-1, "网络连接失败，请检查网络"))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!response.isSuccessful) {
                        // Same error handling as in streamPost: a non-object body falls back to
                        // "HTTP <code>".
                        val error = response.body?.string()
                        val json = runCatching { JSONObject(error.orEmpty()) }.getOrNull()
                        if (cont.isActive) {
                            cont.resumeWithException(
                                ApiException(response.code, errorText(json, response.code), json)
                            )
                        }
                        return@use
                    }
                    val body = response.body
                    if (body == null) {
                        if (cont.isActive) {
                            cont.resumeWithException(ApiException(-1, "服务器没有返回文件"))
                        }
                        return@use
                    }
                    target.parentFile?.mkdirs()
                    // Write into a uniquely named part file, then move it into place.
                    val part = File(target.parentFile, "${target.name}.part-${UUID.randomUUID()}")
                    try {
                        body.byteStream().use { input ->
                            part.outputStream().buffered().use { output ->
                                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                                var written = 0L
                                // OkHttp gives -1 when the length is unknown, so onProgress may
                                // receive -1 as total.
                                val total = body.contentLength()
                                while (true) {
                                    // Checked both before and after each blocking read, so a
                                    // cancel that arrives during a read writes nothing more.
                                    if (call.isCanceled()) throw CancellationException()
                                    val count = input.read(buffer)
                                    if (count < 0) break
                                    if (call.isCanceled()) throw CancellationException()
                                    output.write(buffer, 0, count)
                                    written += count
                                    onProgress(written, total)
                                }
                            }
                        }
                        // A failed delete throws here, and the generic catch below deletes the
                        // part file.
                        if (target.exists() && !target.delete()) {
                            throw IOException("无法替换本地缓存文件")
                        }
                        // When renameTo fails, for example across file systems, the file is copied
                        // over the target and the part file is removed.
                        if (!part.renameTo(target)) {
                            part.copyTo(target, overwrite = true)
                            part.delete()
                        }
                        if (cont.isActive) cont.resume(target)
                    } catch (error: CancellationException) {
                        part.delete()
                        if (cont.isActive) {
                            cont.resumeWithException(ApiException(-1, "文件下载已取消"))
                        }
                    } catch (error: Exception) {
                        part.delete()
                        if (cont.isActive) cont.resumeWithException(error)
                    }
                }
            }
        })
    }

    suspend fun del(url: String): Any = withContext(Dispatchers.IO) {
        execute(requestBuilder(url).delete().build())
    }

    suspend fun upload(
        url: String,
        fieldName: String,
        fileName: String,
        mime: String,
        bytes: ByteArray,
        extra: Map<String, String> = emptyMap(),
    ): Any = withContext(Dispatchers.IO) {
        // The extra fields are added before the file part and appear in that order in the body.
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
        extra.forEach { (key, value) -> multipart.addFormDataPart(key, value) }
        multipart.addFormDataPart(
            fieldName, fileName, bytes.toRequestBody(mime.toMediaType())
        )
        val request = requestBuilder(url).post(multipart.build()).build()
        execute(request)
    }

    /**
     * These helpers never return null: a missing or mistyped value becomes an empty object or
     * array, and a null array an empty list.
     */
    fun asObj(value: Any?): JSONObject = value as? JSONObject ?: JSONObject()

    fun asArray(value: Any?): JSONArray = value as? JSONArray ?: JSONArray()

    fun JSONObject.array(name: String): JSONArray = optJSONArray(name) ?: JSONArray()

    /**
     * Non-object elements are dropped, e.g. [{"a":1}, 2] gives one object.
     */
    fun objects(array: JSONArray?): List<JSONObject> =
        List(array?.length() ?: 0) { array?.optJSONObject(it) }.filterNotNull()

    /**
     * optString turns other element types into text, e.g. [1, "x"] gives ["1", "x"].
     */
    fun strings(array: JSONArray?): List<String> =
        List(array?.length() ?: 0) { array?.optString(it).orEmpty() }

    /** The JSON body {key: value, ...}, e.g. form("persona" to text). */
    fun form(vararg fields: Pair<String, Any?>): JSONObject =
        JSONObject().apply { fields.forEach { (key, value) -> put(key, value) } }

    /**
     * Keeps cookies in memory as host, then cookieKey, then Cookie. After each change it writes
     * the whole store to prefs under "cookies" as {host: [cookie.toString(), ...]}. The public
     * methods are synchronized because OkHttp calls them from several threads, and persist runs
     * while holding that lock.
     */
    private class PersistentCookieJar : CookieJar {
        private val store =
            mutableMapOf<String, MutableMap<String, Cookie>>()

        init {
            val saved = prefs.getString("cookies", "{}") ?: "{}"
            // A malformed entry stops loading. Hosts already read before the error stay in the
            // store, and the later ones are lost.
            try {
                val json = JSONObject(saved)
                json.keys().forEach { host ->
                    val cookies = mutableMapOf<String, Cookie>()
                    val url = "https://$host/".toHttpUrl()
                    when (val value = json.get(host)) {
                        is JSONArray -> for (index in 0 until value.length()) {
                            val cookie = Cookie.parse(url, value.optString(index))
                            if (cookie != null && cookie.expiresAt >= System.currentTimeMillis()) {
                                cookies[cookie.cookieKey()] = cookie
                            }
                        }
                        is JSONObject -> value.keys().forEach { name ->
                            val item = value.optString(name)
                            if (name.isNotBlank() && item.isNotBlank()) {
                                val cookie = Cookie.Builder()
                                    .name(name)
                                    .value(item)
                                    .hostOnlyDomain(host)
                                    .path("/")
                                    .expiresAt(System.currentTimeMillis() + 2_592_000_000L)
                                    .secure()
                                    .httpOnly()
                                    .build()
                                cookies[cookie.cookieKey()] = cookie
                            }
                        }
                    }
                    store[host] = cookies
                }
            } catch (_: Exception) {
            }
        }

        private fun Cookie.cookieKey(): String = "$name|$domain|$path"

        @Synchronized
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            // Cookies are grouped by the host of the request URL, not by their domain attribute.
            val host = url.host
            val hostCookies = store.getOrPut(host) { mutableMapOf() }
            cookies.forEach { cookie ->
                val key = cookie.cookieKey()
                // A cookie whose expiry has already passed removes the stored cookie with the same
                // key instead of being saved.
                if (cookie.expiresAt < System.currentTimeMillis()) hostCookies.remove(key)
                else hostCookies[key] = cookie
            }
            persist()
        }

        @Synchronized
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val now = System.currentTimeMillis()
            var changed = false
            val loaded = mutableListOf<Cookie>()
            // Every host's bucket is scanned, and cookie.matches(url) applies the domain, path and
            // secure rules. Expired cookies are pruned here, and the store is only persisted if
            // any were removed.
            store.forEach { (_, cookies) ->
                val iterator = cookies.values.iterator()
                while (iterator.hasNext()) {
                    val cookie = iterator.next()
                    when {
                        cookie.expiresAt < now -> {
                            iterator.remove()
                            changed = true
                        }
                        cookie.matches(url) -> loaded += cookie
                    }
                }
            }
            if (changed) persist()
            return loaded
        }

        @Synchronized
        fun clear() {
            store.clear()
            persist()
        }

        private fun persist() {
            val json = JSONObject()
            store.forEach { (host, cookies) ->
                json.put(
                    host,
                    JSONArray().apply {
                        cookies.values.forEach { cookie -> put(cookie.toString()) }
                    }
                )
            }
            // commit() writes synchronously on the calling OkHttp thread while the jar's lock is
            // held.
            prefs.edit().putString("cookies", json.toString()).commit()
        }
    }
}
