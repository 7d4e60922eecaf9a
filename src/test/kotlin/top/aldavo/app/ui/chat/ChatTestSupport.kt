package top.aldavo.app.ui.chat

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import okhttp3.Call
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import top.aldavo.app.App
import top.aldavo.app.R
import top.aldavo.app.OtherAccount
import top.aldavo.app.StubTestSupport
import top.aldavo.app.core.Api
import top.aldavo.app.core.AttachmentTestSupport
import top.aldavo.app.core.ConversationState
import top.aldavo.stubs.Store

/** The chat tests: each runs the app against the stand-in in stubs/ and leaves no room open. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
abstract class ChatTest {
    @Before
    fun startStub() {
        StubTestSupport.startStub()
        AttachmentTestSupport.resetQueues()
    }

    @After
    fun closeRooms() {
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        opened.clear()
    }
}

// Rooms, other members and the room screen, for the chat tests.

fun settle(what: String, condition: () -> Boolean) = StubTestSupport.settle(what, 20_000, condition)

/** The signed-in user's new room with these AI roles; its owner's persona is set, so no prompt. */
fun createRoom(name: String, roles: List<String> = listOf("Alice", "Bob"), mode: String = "standard"): String = runBlocking {
    Api.asObj(Api.post("/api/rooms", roomBody(name, roles, mode))).getString("room_id")
}

fun roomBody(name: String, roles: List<String>, mode: String = "standard"): JSONObject = JSONObject()
    .put("name", name).put("persona", "旅人").put("room_mode", mode).put("agent_model", "stand-in")
    .put("roles", JSONArray(roles.map { JSONObject().put("name", it).put("persona", "${it}的设定") }))

fun room(id: String) = synchronized(Store) { Store.rooms.getValue(id) }

/** The rooms a test opened: closed after it, and so their streams (the stream client is shared). */
private val opened = mutableListOf<ActivityController<ChatActivity>>()

fun openRoom(roomId: String): ChatActivity {
    StubTestSupport.shareSessionWithStreams()
    val intent = Intent(AttachmentTestSupport.app, ChatActivity::class.java).putExtra(ChatActivity.EXTRA_ROOM, roomId)
    return Robolectric.buildActivity(ChatActivity::class.java, intent).also { opened += it }.setup().get().also {
        // Robolectric's stepped clock can leave RecyclerView's item animations half done when the
        // next change lands ("Called attach on a child which is not detached"), so rows change
        // without animation here.
        it.findViewById<RecyclerView>(R.id.messagesList).itemAnimator = null
    }
}


/** Opened, loaded, and its own stream is live: the stream has reported the user online. */
fun openReady(roomId: String): ChatActivity =
    openRoom(roomId).also { a -> settle("the room stream") { a.text(R.id.onlineList).contains("（我）") } }

val ChatActivity.messages: List<ChatMessage>
    get() = ViewModelProvider(this)[ConversationState::class.java].roomMessages

/** The texts shown in a view and its children. */
fun ChatActivity.text(id: Int): String = texts(findViewById(id)).joinToString("\n")

private fun texts(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString())
    is LinearLayout -> v.children.flatMap { texts(it) }.toList()
    else -> emptyList()
}

/** Types [text] and taps send; the upload queue's job then sends it as the system would run it. */
fun ChatActivity.send(text: String) {
    findViewById<EditText>(R.id.messageInput).setText(text)
    findViewById<View>(R.id.sendButton).performClick()
    settle("the send job") { AttachmentTestSupport.uploadJob()?.content == text }
    AttachmentTestSupport.runScheduledJob(AttachmentTestSupport.UPLOAD_JOB)
}

/** Waits until every reply has finished streaming and one of them quotes [said]. */
fun ChatActivity.awaitReply(said: String): ChatMessage {
    settle("the reply to $said") {
        messages.any { it.isAi && !it.pending && it.content.contains(said) } && messages.none { it.pending }
    }
    return messages.last { it.isAi && it.content.contains(said) }
}

fun dialog(): Dialog = ShadowDialog.getLatestDialog()

fun clickItem(label: String) {
    val list = (dialog() as AlertDialog).listView
    val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
    list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
}

fun answer(text: String) {
    val d = dialog() as AlertDialog
    d.findViewById<EditText>(R.id.dialogEdit)!!.setText(text)
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
}

/** Another account on the stand-in: what other members do. */
class Member(prefix: String) : OtherAccount(prefix) {
    fun join(roomId: String) = call("POST", "/api/rooms/$roomId/join", JSONObject())

    fun say(roomId: String, text: String) = call("POST", "/api/rooms/$roomId/send", JSONObject().put("content", text))

    /** Keeps the room's stream open (so the member is online) until the call is cancelled. */
    fun listen(roomId: String): Call = openStream("/api/rooms/$roomId/stream")
}
