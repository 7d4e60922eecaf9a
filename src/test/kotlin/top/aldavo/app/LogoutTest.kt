/*
 * Checks that Session.logout signs out both the device and the server. The test registers and
 * loads the profile through Api, then saves the session cookies before logging out. Those cookies
 * are replayed through a client that has no cookie jar. A 401 then shows the server ended the
 * session, not just that the device forgot the cookie. A second logout with no session left must
 * return without throwing.
 */
package top.aldavo.app

import kotlinx.coroutines.runBlocking
import okhttp3.CookieJar
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import top.aldavo.app.core.Api
import top.aldavo.app.core.ApiException
import top.aldavo.app.core.Session

/** Log out (Session.logout): signed out on the device and on the server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class LogoutTest {
    @Before
    fun startStub() = StubTestSupport.startStub()

    @Test
    fun logOutEndsTheSession() {
        val name = StubTestSupport.uniqueName("logout")
        runBlocking {
            Api.post("/api/register", JSONObject().put("username", name).put("password", "secret1"))
            Session.fetchMe()
        }
        assertTrue(Session.isLoggedIn())
        val me = "${Api.BASE}/api/me".toHttpUrl()
        // loadForRequest returns the cookies the jar would send to /api/me; they are kept for the
        // replay after logout.
        val cookies = Api.client.cookieJar.loadForRequest(me)
        assertTrue(cookies.isNotEmpty())

        runBlocking { Session.logout() }
        assertFalse(Session.isLoggedIn())
        assertEquals("", Session.username)
        // Api.get raises ApiException carrying the HTTP status; 401 means the client's own jar no
        // longer opens the account.
        val e = assertThrows(ApiException::class.java) { runBlocking { Api.get("/api/me") } }
        assertEquals(401, e.status)

        // The old cookie no longer opens the account on the server.
        val replay = Request.Builder().url(me)
            .header("Cookie", cookies.joinToString("; ") { "${it.name}=${it.value}" }).build()
        // CookieJar.NO_COOKIES neither adds nor stores cookies, so only the hand-built Cookie
        // header reaches the server; use closes the response.
        Api.client.newBuilder().cookieJar(CookieJar.NO_COOKIES).build().newCall(replay).execute().use {
            assertEquals(401, it.code)
        }

        // Logging out with the session already gone still signs out quietly.
        runBlocking { Session.logout() }
        assertFalse(Session.isLoggedIn())
    }
}
