package top.aldavo.app.ui.chat

import android.content.res.ColorStateList
import android.widget.TextView
import top.aldavo.app.R
import top.aldavo.app.core.Api
import top.aldavo.app.core.MotionSystem
import top.aldavo.app.core.SkinActivity
import top.aldavo.app.core.Ui
import top.aldavo.app.core.skinColor
import top.aldavo.app.databinding.ActivityChatBinding

class ChatActivity : SkinActivity(), MessageAdapter.Callbacks {
    lateinit var adapter: MessageAdapter
    private lateinit var b: ActivityChatBinding

    private fun agentStatusNotice(status: String, accepted: Boolean): AgentStatusNotice? {
        // The wording depends on whether the sent message was accepted.
        val acceptedPrefix = if (accepted) "消息已收到但 Agent 暂停回复" else "真人消息仍可发送，但 Agent 暂停回复"
        // Matching ignores case. An empty status hides the banner, and an unknown status is shown
        // as plain text with underscores turned into spaces.
        return when (status.lowercase()) {
            "active", "ready", "running" -> AgentStatusNotice("Agent 运行中", false)
            "sleeping", "blocked", "idle", "empty", "blocked_empty_room" ->
                AgentStatusNotice("Agent 已休眠，发送消息后会自动唤醒", false)
            "draining", "finishing" -> AgentStatusNotice("Agent 正在完成当前任务", false)
            "budget_exhausted", "paused_budget" -> AgentStatusNotice("已达今日上限，$acceptedPrefix", true)
            "insufficient_balance" -> AgentStatusNotice("房主积分不足，$acceptedPrefix", true)
            "agent_paused" -> AgentStatusNotice("房主积分不足/已达今日上限，$acceptedPrefix", true)
            "paused" -> AgentStatusNotice(
                if (accepted) "消息已收到但 Agent 当前暂停回复"
                else "Agent 已暂停，真人消息仍可发送",
                true,
            )
            "" -> null
            else -> AgentStatusNotice("Agent 状态：${status.replace('_', ' ')}", false)
        }
    }

    private fun renderAgentStatus(status: String, accepted: Boolean = false) {
        // The banner is always hidden in rooms that are not agent rooms.
        val notice = if (isAgentRoom()) agentStatusNotice(status, accepted) else null
        if (notice == null) {
            MotionSystem.transitionVisibility(b.agentStatusBanner, false)
            return
        }
        b.agentStatusBanner.text = notice.text
        b.agentStatusBanner.backgroundTintList = ColorStateList.valueOf(
            skinColor(if (notice.warning) R.color.orange_soft else R.color.accent_soft)
        )
        b.agentStatusBanner.setTextColor(skinColor(if (notice.warning) R.color.text_primary else R.color.text_secondary))
        MotionSystem.transitionVisibility(b.agentStatusBanner, true)
    }

    private fun renderRoles() {
        // A missing config or roles array returns before the list is cleared, so the previous rows
        // stay.
        val roles = roomConfig?.optJSONArray("roles")?.let(Api::objects) ?: return
        b.rolesList.removeAllViews()
        if (roles.isEmpty()) {
            b.rolesList.addView(makeDrawerText("暂无角色", muted = true))
            return
        }
        for (role in roles) {
            val disabled = role.optBoolean("disabled")
            b.rolesList.addView(makeDrawerText(role.optString("name") + if (disabled) "（已退场）" else "", muted = disabled))
        }
    }

    private fun makeDrawerText(text: String, muted: Boolean = false): TextView = TextView(this).apply {
        this.text = text
        textSize = 14f
        setTextColor(skinColor(if (muted) R.color.text_muted else R.color.text_secondary))
        setPadding(0, Ui.dp(7, context), 0, Ui.dp(7, context))
    }

    private suspend fun loadFontSize() {
        try {
            val result = Api.asObj(Api.get("/api/me/font-size"))
            // The server size is lowered by one before use, so the default of 16 becomes 15f and a
            // size of 18 becomes 17f.
            val size = (result.optInt("size", 16) - 1).toFloat()
            if (adapter.textSizeSp != size) {
                // When the list is not pinned to the bottom, the position is saved before the text
                // size changes so that it can be restored afterwards.
                if (!followBottom) {
                    captureViewport()
                }
                adapter.textSizeSp = size
                restoreViewport()
            }
        } catch (e: Exception) {
            // keep the current font size when the request fails
        }
    }

}
