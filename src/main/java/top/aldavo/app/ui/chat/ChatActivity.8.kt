package top.aldavo.app.ui.chat

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch
import org.json.JSONObject
import top.aldavo.app.core.ConversationState
import top.aldavo.app.core.MessageViewport
import top.aldavo.app.core.MotionSystem
import top.aldavo.app.core.Session
import top.aldavo.app.core.SkinActivity
import top.aldavo.app.core.SkinLayouts
import top.aldavo.app.databinding.ActivityChatBinding

/**
 * 对话房间：消息列表、输入栏、AI “正在输入”指示与发送按钮状态。
 */
class ChatActivity : SkinActivity(), MessageAdapter.Callbacks {

    private lateinit var roomName: String

    private lateinit var b: ActivityChatBinding
    private lateinit var adapter: MessageAdapter
    private lateinit var state: ConversationState

    private var isAiGenerating = false
    private val typingUsers = mutableMapOf<String, Long>()
    /**
     * Uses the main looper, so queued refreshes run on the UI thread.
     */
    private val typingHandler = Handler(Looper.getMainLooper())
    private val flushMap = mutableMapOf<Long, Runnable>()

    private fun markTurn(turnId: String) {
        if (turnId.isNotBlank()) {
            activeTurns.add(turnId)
        }
        // A blank turn id adds nothing, but the generating flag is still recomputed from the
        // remaining active turns.
        isAiGenerating = activeTurns.isNotEmpty()
        updateSendButton()
    }

    /** 返回该 id 的消息；不存在时追加一条空内容的待生成消息。 */
    private fun ensurePending(event: JSONObject, mid: Long): ChatMessage {
        // An existing message is returned unchanged, so repeated events for one id never append
        // duplicates.
        val index = adapter.indexOfId(mid)
        if (index >= 0) {
            return adapter.messages[index]
        }
        val message = ChatMessage(
            mid,
            event.optString("speaker"),
            event.optString("speaker"),
            isAi = true,
            content = "",
            createdAt = ChatMessage.isoNow(),
            turnId = event.optString("turn_id"),
            generatedBy = event.optString("generated_by"),
            pending = true,
        )
        adapter.append(message)
        autoScroll()
        return message
    }

    /** 合并短时间内的多次更新，延迟 80ms 刷新对应消息。 */
    private fun flushPending(mid: Long) {
        // Only one refresh is queued per id, so a burst of updates produces a single redraw 80 ms
        // after the first of them. The runnable drops its entry first, so later updates queue a
        // fresh refresh.
        if (flushMap.containsKey(mid)) return
        val runnable = Runnable {
            flushMap.remove(mid)
            val index = adapter.indexOfId(mid)
            if (index >= 0) {
                adapter.updateAt(index)
                autoScroll()
            }
        }
        flushMap[mid] = runnable
        typingHandler.postDelayed(runnable, 80L)
    }

    private fun showTyping(speaker: String) {
        if (speaker.isBlank()) return
        // Keying by speaker means a repeated signal only refreshes the timestamp.
        typingUsers[speaker] = System.currentTimeMillis()
        updateTypingIndicator()
    }

    private fun hideTyping(speaker: String) {
        typingUsers.remove(speaker)
        updateTypingIndicator()
    }

    private fun updateTypingIndicator() {
        if (typingUsers.isEmpty()) {
            MotionSystem.transitionVisibility(b.typingIndicator, false)
        } else {
            // Example: two speakers A and B give "A、B 正在输入…".
            b.typingIndicator.text = typingUsers.keys.joinToString("、") + " 正在输入…"
            MotionSystem.transitionVisibility(b.typingIndicator, true)
        }
    }

    private var sendEnabled = false

    private fun updateSendButton() {
        val hasText = b.messageInput.text.toString().trim().isNotEmpty() && !state.sending
        val out = hasText && !isAgentRoom() && Session.totalPoints() <= 0
        val enabled = hasText && !isAiGenerating && !out && !Session.isBanned()
        b.sendButton.isEnabled = enabled
        // The fade runs only when the enabled state flips, not on every keystroke.
        if (enabled != sendEnabled) {
            sendEnabled = enabled
            MotionSystem.fadeThrough(b.sendButton)
        }
    }

    private fun sendMessage() {
        val content = b.messageInput.text.toString().trim()
        // These checks repeat the send button rules because the button state may lag behind.
        if (content.isEmpty() || isAiGenerating || Session.isBanned() ||
            (!isAgentRoom() && Session.totalPoints() <= 0)
        ) {
            return
        }
        // The untrimmed text is kept as the draft, while the trimmed text is what gets sent.
        state.draft = b.messageInput.text.toString()
        if (state.send("room", roomName, content)) {
            MotionSystem.success(b.sendButton)
            updateSendButton()
        }
    }

    private fun observeComposer() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                collectComposer(this)
            }
        }
    }

    /** 重建后恢复输入草稿和选区。 */
    private fun restoreComposer() {
        val currentText = b.messageInput.text.toString()
        // Text is reset only when it differs, so an unchanged draft keeps the current cursor.
        if (currentText != state.draft) {
            b.messageInput.setText(state.draft)
            // Offsets are clamped to the draft length because setSelection throws on out-of-range
            // positions.
            b.messageInput.setSelection(
                state.selectionStart.coerceIn(0, state.draft.length),
                state.selectionEnd.coerceIn(0, state.draft.length),
            )
        }
    }

    private fun captureViewport(userInitiated: Boolean = false) {
        MessageViewport.capture(
            b.messagesList,
            adapter.messages.map { it.id },
            state,
            userInitiated,
        )
    }

    private fun restoreViewport() {
        MessageViewport.restore(
            b.messagesList,
            adapter.messages.map { it.id },
            state,
        )
        b.jumpLatest.visibility =
            if (followBottom) View.GONE else View.VISIBLE
        SkinLayouts.refreshRoom(b, state, adapter.messages)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        state.draft = b.messageInput.text.toString()
        state.selectionStart = b.messageInput.selectionStart
        state.selectionEnd = b.messageInput.selectionEnd
        captureViewport()
        super.onSaveInstanceState(outState)
    }

    private fun observeAttachmentJobs() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                collectAttachmentJobs(this)
            }
        }
    }

}
