/*
 * The start command (README): starts the stand-in backend, then starts the app under Robolectric
 * from its launcher activity, follows the screens it opens by itself (signed out, MainActivity sends
 * the user to the login screen), and shows what the last screen holds: the text of its views, and a
 * picture of it in target/start-screen.png. Part of the stand-in setup, not of the app.
 */
package top.aldavo.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        StubServer.start()
        val result = JUnitCore.runClasses(Launch::class.java)
        result.failures.forEach { println(it.trace) }
        StubServer.stop()
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    @RunWith(RobolectricTestRunner::class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    class Launch {
        @Test
        fun launch() {
            val app = RuntimeEnvironment.getApplication()
            var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
                ?: error("no launcher activity in the manifest")
            var activity: Activity
            while (true) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Activity>
                activity = Robolectric.buildActivity(type, intent).setup().get()
                settle()
                intent = shadowOf(activity).nextStartedActivity ?: break
                if (!activity.isFinishing) break
            }
            val root = activity.window.decorView
            println("Screen: ${activity.javaClass.name}")
            describe(root, 0)
            val picture = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(picture))
            val file = File("target/start-screen.png").absoluteFile
            file.parentFile.mkdirs()
            file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Picture: $file")
        }

        /** Lets the app's first network calls come back to the main thread. */
        private fun settle() {
            repeat(20) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
        }

        private fun describe(view: View, depth: Int) {
            if (view.visibility != View.VISIBLE) return
            val text = when (view) {
                is EditText -> "[${view.text.ifEmpty { view.hint ?: "" }}]"
                is TextView -> view.text.toString()
                else -> ""
            }
            if (text.isNotBlank()) println("  ".repeat(depth.coerceAtMost(8)) + text)
            if (view is ViewGroup) for (i in 0 until view.childCount) describe(view.getChildAt(i), depth + 1)
        }
    }
}
