/*
 * Drives an open ChatActivity through its actions on single messages, checking both the activity's
 * message list and the room held in Store under its lock. Each test signs up, creates a room,
 * opens it with openReady, sends through the upload job, and waits with settle for the streamed
 * reply before acting on it. Menus and dialogs are driven through ShadowDialog, so each dialog
 * step first waits until a new dialog is showing.
 */
package top.aldavo.app.ui.chat

import android.content.ClipboardManager
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import top.aldavo.app.R
import top.aldavo.app.core.AttachmentTestSupport
import top.aldavo.app.core.Session
import top.aldavo.stubs.Store

/** Copying, editing, deleting and recalling messages; regenerating the last reply, and its rule. */
@ConscryptMode(ConscryptMode.Mode.OFF)
class ChatMessageActionsTest : ChatTest() {
    /**
     * Waits for a showing dialog that is not the one passed in, so a step never answers a dialog
     * left from an earlier action; with no previous dialog, any showing dialog passes.
     */
    private fun awaitDialog(what: String, previous: android.app.Dialog? = null) =
        settle(what) { ShadowDialog.getLatestDialog().let { it != null && it !== previous && it.isShowing } }

    /** Job 4: copy a message's text, edit it, delete a reply, recall my last message. */
    @Test
    fun messagesAreCopiedEditedDeletedAndRecalled() {
        AttachmentTestSupport.signUp("editor")
        val id = createRoom("编辑部", listOf("Alice"))
        val a = openReady(id)
        a.send("第一句")
        val reply = a.awaitReply("第一句")

        val list = a.findViewById<RecyclerView>(R.id.messagesList)
        settle("the rows") { list.findViewHolderForAdapterPosition(0) != null }
        // Row 0 is my own message, so the long-press menu's copy item must put exactly the sent
        // text on the clipboard.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        clickItem("复制文字")
        val clip = a.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertEquals("第一句", clip.toString())

        // The edit is checked in memory (new content, editedAt set) and in Store, where the first
        // stored message is mine.
        a.onEdit(a.messages.first { !it.isAi })
        awaitDialog("the edit dialog")
        answer("改过的第一句")
        settle("the edit") { a.messages.first { !it.isAi }.content == "改过的第一句" }
        assertNotNull(a.messages.first { !it.isAi }.editedAt)
        assertEquals("改过的第一句", synchronized(Store) { room(id).messages.first().getString("content") })

        // Kept so the wait can tell the delete confirmation apart from the edit dialog, which is
        // still the latest dialog until then.
        val confirmBefore = dialog()
        a.onDelete(reply)
        awaitDialog("the delete confirmation", confirmBefore)
        (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle("the delete") { a.messages.none { it.id == reply.id } }

        a.send("第二句")
        a.awaitReply("第二句")
        val second = a.messages.last { !it.isAi }
        // Recalling removes every row whose turnId is my message's id, so its reply goes too; with
        // the first reply deleted, Store keeps only my edited first message.
        a.onRecall(second)
        settle("the recall") { a.messages.none { it.turnId == second.id.toString() } }
        assertEquals(1, synchronized(Store) { room(id).messages.size })
    }

    /** Job 4: the last reply of my turn is replaced by a new one, charged again. */
    @Test
    fun theLastReplyIsRegenerated() {
        AttachmentTestSupport.signUp("regen")
        val a = openReady(createRoom("重写室", listOf("Alice")))
        a.send("写首诗")
        val first = a.awaitReply("写首诗")
        assertTrue(a.adapter.regenAvailable)

        a.onRegen()
        // Waits until the old reply is gone, nothing is pending, and only my message plus one new
        // reply remain.
        settle("the new reply") { a.messages.none { it.id == first.id } && a.messages.none { it.pending } && a.messages.size == 2 }
        assertTrue(a.messages.last().content.contains("写首诗"))
        // One reply leaves 99 in aSentMessageGetsStreamedReplies; 98 here shows the regenerated
        // reply was charged as well.
        settle("the points") { Session.totalPoints() == 98 }
    }

    /** Regenerate is offered only while the last row is a finished reply to my own message. */
    @Test
    fun regenerateIsOnlyForMyOwnLastTurn() {
        AttachmentTestSupport.signUp("rule")
        val id = createRoom("规则室", listOf("Alice"))
        val other = Member("other").apply { join(id) }
        val a = openReady(id)
        a.send("我的问题")
        a.awaitReply("我的问题")
        assertTrue(a.adapter.regenAvailable)

        // Another member's message makes the last reply belong to their turn, so regenerate is no
        // longer offered.
        other.say(id, "他的问题")
        a.awaitReply("他的问题")
        assertFalse(a.adapter.regenAvailable)
        // Calling onRegen anyway must end in the refusal toast rather than a new reply.
        a.onRegen()
        settle("the refusal") { ShadowToast.getTextOfLatestToast() == "只能重新生成自己触发的最新 AI 回复" }
    }
}
