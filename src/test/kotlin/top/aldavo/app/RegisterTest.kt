/*
 * Drives RegisterActivity through its local form checks and then a real registration on the stub
 * server. The first three submits fail validation, and each error is read from errorMsg without
 * any sign-in. Next, a unique name padded with spaces registers. The test waits for the activity
 * to finish, then checks the trimmed username, the starting points and the MainActivity intent
 * carrying the link. A second screen then tries the same name, and the test waits for the server's
 * refusal.
 */
package top.aldavo.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import top.aldavo.app.core.Session
import top.aldavo.app.ui.auth.RegisterActivity
import top.aldavo.stubs.Config as StubConfig

/** Register: RegisterActivity's checks, then a new account against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class RegisterTest {
    @Before
    fun startStub() = StubTestSupport.startStub()

    /**
     * Returns errorMsg so callers can read or wait on the message this submit produces; local
     * checks fill it before performClick returns.
     */
    private fun Activity.submit(username: String, password: String, confirm: String): TextView {
        findViewById<EditText>(R.id.usernameInput).setText(username)
        findViewById<EditText>(R.id.passwordInput).setText(password)
        findViewById<EditText>(R.id.confirmInput).setText(confirm)
        findViewById<Button>(R.id.registerButton).performClick()
        return findViewById(R.id.errorMsg)
    }

    @Test
    fun registerChecksTheFormThenSignsIn() {
        val link = "https://www.api-host.example/chat/abcd2345"
        val intent = Intent(RuntimeEnvironment.getApplication(), RegisterActivity::class.java).setData(Uri.parse(link))
        val activity = Robolectric.buildActivity(RegisterActivity::class.java, intent).setup().get()

        assertEquals("请输入名字和密码", activity.submit("", "secret1", "secret1").text.toString())
        assertEquals("两次输入的密码不一致", activity.submit("x", "secret1", "secret2").text.toString())
        // "12345" has five characters, one short, so it gets the length message even though both
        // fields match.
        assertEquals("密码至少需要6个字符", activity.submit("x", "12345", "12345").text.toString())
        // None of the three rejected forms left a session on the device.
        assertFalse(Session.isLoggedIn())

        val name = StubTestSupport.uniqueName("reg")
        activity.submit("  $name ", "secret1", "secret1")
        StubTestSupport.waitFor("registration") { activity.isFinishing }
        assertEquals(name, Session.username)
        // The new account's total must match the stub's new_account_points setting; 100 is the
        // fallback passed in.
        assertEquals(StubConfig.int("new_account_points", 100), Session.totalPoints())
        val next = shadowOf(activity).nextStartedActivity
        assertEquals("top.aldavo.app.ui.main.MainActivity", next.component?.className)
        assertEquals(link, next.dataString)

        // The same name can't be registered twice.
        val again = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        // The second screen has no intent data; because the name is already taken, this error
        // comes from the server asynchronously and must be awaited.
        val error = again.submit(name, "secret2", "secret2")
        StubTestSupport.waitFor("the refusal") { error.text.isNotBlank() }
        assertEquals("该名字已被注册", error.text.toString())
    }
}
