package top.aldavo.app.ui.chat

import android.content.Context
import android.content.Intent
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject
import top.aldavo.app.core.Api
import top.aldavo.app.core.ConversationState
import top.aldavo.app.core.Dialogs
import top.aldavo.app.core.SkinActivity
import top.aldavo.app.core.Ui

class ChatActivity : SkinActivity(), MessageAdapter.Callbacks {

    companion object {
        fun start(ctx: Context, roomKey: String) {
            ctx.startActivity(Intent(ctx, ChatActivity::class.java).putExtra("room_key", roomKey))
        }
    }

    private lateinit var state: ConversationState
    private lateinit var adapter: MessageAdapter
    private var editingDialogOpen = false
    private var isAiGenerating = false

    private var encRoom = ""  // URL 编码的 room_key，用于 HTTP 路径

    // ─────────────────── 消息长按 ───────────────────

    override fun onEdit(msg: ChatMessage) {
        // Blocks a second edit dialog while one is open, not only edits during AI generation.
        if (isAiGenerating || editingDialogOpen) {
            Ui.toast(this, "AI 正在生成中，请稍后再更改")
            return
        }
        // Reopening the same message resumes its unsaved draft; a different message starts from
        // its current content.
        if (state.editId != msg.id) {
            state.editId = msg.id
            state.editDraft = msg.content
        }
        editingDialogOpen = true
        lifecycleScope.launch {
            try {
                val result = Dialogs.input(
                    this@ChatActivity,
                    title = if (msg.isAi) "更改 AI 消息" else "更改消息",
                    initial = state.editDraft,
                    multiline = true,
                    maxLength = 50000,
                    confirmText = "保存",
                    onChange = { state.editDraft = it },
                )?.trim()
                // 弹窗已关闭：丢弃草稿
                state.editId = 0
                // The draft is cleared before the result is checked, so cancelling, saving empty
                // text or a failed request all discard it.
                state.editDraft = ""
                if (result == null) return@launch
                if (result.isEmpty()) {
                    Ui.toast(this@ChatActivity, "消息内容不能为空")
                    return@launch
                }
                val resp = Api.put("/api/rooms/$encRoom/messages/${msg.id}", JSONObject().put("content", result))
                val uMsg = Api.asObj(resp).optJSONObject("message")
                if (uMsg != null) adapter.upsert(ChatMessage.fromJson(uMsg))
                Ui.toast(this@ChatActivity, "消息已更改")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Ui.toast(this@ChatActivity, e.message ?: "更改失败")
            } finally {
                // Runs on every exit path, including cancellation, so editing is never left
                // locked.
                editingDialogOpen = false
            }
        }
    }

    override fun onDelete(msg: ChatMessage) {
        if (isAiGenerating) {
            Ui.toast(this, "AI 正在生成中，请稍后再删除")
            return
        }
        lifecycleScope.launch {
            val yes = Dialogs.confirm(this@ChatActivity, "删除消息", "只删除当前这一条消息，后续内容会保留。", "删除", "取消")
            if (!yes) return@launch
            try {
                val resp = Api.del("/api/rooms/$encRoom/messages/${msg.id}")
                val arr = Api.asObj(resp).optJSONArray("deleted")
                // The server may report several deleted ids. Without that list, only this message
                // is removed.
                val ids = if (arr != null) (0 until arr.length()).map { arr.optLong(it) }.toSet() else setOf(msg.id)
                adapter.removeIds(ids)
                refreshRegenFlag()
                Ui.toast(this@ChatActivity, "消息已删除")
            } catch (e: Exception) {
                Ui.toast(this@ChatActivity, e.message ?: "删除失败")
            }
        }
    }

    override fun onRecall(msg: ChatMessage) {
        if (isAiGenerating) {
            Ui.toast(this, "AI 正在生成中，无法撤回")
            return
        }
        lifecycleScope.launch {
            try {
                val resp = Api.post("/api/rooms/$encRoom/recall", JSONObject().put("message_id", msg.id))
                val r = Api.asObj(resp)
                val arr = r.optJSONArray("deleted")
                // Falls back to the server's message_id, and then to this message's own id.
                val ids = if (arr != null) (0 until arr.length()).map { arr.optLong(it) }.toSet() else setOf(r.optLong("message_id", msg.id))
                adapter.removeIds(ids)
                refreshRegenFlag()
                Ui.toast(this@ChatActivity, "消息已撤回")
            } catch (e: Exception) {
                Ui.toast(this@ChatActivity, e.message ?: "撤回失败")
            }
        }
    }
}
