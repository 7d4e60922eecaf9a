package top.aldavo.app.ui.chat

import android.view.View
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import top.aldavo.app.core.Api
import top.aldavo.app.core.ApiException
import top.aldavo.app.core.ConversationState
import top.aldavo.app.core.Dialogs
import top.aldavo.app.core.Session
import top.aldavo.app.core.SkinActivity
import top.aldavo.app.core.Ui
import top.aldavo.app.databinding.ActivityChatBinding

class ChatActivity : SkinActivity(), MessageAdapter.Callbacks {
    private lateinit var b: ActivityChatBinding
    lateinit var state: ConversationState
    var encRoom = ""
    var roomName: String? = null

    lateinit var adapter: MessageAdapter
    // ---- Agent mode ----
    
    private fun isAgentRoom(): Boolean = roomConfig?.optString("room_mode") == "agent"
    
    /**
     * Initialize the chat room.
     * Join the room, load its config and history, and connect the stream.
     */
    private fun initChat() {
        lifecycleScope.launch {
            try {
                // 客户端封禁检查：封禁后禁用输入框
                if (Session.isBanned()) {
                    // Being banned only disables input. The room still loads in read-only form.
                    b.messageInput.isEnabled = false
                    b.messageInput.hint = "账号已被封禁，无法发言"
                }
                // Join room
                joinRoom()
                // Load room config
                loadRoomConfig()
                loadFontSize()
                loadHistory()

                // 检查编辑状态
                if (state.editId != 0L) {
                    // Editing resumes only if the message is among the history just loaded, so
                    // this must run after loadHistory.
                    val msg = adapter.messages.find { it.id == state.editId }
                    if (msg != null) {
                        onEdit(msg)
                    } else {
                        // 编辑消息不在当前加载的历史消息中，清除编辑状态
                        state.editId = 0
                        state.editDraft = ""
                        Ui.toast(this@ChatActivity, "编辑消息暂不可用，请在历史中重新选择")
                    }
                }

                checkPersona()
                loadOnlineUsers() // 加载在线用户列表
                connectStream()
                loadChatBg() // 加载聊天背景
                updateSendButton()
            } catch (e: ApiException) {
                // A 401 closes the screen without a toast. A 404 shows a toast, then closes.
                when (e.status) {
                    401 -> finish()
                    404 -> { Ui.toast(this@ChatActivity, "房间不存在"); finish() }
                    else -> Ui.toast(this@ChatActivity, "初始化失败: ${e.message}")
                }
            } catch (e: Exception) {
                if (e.message != "cancelled") Ui.toast(this@ChatActivity, "初始化失败: ${e.message}")
            }
        }
    }

    private suspend fun joinRoom() {
        try {
            Api.post("/api/rooms/$encRoom/join", JSONObject())
        } catch (e: ApiException) {
            // Only a 403 whose message mentions a password gets a prompt. Any other error, or a
            // failed retry, goes to initChat's handlers.
            if (e.status == 403 && (e.message ?: "").contains("密码")) {
                val pwd = Dialogs.input(
                    this, "加入房间",
                    hint = "房间需要密码",
                    password = true,
                    positive = "加入",
                    negative = "返回"
                )
                // Throwing "cancelled" stops the rest of initChat, and the outer handler skips its
                // toast for that message, so backing out of the password prompt closes the room
                // silently.
                if (pwd == null) { finish(); throw Exception("cancelled") }
                Api.post("/api/rooms/$encRoom/join", JSONObject().put("password", pwd))
            } else throw e
        }
    }

    suspend fun loadRoomConfig() {
        roomConfig = Api.asObj(Api.get("/api/rooms/$encRoom/config"))
        // With no config, the name, invite button, roles and agent badge are left as they are.
        val c = roomConfig ?: return
        c.optString("name").takeIf { it.isNotBlank() }?.let { b.roomName.text = it }
        b.inviteButton.visibility = View.VISIBLE
        renderRoles()
        b.agentModeBadge.visibility = if (isAgentRoom()) View.VISIBLE else View.GONE
        val agentStatus = c.optString("agent_status")
        renderAgentStatus(agentStatus)
    }
}
