package top.aldavo.app.ui.chat

import android.content.Context
import android.content.Intent
import android.widget.ArrayAdapter
import android.widget.ListPopupWindow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch
import org.json.JSONObject
import top.aldavo.app.R
import top.aldavo.app.core.Api
import top.aldavo.app.core.AttachmentDownloadQueue
import top.aldavo.app.core.AttachmentJobSnapshot
import top.aldavo.app.core.AttachmentUploadQueue
import top.aldavo.app.core.ConversationState
import top.aldavo.app.core.LocalMessageCache
import top.aldavo.app.core.SkinActivity
import top.aldavo.app.databinding.ActivityChatBinding
import top.aldavo.app.ui.social.DmChatActivity

class ChatActivity : SkinActivity(), MessageAdapter.Callbacks {
    companion object {
        fun start(ctx: Context, roomKey: String) {
            ctx.startActivity(Intent(ctx, ChatActivity::class.java).putExtra("room_key", roomKey))
        }
    }

    private lateinit var b: ActivityChatBinding
    private lateinit var adapter: MessageAdapter
    private lateinit var roomName: String
    private lateinit var state: ConversationState
    private var encRoom = ""

    private fun observeDownloadJobs() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Collection stops when the screen drops below STARTED and restarts on return.
                // Jobs for other rooms and unfinished states are ignored.
                AttachmentUploadQueue.downloads.collect { jobs ->
                    jobs.forEach { job ->
                        if (job.roomName != roomName) return@forEach
                        when (job.state) {
                            AttachmentDownloadQueue.STATE_DOWNLOADED -> job.path?.let { saved ->
                                toast(getString(R.string.chat_file_saved, saved))
                                AttachmentDownloadQueue.acknowledge(job.jobId)
                            }
                            AttachmentDownloadQueue.STATE_FAILED -> {
                                toast(job.error ?: getString(R.string.chat_attachment_failed))
                                AttachmentDownloadQueue.acknowledge(job.jobId)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun syncAttachmentJobs(jobs: List<AttachmentJobSnapshot>) {
        jobs.forEach { job ->
            when (job.state) {
                "sent" -> {
                    job.resultMessage?.let { json ->
                        val message = ChatMessage.fromJson(json)
                        adapter.upsert(message)
                        cacheRoomMessage(message)
                    }
                    // Acknowledged even when resultMessage is null.
                    AttachmentUploadQueue.acknowledge(job.jobId)
                }
                "cancelled" -> {
                    adapter.removeJob(job.jobId)
                    AttachmentUploadQueue.acknowledge(job.jobId)
                }
                else -> adapter.upsert(ChatMessage.fromJson(job.placeholderJson()))
            }
        }
    }

    private fun cacheRoomMessage(message: ChatMessage) {
        LocalMessageCache.save(
            "room",
            roomName,
            listOf(
                JSONObject()
                    .put("id", message.id)
                    .put("speaker", message.speaker)
                    .put("display_name", message.displayName)
                    .put("avatar", message.avatarPath)
                    .put("is_ai", message.isAi)
                    .put("content", message.content)
                    .put("reasoning", message.reasoning)
                    .put("think_ms", message.thinkMs)
                    .put("timestamp", message.timestamp)
                    .put("turn_id", message.turnId)
                    .put("role_id", message.roleId)
                    .put("has_voice", message.hasVoice)
                    .put("generated_by", message.generatedBy)
                    .put("edited_at", message.editedAt)
                    .put("summarized", message.summarized)
                    .put("revision", message.revision)
                    .put("client_message_id", message.clientMessageId)
                    .put("attachments", message.attachments)
            ),
        )
    }

    private var lastTypingSent = 0L
    private fun sendTypingThrottled() {
        val now = System.currentTimeMillis()
        // Sends at most one typing signal per 2000 ms. Since lastTypingSent starts at 0, the first
        // call always sends.
        if (now - lastTypingSent < 2000) return
        lastTypingSent = now
        // Typing notices are best-effort, so failures are dropped silently.
        lifecycleScope.launch { try { Api.post("/api/rooms/$encRoom/typing", JSONObject()) } catch (e: Exception) {} }
    }

    private var mentionPopup: ListPopupWindow? = null
    /** 输入框里检测 @：光标前最后一个 @ 之后若只有姓名字符，弹出角色候选，点击插入 */
    private fun maybeShowMention(s: CharSequence?) {
        val text = s?.toString().orEmpty()
        val pos = b.messageInput.selectionStart.coerceIn(0, text.length)
        // Searches from the character before the cursor, so only an @ to the left of the caret
        // counts. For "hi @Al" with the cursor at 6, at is 3 and the query is "Al".
        val at = if (pos > 0) text.lastIndexOf('@', pos - 1) else -1
        // @ 须在开头，或前一个字符是空白或标点，否则不提示
        val prefixBreaksAt = at != 0 && at > 0 && text[at - 1].let {
            !it.isWhitespace() && it !in "([{<（【「『，。！？；：、"
        }
        val query = if (at in 0..pos) text.substring(at + 1, pos) else ""
        // The query must be at most 50 characters with no whitespace or second @. An empty query
        // right after typing @ is allowed and matches every name.
        val show = at >= 0 && !prefixBreaksAt && query.length <= 50 &&
            query.none { it.isWhitespace() || it == '@' }
        if (!show) { mentionPopup?.dismiss(); mentionPopup = null; return }
        val room = getRoomConfig()
        // Roles flagged is_user are left out. Matching ignores case, and repeated display names
        // are listed once.
        val names = room?.optJSONArray("roles")?.let { Api.objects(it) }?.asSequence()
            ?.filter { !it.optBoolean("is_user") }?.map { it.optString("display_name") }
            ?.filter { it.isNotEmpty() && it.contains(query, ignoreCase = true) }
            ?.distinct()?.toList() ?: emptyList()
        if (names.isEmpty()) { mentionPopup?.dismiss(); mentionPopup = null; return }
        // The popup is rebuilt on every text change, so the old one is closed first to avoid
        // stacked windows.
        mentionPopup?.dismiss()
        val popup = ListPopupWindow(this)
        popup.anchorView = b.messageInput
        popup.setAdapter(ArrayAdapter(this, android.R.layout.simple_list_item_1, names))
        popup.setOnItemClickListener { _, _, i, _ ->
            val name = names[i]
            // The text is read again at click time because it may have changed since the popup
            // opened. at still points to the @ found then.
            val cur = b.messageInput.text.toString()
            val curPos = b.messageInput.selectionStart.coerceIn(0, cur.length)
            if (at <= curPos && at <= cur.length) {
                val insert = "@$name "
                // Replaces the @ and the partial name with "@Name ". "hi @Al" becomes "hi @Alice
                // ", with the cursor after the space.
                b.messageInput.setText(cur.replaceRange(at, curPos, insert))
                b.messageInput.setSelection((at + insert.length).coerceAtMost(b.messageInput.length()))
            }
            popup.dismiss(); mentionPopup = null
        }
        popup.show()
        mentionPopup = popup
    }

    // ── MessageAdapter.Callbacks 实现：点击用户头像弹菜单，点击角色头像看媒体 ──
    override fun onUserAvatarClick(msg: ChatMessage) = showUserActions(msg.speaker, msg.displayName)
    override fun onAiAvatarClick(msg: ChatMessage) = RoleMediaDialog.show(this, lifecycleScope, roomName, msg.roleId)

    private fun showUserActions(username: String, display: String) {
        val items = arrayOf("发私信", "加好友")
        MaterialAlertDialogBuilder(this)
            .setTitle(display.ifBlank { username })
            .setItems(items) { _, i ->
                when (i) {
                    0 -> DmChatActivity.start(this, username)
                    1 -> lifecycleScope.launch {
                        try {
                            // Checks the friend list first so an existing friend gets no repeat
                            // request.
                            val friends = Api.get("/api/social/friends").objects("friends")
                            if (friends.any { it.str("username") == username }) { toast("已经是好友了"); return@launch }
                            val r = Api.post("/api/social/friends/${enc(username)}", JSONObject())
                            toast(if (r.bool("mutual")) "已互加，你们成为好友啦" else "请求已发送，等对方同意")
                        } catch (e: Exception) { toast(e.message ?: getString(R.string.chat_action_failed)) }
                    }
                }
            }.show()
    }

}
