package top.aldavo.app.ui.social

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import top.aldavo.app.R
import top.aldavo.app.OtherAccount
import top.aldavo.app.StubTestSupport
import top.aldavo.app.core.Api
import top.aldavo.app.core.ApiException
import top.aldavo.app.core.AttachmentTestSupport
import top.aldavo.app.core.AvatarView
import top.aldavo.app.core.ConversationState
import top.aldavo.app.core.DmNotificationService
import top.aldavo.app.core.GlobalSse
import top.aldavo.app.core.Session
import top.aldavo.app.core.SkinManager

/** Hosts the social tab as MainActivity does (the stream and the DM channel started), without the other tabs. */
class SocialHostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(SkinManager.current().style)
        super.onCreate(savedInstanceState)
        val frame = FrameLayout(this).apply { id = View.generateViewId() }
        setContentView(frame)
        GlobalSse.start()
        DmNotificationService.start(this)
        supportFragmentManager.beginTransaction().add(frame.id, SocialFragment()).commitNow()
    }
}

/** Someone else on the stand-in. */
class Peer(prefix: String) : OtherAccount(prefix) {
    fun say(to: String, text: String) = call("POST", "/api/dms/$to/send", JSONObject().put("content", text))

    /** A friend request to [to]; its id. */
    fun request(to: String, note: String = "") =
        call("POST", "/api/friends/requests", JSONObject().put("to", to).put("message", note)).getString("id")

    /** Online while a global stream is open: until [signOut]. */
    fun goOnline() = openStream("/api/stream")

    fun signOut() = call("POST", "/api/logout")

    /** Whether this user sees [user] online (the device's stream is open once it does). */
    fun seesOnline(user: String) = Api.objects(call("GET", "/api/users/search?q=$user").getJSONArray("users"))
        .any { it.getString("username") == user && it.getBoolean("online") }
}

object SocialTestSupport {
    private val opened = mutableListOf<ActivityController<*>>()

    fun settle(what: String, condition: () -> Boolean) = StubTestSupport.settle(what, 20_000, condition)

    fun reset() {
        StubTestSupport.startStub()
        AttachmentTestSupport.resetQueues()
        GlobalSse.stop()
    }

    fun closeAll() {
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        opened.clear()
        GlobalSse.stop()
    }

    /**
     * A new account signed in on the device. Api.sseClient is made once per process from the first
     * test's client: its cookie jar gets this session too, as one process would have.
     */
    fun signUp(prefix: String): String = AttachmentTestSupport.signUp(prefix).also { StubTestSupport.shareSessionWithStreams() }

    /** [peer] asks and the device accepts. */
    fun befriend(peer: Peer) {
        val id = peer.request(Session.username)
        runBlocking { Api.post("/api/friends/requests/$id/accept", JSONObject()) }
    }

    fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).also { opened += it }.setup().get()

    /** The tab with its first list (the conversations) shown, so a tab chosen next is not overdrawn by it. */
    fun openSocial(): SocialHostActivity = open(SocialHostActivity::class.java).also { settle("the first list") { it.rows().isNotEmpty() } }

    fun openChat(peer: String): DmChatActivity =
        open(DmChatActivity::class.java, Intent(AttachmentTestSupport.app, DmChatActivity::class.java).putExtra(DmChatActivity.EXTRA_PEER, peer))

    val DmChatActivity.conversation: ConversationState get() = ViewModelProvider(this)[ConversationState::class.java]
    val DmChatActivity.messages: List<JSONObject> get() = conversation.dmMessages

    /** The device account's unread DMs as the stand-in counts them. */
    fun dmUnread() = runBlocking { Api.asObj(Api.get("/api/social/badges")).getInt("dm_unread") }

    /** Each row of the social list as its visible texts joined by " | " (avatars left out), e.g. "amy | 在线 | 私信 | 删除 | 拉黑". */
    fun Activity.rows(): List<String> = findViewById<RecyclerView>(R.id.socialList).children.map { texts(it).joinToString(" | ") }.toList()

    fun Activity.row(name: String): String = rows().firstOrNull { it.startsWith("$name | ") }.orEmpty()

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE || v is AvatarView -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> v.children.flatMap { texts(it).asSequence() }.toList()
        else -> emptyList()
    }

    fun Activity.tab(id: Int) = findViewById<View>(id).performClick()

    /** Taps [label] on the row that shows [name]. */
    fun Activity.tap(name: String, label: String) {
        val item = findViewById<RecyclerView>(R.id.socialList).children.first { texts(it).firstOrNull() == name }
        item.findViewById<ViewGroup>(R.id.actions).children.first { (it as Button).text == label }.performClick()
    }

    /** Confirms the open dialog, typing [text] first when given. */
    fun answer(text: String? = null) {
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        if (text != null) d.findViewById<TextView>(R.id.dialogEdit)!!.text = text
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /** [call] is refused with this status and the detail the app toasts. */
    fun refused(status: Int, detail: String, call: suspend () -> Any) {
        val e = runCatching { runBlocking { call() } }.exceptionOrNull()
        assertEquals(status to detail, (e as? ApiException)?.let { it.status to it.message })
    }
}
