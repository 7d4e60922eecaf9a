package top.aldavo.app.ui.chat

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import top.aldavo.app.core.Api
import top.aldavo.app.core.ConversationState
import top.aldavo.app.core.LocalMessageCache
import top.aldavo.app.core.MotionSystem
import top.aldavo.app.core.Session
import top.aldavo.app.core.SkinActivity
import top.aldavo.app.core.SkinLayouts
import top.aldavo.app.core.Ui
import top.aldavo.app.databinding.ActivityChatBinding

class ChatActivity : SkinActivity(), MessageAdapter.Callbacks {
    lateinit var adapter: MessageAdapter
    private lateinit var b: ActivityChatBinding
    private var isAiGenerating = false
    lateinit var roomName: String
    lateinit var state: ConversationState
    private val typingUsers = mutableMapOf<String, Long>()
    private val typingHandler = Handler(Looper.getMainLooper())
    private val speechCache = mutableMapOf<Long, String>()
    private val typingPrune: Runnable

    companion object {
        fun start(ctx: Context, roomKey: String) {
            ctx.startActivity(Intent(ctx, ChatActivity::class.java).putExtra("room_key", roomKey))
        }
    }

    /** Applies a realtime room event to the message list, typing state, online users and the summary banner. */
    fun handleEvent(type: String, e: JSONObject) {
        val affectsRoomMessages = type in setOf(
            "user_msg",
            "ai_start",
            "token",
            "reasoning_token",
            "ai_done",
            "ai_error",
            "profile_updated",
            "messages_removed",
            "message_updated"
        )
        // When the user has scrolled away from the bottom, the viewport is saved before the list
        // changes and restored at the end, so new or removed rows don't move what is on screen.
        // Only message-affecting events do this.
        if (affectsRoomMessages && !followBottom) captureViewport()
        when (type) {
            "typing" -> {
                val who =
                    e.optString("username"); if (who != Session.username && who.isNotBlank()) {
                typingUsers[who] = System.currentTimeMillis(); updateTypingIndicator()
                // Each typing event cancels and reposts the prune, so it runs 3.5 s after the most
                // recent typing event from anyone, not after each user's own.
                typingHandler.removeCallbacks(typingPrune); typingHandler.postDelayed(
                    typingPrune,
                    3500
                )
            }
            }

            "chain_complete" -> {
                val tid = e.optString("turn_id")
                // Without a turn_id, every active turn is treated as finished.
                if (tid.isNotBlank()) activeTurns.remove(tid) else activeTurns.clear()
                // Several turns can run at once, so the flag is derived from the remaining turns
                // rather than simply set to false.
                isAiGenerating = activeTurns.isNotEmpty()
                updateSendButton()
                refreshRegenFlag()
                lifecycleScope.launch { handleChainComplete() }
            }

            "ai_error" -> run {
                val err = e.optString("message").ifBlank { "未知错误" }
                Ui.toast(this, "AI 回复失败: $err")
                val mid = e.optLong("message_id")
                // optLong gives 0 when message_id is absent, so only a positive id removes a
                // placeholder.
                if (mid > 0) {
                    adapter.removeIds(setOf(mid))
                }
                val tid = e.optString("turn_id")
                if (tid.isNotBlank()) activeTurns.remove(tid)
                isAiGenerating = activeTurns.isNotEmpty()
                updateSendButton()
                hideTyping(e.optString("speaker"))
            }

            "reasoning_token" -> run {
                val mid = e.optLong("message_id");
                val msg = ensurePending(e, mid)
                // reasoning starts as null, so the first chunk is appended to an empty string.
                msg.reasoning = (msg.reasoning ?: "") + e.optString("content")
                val tid = e.optString("turn_id"); markTurn(tid); flushPending(mid)
            }

            "token" -> run {
                val mid = e.optLong("message_id");
                val msg = ensurePending(e, mid)
                msg.content += e.optString(
                    "content"
                )
                val tid = e.optString("turn_id"); markTurn(tid); flushPending(mid)
            }

            "ai_start" -> {
                val tid = e.optString("turn_id");
                markTurn(tid)
                val mid = e.optLong("message_id");
                // A placeholder row is only created for a positive id, but the typing indicator is
                // shown either way.
                if (mid > 0) ensurePending(
                    e,
                    mid
                ); showTyping(e.optString("speaker"))
            }

            "ai_done" -> {
                val mid = e.optLong("message_id")
                // Read before the upsert. A final message that replaces a pending placeholder
                // still counts as new for scrolling, while a second ai_done for a finished message
                // does not.
                val prev = adapter.messages.firstOrNull { it.id == mid }
                val msg = ChatMessage(
                    id = mid,
                    speaker = e.optString("speaker"),
                    displayName = e.optString("speaker"),
                    avatarPath = e.optString("avatar").ifBlank { null },
                    isAi = true,
                    content = e.optString("content"),
                    reasoning = e.optString("reasoning").takeIf { it.isNotBlank() },
                    thinkMs = e.optLong("think_ms"),
                    createdAt = ChatMessage.isoNow(),
                    turnId = e.optString("turn_id"),
                    roleId = e.optString("role_id"),
                    hasVoice = e.optBoolean("has_voice"),
                    generatedBy = e.optString("generated_by"),
                    revision = e.optInt("revision", 1)
                )
                // Room roles, matched by role_id or by speaker name, only fill fields the event
                // left empty. Values sent in the event are never overridden.
                roomConfig?.optJSONArray("roles")?.let { roles ->
                    Api.objects(roles).firstOrNull {
                        it.optString("role_id") == msg.roleId || it.optString("name") == msg.speaker
                    }
                        ?.let { role ->
                            if (msg.roleId.isBlank()) msg.roleId = role.optString("role_id")
                            if (msg.avatarPath == null) {
                                msg.avatarPath = role.optString("avatar")
                                    .ifBlank { null }
                            }
                            if (!msg.hasVoice) msg.hasVoice = role.optBoolean("has_voice")
                        }
                }
                adapter.upsert(msg)
                cacheRoomMessage(msg)
                hideTyping(e.optString("speaker"))
                refreshRegenFlag()
                autoScroll(countAsNewMessage = prev == null || prev.pending)
            }

            "user_msg" -> run {
                val mid = e.optLong("message_id")
                // With no turn_id, the message id string serves as the turn id.
                val msg = ChatMessage(
                    id = mid,
                    speaker = e.optString("speaker"),
                    displayName = e.optString("display_name").ifBlank { e.optString("speaker") },
                    avatarPath = e.optString("avatar").ifBlank { null },
                    isAi = false,
                    content = e.optString("content"),
                    createdAt = ChatMessage.isoNow(),
                    turnId = e.optString("turn_id")
                        .ifBlank { e.optLong("message_id").toString() },
                    revision = e.optInt("revision", 1),
                    clientMessageId = e.optString("client_message_id"),
                    attachments = e.optJSONArray("attachments") ?: JSONArray()
                )
                // Checked before the upsert. Matching by client_message_id too means the server
                // echo of a locally shown message is not counted as new.
                val existed = adapter.indexOfId(msg.id) >= 0 ||
                    adapter.indexOfClientId(msg.clientMessageId) >= 0
                adapter.upsert(msg)
                cacheRoomMessage(msg)
                refreshRegenFlag()
                autoScroll(countAsNewMessage = !existed)
            }

            "error" -> run {
                Ui.toast(this, e.optString("message").ifBlank { "系统错误" })
            }

            "message_updated" -> run {
                val m = e.optJSONObject("message")
                if (m != null) { adapter.upsert(ChatMessage.fromJson(m))
                    LocalMessageCache.save("room", roomName, listOf(m)) }
            }

            "messages_removed" -> run {
                val arr = e.optJSONArray("ids")
                val removed =
                    arr?.let { (0 until it.length()).mapTo(mutableSetOf()) { i -> it.optLong(i) } }
                        ?: mutableSetOf()
                val clearTurn = e.optString("clear_turn_id")
                if (clearTurn.isNotBlank()) {
                    // Pending AI placeholders of the cleared turn are added to the removal set
                    // even when they are absent from ids.
                    adapter.messages.filter { it.isAi && it.pending && it.turnId == clearTurn }
                        .mapTo(removed) { it.id }
                    activeTurns.remove(clearTurn)
                    isAiGenerating = activeTurns.isNotEmpty()
                    updateSendButton()
                }
                adapter.removeIds(removed)
                LocalMessageCache.remove("room", roomName, removed)
                // Changes made by the current user get no toast.
                if (e.optString("initiated_by") != Session.username) {
                    val action = e.optString("action")
                    val msg = when (action) {
                        "recall" -> "有消息被撤回";
                        "delete" -> "有消息被删除";
                        "regenerate" -> "AI 回复正在重新生成";
                        else -> "消息列表已更新"
                    }
                    Ui.toast(this, msg)
                }
                refreshRegenFlag()
            }

            "role_assets_updated" -> {
                lifecycleScope.launch {
                    loadRoomConfig()
                }
            }

            "online_users" -> run {
                val arr = e.optJSONArray("users") ?: JSONArray()
                val list = (0 until arr.length()).map {
                    // Entries may be objects or plain strings. A plain string is used as both
                    // username and display name.
                    val v = arr.get(it)
                    if (v is JSONObject) v.optString("username") to
                        v.optString("display_name").ifBlank { v.optString("username") }
                    else v.toString() to v.toString()
                }
                updateOnlineList(list)
            }

            "role_added" -> run {
                Ui.toast(this, "新角色「${e.optString("name")}」加入房间")
                lifecycleScope.launch {
                    loadRoomConfig()
                }
            }

            "role_removed" -> run {
                Ui.toast(this, "角色「${e.optString("name")}」已退场（历史发言保留）")
                lifecycleScope.launch {
                    loadRoomConfig()
                }
            }

            "profile_updated" -> run {
                val username = e.optString("username")
                var changed = false
                // Only this user's own messages are updated. AI messages whose speaker has the
                // same name are left alone.
                adapter.messages.forEach { message ->
                    if (!message.isAi && message.speaker == username) {
                        message.displayName = e.optString("display_name").ifBlank { username }
                        message.avatarPath = e.optString("avatar").ifBlank { null }
                        changed = true
                    }
                }
                // The changed rows can be anywhere in the list, so the whole list is refreshed.
                if (changed) adapter.notifyDataSetChanged()
                lifecycleScope.launch { loadOnlineUsers() }
            }

            "speech_ready" -> run {
                val mid = e.optLong("message_id");
                val audio = e.optString("audio")
                // Audio is only stored here, keyed by message id. Events without an id or audio
                // are dropped.
                if (mid > 0 && audio.isNotBlank()) speechCache[mid] = audio
            }

            "summary_updated" -> run {
                val summary = e.optString("summary")
                if (summary.isNotBlank()) setSummary(summary)
                else MotionSystem.transitionVisibility(b.summaryBanner, false)
            }
        }
        if (affectsRoomMessages) {
            if (!followBottom) restoreViewport()
        }
        // Runs after every event type, including those that don't touch messages.
        SkinLayouts.refreshRoom(b, state, adapter.messages)
    }
}
