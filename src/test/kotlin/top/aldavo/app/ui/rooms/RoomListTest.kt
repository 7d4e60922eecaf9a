/*
 * Tests the room list in RoomsHostActivity: the rooms each tab shows and their origin labels,
 * pull-to-refresh, entering a room whose password changed, the visibility badge, publish and
 * delete. Rooms made through Elsewhere belong to another account and reach this user by join.
 * Rooms made with room belong to the signed-in user. One test swaps the main thread's uncaught
 * exception handler to collect errors from a load that outlives its activity. It restores the old
 * handler in finally so that later tests are unaffected.
 */
package top.aldavo.app.ui.rooms

import android.os.Looper
import android.widget.EditText
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.util.ReflectionHelpers
import top.aldavo.app.App
import top.aldavo.app.R
import top.aldavo.app.StubTestSupport.awaitToast
import top.aldavo.app.StubTestSupport.settle
import top.aldavo.app.StubTestSupport.signUp
import top.aldavo.app.ui.chat.ChatActivity
import top.aldavo.app.ui.publish.PublishActivity
import top.aldavo.stubs.Store

/** The Rooms tab's list: tabs and refresh, entering, visibility, publish and delete (jobs 1-3, 6, 7). */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class RoomListTest {
    @Test
    fun tabsShowMyVisitedRoomsAndPullRefreshes() {
        val theirs = Elsewhere("host").room("茶馆", "掌柜")
        signUp("lister")
        room("书房", "先生")
        join(theirs)
        val host = openRooms()

        assertEquals("原创", host.row("书房").roomOrigin.text)
        // The 原创 tab holds only the lister's own room, not the joined one.
        assertEquals(1, host.rows().size)
        host.b.tabPurchased.performClick()
        settle("the empty 已购 tab") { host.rows().isEmpty() }
        host.b.tabRecent.performClick()
        assertEquals("最近", host.row("茶馆").roomOrigin.text)
        // Not mine to manage: no actions in 最近.
        assertFalse(host.row("茶馆").roomActions.isShown)

        host.b.tabOriginal.performClick()
        room("画室", "画师")
        // The listener is read from the SwipeRefreshLayout's private mListener field and called
        // directly, so the refresh path runs without a touch gesture.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(host.b.swipeRefresh, "mListener").onRefresh()
        host.row("画室")
        // The refresh must also stop the spinner, not only bring in the new row.
        settle("the spinner to stop") { !host.b.swipeRefresh.isRefreshing }
    }

    /** Leaving while the list still loads (here the stand-in holds it up) ends the load quietly. */
    @Test
    fun leavingWhileTheListLoadsEndsItQuietly() {
        signUp("leaver")
        // Errors that reach the main thread after destroy are collected instead of ending the run,
        // and the list must stay empty.
        val main = Thread.currentThread()
        val handler = main.uncaughtExceptionHandler
        val crashes = mutableListOf<Throwable>()
        main.setUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            // The activity is taken through setup and then destroyed while the Store monitor is
            // held, so its list load cannot have finished before destroy.
            synchronized(Store) { Robolectric.buildActivity(RoomsHostActivity::class.java).setup().pause().stop().destroy() }
            // The sleep gives the load time to move on once the monitor is free. Idling the main
            // looper then runs anything it posted back, so a late callback would fail here.
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            main.uncaughtExceptionHandler = handler
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun enteringAsksForTheNewPasswordAndRejectsAWrongOne() {
        val other = Elsewhere("owner")
        val id = other.room("密室", "守门人", JSONObject().put("password", "abc"))
        signUp("guest")
        // The guest enters once with abc, before the owner changes the password to xyz.
        join(id, JSONObject().put("password", "abc"))
        // A new password: those who entered before must give it again.
        other.call("PUT", "/api/rooms/$id/password", JSONObject().put("password", "xyz"))
        val host = openRooms()
        host.b.tabRecent.performClick()

        host.row("密室").root.performClick()
        // The old password is refused with a toast, and no activity is started.
        dialogWith(R.id.dialogEdit).apply { findViewById<EditText>(R.id.dialogEdit)!!.setText("abc") }.ok()
        awaitToast("房间密码错误")
        assertEquals(null, shadowOf(host).nextStartedActivity)

        host.row("密室").root.performClick()
        dialogWith(R.id.dialogEdit).apply { findViewById<EditText>(R.id.dialogEdit)!!.setText("xyz") }.ok()
        // The chat is started only after the password reply, so the test peeks until an intent is
        // queued and then takes it.
        settle("the chat to open") { shadowOf(host).peekNextStartedActivity() != null }
        val chat = shadowOf(host).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component?.className)
        // ChatActivity gets the room id under room_key.
        assertEquals(id, chat.getStringExtra("room_key"))
    }

    @Test
    fun visibilityPublishAndDeleteActOnMyRoom() {
        signUp("keeper")
        val id = room("小屋", "猫")
        val host = openRooms()

        // A new room starts hidden, and a tap on the badge turns it public on the server, as the
        // config check shows.
        assertEquals("🔒 隐藏", host.row("小屋").visibilityBadge.text)
        host.row("小屋").visibilityBadge.performClick()
        settle("the badge to turn public") { host.row("小屋").visibilityBadge.text == "🌐 公开" }
        assertEquals("public", apiGet("/api/rooms/$id/config").getString("visibility"))

        assertEquals("发布", host.row("小屋").publishButton.text)
        host.row("小屋").publishButton.performClick()
        // Publish opens PublishActivity with the room's id under room_id, the extra that
        // PublishActivity.EXTRA_ROOM_ID names in the publish test.
        val publish = shadowOf(host).nextStartedActivity
        assertEquals(PublishActivity::class.java.name, publish.component?.className)
        assertEquals(id, publish.getStringExtra("room_id"))

        host.row("小屋").deleteButton.performClick()
        confirmLatest()
        awaitToast("房间已删除")
        settle("the row to go") { host.rows().isEmpty() }
        // Once the room is deleted, fetching its config fails.
        assertTrue(runCatching { apiGet("/api/rooms/$id/config") }.isFailure)
    }
}
