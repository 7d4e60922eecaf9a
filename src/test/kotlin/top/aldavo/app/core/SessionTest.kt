/*
 * Checks Session's stored account. A test writes the preferences fetchMe would leave, runs
 * Session.init as a fresh process would, then reads login state, ban status and points. The second
 * test clears the local account and initialises again, so its assertions cover what stayed in
 * storage and not only in memory, and confirm the appearance keys survive.
 */
package top.aldavo.app.core

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import top.aldavo.app.App

/** The signed-in account as stored on the device: read back at process start, dropped on logout. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class SessionTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** What fetchMe stored before the process was restarted. */
    private fun signedInBefore() {
        // The three kinds add up in totalPoints: 5 + 7 + 11 = 23.
        val points = JSONObject().put("free", 5).put("monthly", 7).put("balance", 11)
        Session.prefs.edit()
            .putString("username", "amy")
            .putString("user", JSONObject().put("username", "amy").put("status", "banned").toString())
            .putString("points", points.toString())
            .commit()
        // init must follow the commit, since it is what loads username, user and points from the
        // preferences.
        Session.init(app)
    }

    @Test
    fun pointsAreTheSumOfAllKindsAndSurviveRestart() {
        signedInBefore()
        assertTrue(Session.isLoggedIn())
        assertTrue(Session.isBanned())
        assertEquals(23, Session.totalPoints())
    }

    @Test
    fun clearLocalDropsTheAccountButKeepsAppearance() {
        // These keys are written before sign-in so that clearLocal has keys it must keep.
        Session.prefs.edit().putString("appearance.skin", "paper").putBoolean("dark_theme", true).commit()
        signedInBefore()

        Session.clearLocal()
        Session.init(app)

        assertFalse(Session.isLoggedIn())
        assertEquals("", Session.username)
        assertNull(Session.currentUser)
        assertEquals(0, Session.totalPoints())
        assertEquals("paper", Session.prefs.getString("appearance.skin", null))
        assertTrue(Session.prefs.getBoolean("dark_theme", false))
    }
}
