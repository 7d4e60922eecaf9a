package top.aldavo.app.ui.chat

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.ConscryptMode
import top.aldavo.app.R
import top.aldavo.app.core.AttachmentTestSupport
import top.aldavo.stubs.Hub
import top.aldavo.stubs.Store

/** Older pages, the resync after a reconnect, jumping to the latest, and the room's banners. */
@ConscryptMode(ConscryptMode.Mode.OFF)
class ChatHistoryTest : ChatTest() {
    /** Messages stored without any event, as if sent while this client was away. */
    private fun seed(id: String, count: Int) = synchronized(Store) {
        repeat(count) {
            val mid = Store.nextId()
            room(id).messages += JSONObject().put("id", mid).put("speaker", "archivist").put("content", "旧消息 $mid")
                .put("timestamp", Store.now()).put("turn_id", "$mid")
        }
    }

    /** Job 10: older pages load at the top; after the stream reconnects, missed pages are fetched. */
    @Test
    fun olderPagesLoadOnScrollAndAReconnectCatchesUp() {
        AttachmentTestSupport.signUp("reader")
        val id = createRoom("档案馆")
        seed(id, 120)
        val a = openReady(id)
        settle("the newest page") { a.messages.size == 50 }
        val list = a.findViewById<RecyclerView>(R.id.messagesList)
        list.scrollToPosition(0)
        settle("an older page") { a.messages.size == 100 }
        // Scrolled to the top again, from the bottom when it is already there, as a finger would.
        settle("the oldest page") {
            list.scrollToPosition(if (list.canScrollVertically(-1)) 0 else a.messages.lastIndex)
            a.messages.size == 120
        }

        seed(id, 60)
        Hub.closeAll()
        settle("the resync") { a.messages.size == 180 }
        assertEquals(a.messages.map { it.id }.sorted(), a.messages.map { it.id })
    }

    /** A message not sent yet stays below the history when the list is rebuilt. */
    @Test
    fun unsentRowsStayLast() {
        AttachmentTestSupport.signUp("offline")
        val id = createRoom("慢网")
        seed(id, 3)
        val a = openReady(id)
        a.findViewById<EditText>(R.id.messageInput).setText("还没发出去")
        a.findViewById<View>(R.id.sendButton).performClick()
        settle("the unsent row") { a.messages.lastOrNull()?.localJobId?.isNotBlank() == true }

        seed(id, 1)
        Hub.closeAll()
        settle("the resync") { a.messages.size == 5 }
        assertEquals("还没发出去", a.messages.last().content)
        assertTrue(a.messages.last().id < 0)
    }

    /** Job 10: scrolled up, new messages are counted on the jump button, which returns to them. */
    @Test
    fun newMessagesAreCountedUntilJumpingToTheLatest() {
        AttachmentTestSupport.signUp("scroller")
        val id = createRoom("长廊", listOf("Alice"))
        seed(id, 30)
        val guest = Member("guest").apply { join(id) }
        val a = openReady(id)
        val list = a.findViewById<RecyclerView>(R.id.messagesList)
        val jump = a.findViewById<View>(R.id.jumpLatest)
        val now = SystemClock.uptimeMillis()
        // A finger dragging the list down (toward older messages), not lifted yet.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 100f, 0))
        for (i in 1..6) list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10L * i, MotionEvent.ACTION_MOVE, 10f, 100f + 15 * i, 0))
        settle("the jump button") { jump.visibility == View.VISIBLE }

        guest.say(id, "新来的消息")
        settle("the count") { jump.contentDescription == "回到最新一条消息，2 条新消息" }
        jump.performClick()
        settle("back at the bottom") { jump.visibility != View.VISIBLE }
    }

    /** Job 10: an agent room's badge and status, the chat background, and the summary banner. */
    @Test
    fun anAgentRoomShowsItsBadgeStatusBackgroundAndSummary() {
        val me = AttachmentTestSupport.signUp("agent")
        val id = createRoom("工坊", listOf("Alice"), mode = "agent")
        synchronized(Store) { Store.users.getValue(me).bgImage = "/media/chat/bg.png" }
        System.setProperty("stubs.chat.summary_every", "4")
        try {
            val a = openReady(id)
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.agentModeBadge).visibility)
            assertEquals("Agent 已休眠，发送消息后会自动唤醒", a.text(R.id.agentStatusBanner))
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.chatBg).visibility)

            val guest = Member("guest").apply { join(id) }
            guest.say(id, "第一段")
            settle("the first reply") { a.messages.size == 2 && a.messages.none { it.pending } }
            guest.say(id, "第二段")
            settle("the summary") { a.findViewById<TextView>(R.id.summaryPreview).text.startsWith("前情提要：") }
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.summaryBanner).visibility)
        } finally {
            System.clearProperty("stubs.chat.summary_every")
        }
    }
}
