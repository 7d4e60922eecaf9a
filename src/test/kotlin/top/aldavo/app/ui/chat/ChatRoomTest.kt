/*
 * Exercises ChatActivity's room loading, the password gate, sending with streamed replies, refused
 * sends, typing and mentions against the stubs server, whose Store and Hub the tests read
 * directly. Actions by other people are done with Member calls, while the test's own user acts
 * through the activity or through Api with its session. Hub.subscribe gives a test its own feed of
 * the room channel's events, read from its queue and unsubscribed when done. Checks wait with
 * settle because replies and stream events arrive on other threads.
 */
package top.aldavo.app.ui.chat

import android.view.View
import android.widget.EditText
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import top.aldavo.app.R
import top.aldavo.app.core.Api
import top.aldavo.app.core.ApiException
import top.aldavo.app.core.AttachmentTestSupport
import top.aldavo.app.core.Session
import top.aldavo.stubs.Hub
import top.aldavo.stubs.Store

/** Opening a room, sending and the streamed replies, typing and mentions. */
@ConscryptMode(ConscryptMode.Mode.OFF)
class ChatRoomTest : ChatTest() {
    /** Job 1: the room opens with its config, font size, history, roles, who is online. */
    @Test
    fun openingARoomLoadsItsConfigHistoryAndStream() {
        val me = AttachmentTestSupport.signUp("open")
        val id = createRoom("茶馆", listOf("Alice", "Bob"))
        val guest = Member("guest").apply { join(id); say(id, "大家好") }
        // The guest's message and one finished reply must be stored, with none pending, before the
        // room opens, so the history is fixed.
        settle("the guest's reply") { synchronized(Store) { room(id).messages.size == 2 && room(id).messages.none { it.optBoolean("pending") } } }
        synchronized(Store) { Store.users.getValue(me).fontSize = 20 }

        val a = openReady(id)
        assertEquals("茶馆", a.text(R.id.roomName))
        assertEquals("Alice\nBob", a.text(R.id.rolesList))
        // The stored font size of 20 comes out as textSizeSp 19 in the adapter.
        assertEquals(19f, a.adapter.textSizeSp)
        settle("the history") { a.messages.size == 2 }
        assertEquals(listOf("大家好"), a.messages.filter { !it.isAi }.map { it.content })
        assertTrue(a.text(R.id.onlineList).contains("● $me（我）"))

        // My session makes the guest an admin, so that the guest may add a role; the new role then
        // reaches the open screen and shows a toast.
        runBlocking { Api.put("/api/rooms/$id/visitors/${guest.name}/admin", JSONObject().put("enabled", true)) }
        guest.call("POST", "/api/rooms/$id/roles", JSONObject().put("name", "Carol").put("persona", "新来的"))
        settle("the new role") { a.text(R.id.rolesList) == "Alice\nBob\nCarol" }
        assertEquals("新角色「Carol」加入房间", ShadowToast.getTextOfLatestToast())

        // Connecting again replaces the live stream; the replaced one's end schedules no reconnect.
        val stream = a.state.stream!!
        stream.connect()
        settle("the new stream") { stream.isConnected }
        // Real time lets the replaced connection close on its own thread; idling the main looper
        // then runs anything it posted before the private field is read.
        Thread.sleep(300)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(ReflectionHelpers.getField<Runnable?>(stream, "reconnectRunnable"))
    }

    /** Job 1: a password room asks for the password before it opens. */
    @Test
    fun aPasswordRoomAsksForItsPassword() {
        val owner = Member("owner")
        // The owner is another account, so the signed-up visitor must answer the password prompt
        // to enter.
        val id = owner.call("POST", "/api/rooms", roomBody("密室", listOf("Alice")).put("password", "open-sesame")).getString("room_id")
        AttachmentTestSupport.signUp("visitor")
        val a = openRoom(id)
        settle("the password prompt") { ShadowDialog.getLatestDialog()?.isShowing == true }
        answer("open-sesame")
        settle("the room") { a.text(R.id.onlineList).contains("（我）") }
        assertEquals("密室", a.text(R.id.roomName))
    }

    /** Job 2: a message is sent and each AI role's reply streams in; the reply is charged. */
    @Test
    fun aSentMessageGetsStreamedReplies() {
        AttachmentTestSupport.signUp("talk")
        val id = createRoom("书房", listOf("Alice", "Bob"))
        val a = openReady(id)
        // Subscribing before the send captures every event of this turn.
        val events = Hub.subscribe(top.aldavo.stubs.Chat.channel(id), null)

        a.send("今天读什么书")
        val reply = a.awaitReply("今天读什么书")
        assertEquals("Alice", reply.speaker)
        assertTrue(reply.reasoning!!.contains("今天读什么书"))
        val mine = a.messages.single { !it.isAi }
        // The reply's turnId is my message's id, which ties a reply to the turn that caused it.
        assertEquals(mine.id.toString(), reply.turnId)
        // Drains the queue and drops typing and presence events; distinct keeps the first-seen
        // order, so the many token events count once.
        val types = generateSequence { events.queue.poll()?.let { JSONObject(it).optString("type") } }
            .filter { it != "typing" && it != "online_users" }.toList()
        assertEquals(listOf("user_msg", "ai_start", "reasoning_token", "token", "ai_done", "chain_complete"), types.distinct())
        Hub.unsubscribe(events)
        settle("the points") { Session.totalPoints() == 99 }
    }

    /** Job 2: refused while banned; refused without points, except in an agent room. */
    @Test
    fun sendingIsRefusedWhileBannedOrWithoutPoints() {
        val banned = AttachmentTestSupport.signUp("banned")
        val id = createRoom("禁言室")
        // The ban is set in Store, and fetchMe reloads the session so the screen opens already
        // knowing about it.
        synchronized(Store) { Store.users.getValue(banned).status = "banned" }
        runBlocking { Session.fetchMe() }
        val b = openReady(id)
        val input = b.findViewById<EditText>(R.id.messageInput)
        assertFalse(input.isEnabled)
        assertEquals("账号已被封禁，无法发言", input.hint.toString())
        // Apart from the disabled input, the server also refuses the send itself with 403.
        assertEquals(403, runCatching { runBlocking { Api.post("/api/rooms/$id/send", JSONObject().put("content", "hi")) } }
            .exceptionOrNull().let { (it as ApiException).status })

        // The property gives the next new account zero points; it is cleared in finally so later
        // sign-ups get the usual amount.
        System.setProperty("stubs.new_account_points", "0")
        try { AttachmentTestSupport.signUp("poor") } finally { System.clearProperty("stubs.new_account_points") }
        val plain = openReady(createRoom("普通房"))
        plain.findViewById<EditText>(R.id.messageInput).setText("有人吗")
        // Without points the send button is disabled, and clicking it anyway queues no upload job.
        assertFalse(plain.findViewById<View>(R.id.sendButton).isEnabled)
        plain.findViewById<View>(R.id.sendButton).performClick()
        assertNull(AttachmentTestSupport.uploadJob())

        val agent = openReady(createRoom("Agent 房", listOf("Alice"), mode = "agent"))
        agent.send("你好 agent")
        agent.awaitReply("你好 agent")
        // In an agent room a reply still comes and the total stays 0.
        assertEquals(0, Session.totalPoints())
    }

    /** Job 3: typing shows both ways; @ lists the enabled roles and inserts the one picked. */
    @Test
    fun typingIsSharedAndMentionsPickARole() {
        val me = AttachmentTestSupport.signUp("typist")
        val id = createRoom("打字间", listOf("Alice", "Albert", "Bob"))
        // Albert is disabled, so of the names matching al, the mention list may offer only Alice.
        synchronized(Store) { room(id).roles.first { it.name == "Albert" }.disabled = true }
        val other = Member("peer").apply { join(id) }
        val a = openReady(id)
        val events = Hub.subscribe(top.aldavo.stubs.Chat.channel(id), null)

        other.call("POST", "/api/rooms/$id/typing", JSONObject())
        // The peer's typing call shows on my screen as the indicator with their name.
        settle("the typing indicator") { a.text(R.id.typingIndicator) == "${other.name} 正在输入…" }

        val input = a.findViewById<EditText>(R.id.messageInput)
        input.setText("请 ")
        input.setSelection(2)
        // Inserting @al at the cursor is the edit that both sends my typing notice and opens the
        // mention popup.
        input.text.insert(2, "@al")
        settle("my typing notice") { generateSequence { events.queue.poll() }.any { it.contains("\"username\":\"$me\"") } }
        Hub.unsubscribe(events)
        // The popup is Robolectric's latest ListPopupWindow; picking item 0 turns @al into @Alice
        // followed by a space.
        val list = shadowOf(RuntimeEnvironment.getApplication()).latestListPopupWindow.listView!!
        assertEquals(listOf("Alice"), (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        assertEquals("请 @Alice ", input.text.toString())
    }
}
