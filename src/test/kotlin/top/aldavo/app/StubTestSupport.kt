package top.aldavo.app

import android.os.Looper
import androidx.core.content.FileProvider
import org.robolectric.Shadows.shadowOf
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
}
