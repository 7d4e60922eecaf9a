/*
 * Robolectric tests that drive LoginActivity against the stub server, which is started before each
 * test. Each test registers an account through Api, then clears the local session so the screen
 * opens signed out. It opens LoginActivity with a chat link as the intent data, types into the
 * fields and clicks. Replies arrive on other threads, so waitFor idles the main looper until the
 * expected state appears. One test checks that the link is passed on to RegisterActivity and to
 * MainActivity; the other checks that a wrong password keeps the user on the screen.
 */
package top.aldavo.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import top.aldavo.app.core.Api
import top.aldavo.app.core.Session
import top.aldavo.app.ui.auth.LoginActivity

/** Log in through LoginActivity, and a wrong password on login. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class LoginTest {
    /**
     * Set as the intent data and expected back on every activity the login screen starts.
     */
    private val link = "https://www.api-host.example/chat/abcd2345"

    @Before
    fun startStub() = StubTestSupport.startStub()

    /** An account on the stand-in, then signed out again, as on a fresh start of the app. */
    private fun existingAccount(password: String): String {
        val name = StubTestSupport.uniqueName("login")
        runBlocking { Api.post("/api/register", JSONObject().put("username", name).put("password", password)) }
        // Drops the session the registration call may have left on the device, so the login screen
        // starts signed out.
        Session.clearLocal()
        return name
    }

    private fun openLogin(): Activity {
        val intent = Intent(RuntimeEnvironment.getApplication(), LoginActivity::class.java).setData(Uri.parse(link))
        // setup() takes the activity through create, start and resume, so its views exist and can
        // be clicked.
        return Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    }

    private fun Activity.submit(username: String, password: String) {
        findViewById<EditText>(R.id.usernameInput).setText(username)
        findViewById<EditText>(R.id.passwordInput).setText(password)
        findViewById<Button>(R.id.loginButton).performClick()
    }

    @Test
    fun logInOpensMainWithTheLink() {
        val name = existingAccount("secret1")
        val activity = openLogin()

        activity.findViewById<TextView>(R.id.toRegister).performClick()
        // nextStartedActivity consumes the intent, so the later read after login sees only what
        // login itself starts.
        val register = shadowOf(activity).nextStartedActivity
        assertEquals("top.aldavo.app.ui.auth.RegisterActivity", register.component?.className)
        assertEquals(link, register.dataString)

        // The spaces around the name check that the screen trims input: Session.username must
        // equal the bare name.
        activity.submit(" $name ", "secret1")
        // The activity finishes only after the server accepts; waitFor fails after 15 s if it
        // never does.
        StubTestSupport.waitFor("login") { activity.isFinishing }
        assertEquals(name, Session.username)
        val main = shadowOf(activity).nextStartedActivity
        assertEquals("top.aldavo.app.ui.main.MainActivity", main.component?.className)
        assertEquals(link, main.dataString)
    }

    @Test
    fun wrongPasswordShowsTheError() {
        val name = existingAccount("secret1")
        val activity = openLogin()
        val error = activity.findViewById<TextView>(R.id.errorMsg)

        activity.submit(name, "secret2")
        // The refusal comes back asynchronously, so the test waits until errorMsg has text before
        // comparing it.
        StubTestSupport.waitFor("the refusal") { error.text.isNotBlank() }
        assertEquals("用户名或密码错误", error.text.toString())
        assertFalse(Session.isLoggedIn())
        assertFalse(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
