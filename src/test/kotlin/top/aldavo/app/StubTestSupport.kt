package top.aldavo.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.Call
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import top.aldavo.app.core.Api
import top.aldavo.app.core.Session
import top.aldavo.app.core.Updater
import top.aldavo.stubs.Release
import top.aldavo.stubs.Store
import top.aldavo.stubs.StubServer

/** Shared by the tests that run the app against the stand-in backend in stubs/. */
object StubTestSupport {
    /**
     * Starts the stand-in (once per JVM). Called as each test starts, it also drops the FileProvider
     * roots an earlier test's app left in this JVM (each test gets new data folders).
     */
    fun startStub() {
        StubServer.start()
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** A username no other test in this JVM uses, since the stand-in keeps its accounts. */
    fun uniqueName(prefix: String): String = prefix + "_" + (System.nanoTime() % 1_000_000_000L)

    /** A new account [name] signed in on the device; animations off, as the tests step the clock. */
    fun signUp(prefix: String, name: String = uniqueName(prefix)): String {
        startStub()
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        runBlocking {
            Api.post("/api/register", JSONObject().put("username", name).put("password", "secret1"))
            Session.fetchMe()
        }
        ShadowToast.reset()
        return name
    }

    /** Signs [name] in on the device again. */
    fun signIn(name: String) = runBlocking {
        Api.post("/api/login", JSONObject().put("username", name).put("password", "secret1"))
        Session.fetchMe()
    }

    /**
     * Runs [block] with the stand-in offering release 15 "2.5.0" (by default it offers none: every
     * screen checks on resuming, and the offer would cover other tests' screens), and Updater's
     * state as a new process has it: one JVM runs every test, and a check whose reply was still
     * queued on the main looper when a test ended (Robolectric then empties it) stays in flight.
     */
    fun withRelease(block: () -> Unit) {
        for (flag in listOf("checkInFlight", "dialogShownThisProcess", "updateDialogVisible", "downloadInFlight")) {
            Updater::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(Updater, false)
        }
        synchronized(Store) { Store.release = Release(15, "2.5.0", 1, false, emptyList()) }
        try {
            block()
        } finally {
            synchronized(Store) { Store.release = null }
        }
    }

    /**
     * Runs the main looper until [condition] holds: the app's network calls finish on other
     * threads and come back to the main thread.
     */
    fun waitFor(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** Like [waitFor], but lets the main looper's clock run, so frames and delays happen. */
    fun settle(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what (last toast: ${toast()})" }
            Thread.sleep(20)
        }
    }

    /**
     * Api.sseClient is made once per process from the first test's client, while each test signs
     * in on a new one: its cookie jar gets this test's session, as one process would have.
     */
    fun shareSessionWithStreams() {
        val url = Api.BASE.toHttpUrl()
        Api.sseClient.cookieJar.saveFromResponse(url, Api.client.cookieJar.loadForRequest(url))
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** The activity [activity] started next (consumed). */
    fun started(activity: Activity): Intent {
        settle("an activity to start") { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    /** Waits for the toast [text], then clears the toasts, so the next wait needs a new one. */
    fun awaitToast(text: String) {
        settle("the toast \"$text\"") { toast() == text }
        ShadowToast.reset()
    }
}

/** Someone else on the stand-in, with their own cookies (the device's session is untouched). */
open class OtherAccount(prefix: String) {
    val name = StubTestSupport.uniqueName(prefix)
    private val cookies = mutableListOf<Cookie>()
    protected val client: OkHttpClient = Api.client.newBuilder().cookieJar(object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) { this@OtherAccount.cookies += cookies }
        override fun loadForRequest(url: HttpUrl): List<Cookie> = cookies.toList()
    }).build()

    init {
        StubTestSupport.startStub()
        call("POST", "/api/register", JSONObject().put("username", name).put("password", "secret1"))
    }

    /** The status and JSON body of the reply. */
    fun send(method: String, path: String, body: JSONObject? = null): Pair<Int, JSONObject> {
        val payload = if (method == "GET" || method == "DELETE") null
            else (body ?: JSONObject()).toString().toRequestBody("application/json".toMediaType())
        client.newCall(Request.Builder().url(Api.BASE + path).method(method, payload).build()).execute().use {
            return it.code to JSONObject(it.body!!.string().ifBlank { "{}" })
        }
    }

    /** Keeps the stream at [path] open (so this user is online) until the call is cancelled. */
    fun openStream(path: String): Call = client.newCall(Request.Builder().url(Api.BASE + path).build()).also { call ->
        thread(isDaemon = true) { runCatching { call.execute().use { r -> while (!r.body!!.source().exhausted()) r.body!!.source().readUtf8Line() } } }
    }

    /** The reply; a failure throws with its status and body. */
    fun call(method: String, path: String, body: JSONObject? = null): JSONObject {
        val (status, reply) = send(method, path, body)
        check(status in 200..299) { "$method $path: $status $reply" }
        return reply
    }
}
