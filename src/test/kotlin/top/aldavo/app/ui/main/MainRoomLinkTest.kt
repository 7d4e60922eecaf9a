/*
 * Drives MainActivity through its three ways into a room: the search dialog, a VIEW link given at
 * launch or to the running screen, and a room link found on the clipboard. Each test signs up the
 * device user and lets a separate Peer own the rooms, so entering means joining someone else's
 * room. Success is read from the room id extra of the ChatActivity the screen starts. The helpers
 * openMain, dialog, ok and closeAll come from MainShellTest's file in this package.
 */
package top.aldavo.app.ui.main

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.View
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import top.aldavo.app.App
import top.aldavo.app.StubTestSupport.started
import top.aldavo.app.core.Api
import top.aldavo.app.R
import top.aldavo.app.StubTestSupport.awaitToast
import top.aldavo.app.ui.chat.ChatActivity
import top.aldavo.app.ui.social.Peer

/** Entering a room from MainActivity: the room search, a room link that opens the app, and the clipboard. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MainRoomLinkTest {
    @After
    fun close() = closeAll()

    /** A room of [owner]'s with one role; its id. */
    private fun room(owner: Peer, name: String, password: String? = null): String = owner.call("POST", "/api/rooms",
        JSONObject().put("name", name).put("password", password).put("roles", JSONArray().put(JSONObject().put("name", "掌柜"))),
    ).getString("room_id")

    /**
     * Reads EXTRA_ROOM from the intent that started(main) returns; null when that intent carries
     * no such extra.
     */
    private fun opened(main: MainActivity): String? = started(main).getStringExtra(ChatActivity.EXTRA_ROOM)

    @Test
    fun searchTakesALinkOrAnIdAsksForThePasswordAndRefusesTheRest() {
        // The device user signs up first; the owner is a separate Peer, so these rooms belong to
        // someone else.
        signUp("joiner")
        val owner = Peer("host")
        val open = room(owner, "茶馆")
        val locked = room(owner, "密室", "pw1234")
        val main = openMain().get()
        // Each search reopens the dialog through the toolbar button and submits the text typed
        // into its edit field.
        fun search(text: String) {
            main.findViewById<View>(R.id.roomSearchButton).performClick()
            dialog("进入房间").ok(text)
        }

        // A link inside other words is still found, and the room id is taken from its /chat/ path.
        search("来我的房间坐坐 ${Api.BASE}/chat/$open")
        assertEquals(open, opened(main))

        // A bare id of a password room leads to the password dialog; the wrong password only
        // toasts, so the search has to be repeated before the right one enters.
        search(locked)
        dialog("输入房间密码").ok("wrong1")
        awaitToast("房间密码错误")
        search(locked)
        dialog("输入房间密码").ok("pw1234")
        assertEquals(locked, opened(main))

        // A well-formed 8-character id that no room has is reported as missing, while a room name
        // is refused as neither link nor id.
        search("zzzz2345")
        awaitToast("房间不存在，请检查链接或 ID")
        search("茶馆")
        awaitToast("请输入有效的房间链接或 8 位房间 ID")
    }

    @Test
    fun roomLinkOpensTheRoomAtLaunchAndWhileOpen() {
        signUp("linked")
        val owner = Peer("linkhost")
        val first = room(owner, "书房")
        val second = room(owner, "密室", "pw1234")
        // The invite comes back as a path, so it is joined to Api.BASE below to make a full link.
        val invite = owner.call("POST", "/api/rooms/$second/invites").getString("path")

        // The link intent is pointed at MainActivity explicitly and handed to openMain, so the
        // room is entered during setup.
        val controller = openMain(Intent(Intent.ACTION_VIEW, Uri.parse("${Api.BASE}/chat/$first")).setClass(app, MainActivity::class.java))
        val main = controller.get()
        assertEquals(first, opened(main))
        // The link is used up, so a recreated screen does not enter again.
        assertNull(main.intent.data)

        // An invite link for a password room lets the holder in without the password.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(Api.BASE + invite)))
        // controller.newIntent hands the invite to the screen already open, and the password room
        // is entered without the password dialog.
        assertEquals(second, opened(main))
    }

    @Test
    fun roomLinkOnTheClipboardIsOffered() {
        signUp("clip")
        val id = room(Peer("cliphost"), "画室")
        val controller = openMain()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        // The link is put on the clipboard before focus is reported, because the offer dialog is
        // awaited right after windowFocusChanged(true).
        clipboard.setPrimaryClip(ClipData.newPlainText("", "${Api.BASE}/chat/$id"))
        controller.windowFocusChanged(true)
        dialog("发现房间邀请链接").ok()
        assertEquals(id, opened(controller.get()))
    }
}
