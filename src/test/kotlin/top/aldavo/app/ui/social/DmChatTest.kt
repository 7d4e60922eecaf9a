/*
 * Drives DmChatActivity under Robolectric against the server that SocialTestSupport resets before
 * each test, with Peer accounts sending from the other side, and closes every activity after each
 * test. History loading, the global event stream and the upload queue all run asynchronously, so
 * each step waits with settle on a visible condition rather than a fixed delay. Sending takes two
 * steps: type puts a job on the upload queue, and the test runs that scheduled job itself, so a
 * message can be seen while it is still local. The tests cover history merged from cache and
 * server, live messages read or counted as unread, the one-message limit before a reply, and a
 * notification that reopens the chat.
 */
package top.aldavo.app.ui.social

import android.app.NotificationManager
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import top.aldavo.app.App
import top.aldavo.app.R
import top.aldavo.app.core.AttachmentTestSupport
import top.aldavo.app.core.AttachmentTestSupport.app
import top.aldavo.app.core.Badges
import top.aldavo.app.core.DmNotificationService
import top.aldavo.app.core.GlobalSse
import top.aldavo.app.ui.social.SocialTestSupport.befriend
import top.aldavo.app.ui.social.SocialTestSupport.conversation
import top.aldavo.app.ui.social.SocialTestSupport.dmUnread
import top.aldavo.app.ui.social.SocialTestSupport.messages
import top.aldavo.app.ui.social.SocialTestSupport.openChat
import top.aldavo.app.ui.social.SocialTestSupport.settle
import top.aldavo.app.ui.social.SocialTestSupport.signUp

/** Jobs 6–8: a direct-message chat: its history, live messages, sending, and the notification. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class DmChatTest {
    @Before
    fun setUp() = SocialTestSupport.reset()

    @After
    fun tearDown() = SocialTestSupport.closeAll()

    /**
     * Returns the view's current text as a String so that assertEquals compares it with a literal.
     */
    private fun DmChatActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Types [text] and taps send; the upload queue's job is left for the caller to run. */
    private fun DmChatActivity.type(text: String) {
        findViewById<EditText>(R.id.messageInput).setText(text)
        findViewById<android.view.View>(R.id.sendButton).performClick()
        // Waits only until the queued job carries this text; the job is not run here, so the
        // message stays local until a caller runs the upload job.
        settle("the send job") { AttachmentTestSupport.uploadJob()?.content == text }
    }

    private fun DmChatActivity.send(text: String) {
        type(text)
        // Running the scheduled upload job is what posts the queued message to the server.
        AttachmentTestSupport.runScheduledJob(AttachmentTestSupport.UPLOAD_JOB)
        // A server id above zero on the last message shows it has been sent, not just queued.
        settle("the sent message") { messages.last().optLong("id") > 0 && messages.last().optString("content") == text }
    }

    @Test
    fun historyComesFromCacheAndServerAndLiveMessagesAreReadOrCounted() {
        val pal = Peer("pal")
        val me = signUp("me")
        befriend(pal)
        // Sixty messages are more than one page: the chat first shows the latest fifty, numbers 10
        // to 59, which is why the first one shown is number 10.
        repeat(60) { pal.say(me, "消息$it") }
        var chat = openChat(pal.name)
        settle("the latest page") { chat.messages.size == 50 && dmUnread() == 0 }
        assertEquals("消息10", chat.messages.first().getString("content"))
        // Scrolling to the top row makes the chat load the older page, bringing the count to all
        // 60.
        chat.findViewById<RecyclerView>(R.id.messagesList).scrollToPosition(0)
        settle("the older page") { chat.messages.size == 60 }
        // With the chat closed, the next message arrives while no chat is open, and the reopened
        // chat must merge it with what it cached.
        SocialTestSupport.closeAll()

        pal.say(me, "新消息")
        // The oldest ten come only from the cache: the server's latest page has fifty.
        chat = openChat(pal.name)
        settle("the newer message") { chat.messages.size == 61 && chat.messages.last().getString("content") == "新消息" }
        assertEquals("消息0", chat.messages.first().getString("content"))

        // Live delivery needs this device's stream connected, and the peer seeing this user online
        // is the sign that it is.
        settle("my stream") { pal.seesOnline(me) }
        pal.say(me, "在看吗")
        settle("the live message, read") { chat.messages.last().getString("content") == "在看吗" && dmUnread() == 0 }
        // With followBottom off, the chat acts as if the user had scrolled away, so the next live
        // message is counted as unread instead of read.
        chat.conversation.followBottom = false
        pal.say(me, "看这里")
        settle("the unread count") { chat.text(R.id.jumpLatest) == "1 条新消息 · 回到最新" }
        assertEquals(1, dmUnread())
        // Tapping the jump control returns to the latest message and clears both the
        // conversation's unread count and the global DM count.
        chat.findViewById<android.view.View>(R.id.jumpLatest).performClick()
        settle("the jump") { dmUnread() == 0 && chat.conversation.unread == 0 }
    }

    @Test
    fun aStrangerSendsOneMessageUntilTheOtherReplies() {
        val other = Peer("new")
        val me = signUp("me")
        val echoes = mutableListOf<String>()
        // Collects the content of each message event the global stream delivers, so the test can
        // see the sender's own message come back.
        GlobalSse.addListener(object : GlobalSse.Listener {
            override fun onEvent(event: JSONObject): Boolean {
                event.optJSONObject("message")?.let { echoes += it.optString("content") }
                return false
            }
        })
        val chat = openChat(other.name)
        val input = chat.findViewById<EditText>(R.id.messageInput)
        settle("the banner") { chat.text(R.id.dmBanner) == "你们还不是好友，对方回复前你只能发送 1 条消息" }
        settle("my stream") { other.seesOnline(me) }
        chat.send("你好，我是新来的")
        settle("my own echo") { "你好，我是新来的" in echoes }
        assertEquals("", input.text.toString())
        // After the first message to someone who is not a friend, the input is cleared and
        // disabled until the other side replies.
        assertFalse(input.isEnabled)
        assertEquals("已发送第一条消息，等对方回复后即可继续聊天", chat.text(R.id.dmBanner))

        other.say(me, "欢迎")
        // The peer's reply enables the input again and arrives as the last message.
        settle("the reply") { input.isEnabled && chat.messages.last().getString("content") == "欢迎" }
        assertEquals("发送私信", input.hint)

        // A message still uploading stays last when the list reloads (here: the chat, closed and
        // opened anew, fetches a message its stream missed).
        chat.type("谢谢")
        SocialTestSupport.closeAll()
        other.say(me, "不客气")
        // Reopens the chat with the first chat's intent, so it targets the same peer; the message
        // typed above is still waiting in the upload queue.
        val again = SocialTestSupport.open(DmChatActivity::class.java, chat.intent)
        settle("the reload") { again.messages.any { it.optString("content") == "不客气" } }
        assertEquals("谢谢", again.messages.last().getString("content"))
        // A non-blank local_job_id shows that the last entry is the queued message, not one from
        // the server.
        assertTrue(again.messages.last().optString("local_job_id").isNotBlank())
        AttachmentTestSupport.runScheduledJob(AttachmentTestSupport.UPLOAD_JOB)
        settle("the sent message") { again.messages.last().optLong("id") > 0 }
        // After the upload, the queued message keeps its place after the reply that the reopened
        // chat fetched.
        assertEquals(listOf("你好，我是新来的", "欢迎", "不客气", "谢谢"), again.messages.map { it.getString("content") })
    }

    @Test
    fun aMessageForAClosedChatNotifiesAndTheNotificationOpensIt() {
        val pal = Peer("pal")
        val me = signUp("me")
        // Starts the stream and the notification service directly, because no chat activity is
        // open to receive the message.
        GlobalSse.start()
        DmNotificationService.start(app)
        settle("my stream") { pal.seesOnline(me) }
        pal.say(me, "有空吗")
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        settle("the notification and badge") { manager.allNotifications.isNotEmpty() && Badges.dmUnread == 1 }
        val notification = manager.allNotifications.single()
        // android.text is the standard notification extra that holds the body text.
        assertEquals("有空吗", notification.extras.getCharSequence("android.text").toString())

        // Sending the content intent starts an activity, which Robolectric records and
        // nextStartedActivity returns.
        notification.contentIntent.send()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(pal.name, intent.getStringExtra(DmChatActivity.EXTRA_PEER))
        val chat = SocialTestSupport.open(DmChatActivity::class.java, intent)
        // Opening the chat from that intent reads the conversation, so the DM badge drops back to
        // 0.
        settle("the chat, read") { chat.messages.any { it.getString("content") == "有空吗" } && Badges.dmUnread == 0 }
    }
}
