package top.aldavo.app

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import top.aldavo.stubs.StubServer

/** Shared by the tests that run the app against the stand-in backend in stubs/. */
object StubTestSupport {
    /** Starts the stand-in (once per JVM). */
    fun startStub() = StubServer.start()

    /** A username no other test in this JVM uses, since the stand-in keeps its accounts. */
    fun uniqueName(prefix: String): String = prefix + "_" + (System.nanoTime() % 1_000_000_000L)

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
