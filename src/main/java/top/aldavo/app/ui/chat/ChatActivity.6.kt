package top.aldavo.app.ui.chat

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.core.view.GravityCompat
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import kotlinx.coroutines.launch
import top.aldavo.app.R
import top.aldavo.app.core.Api
import top.aldavo.app.core.ConversationState
import top.aldavo.app.core.LocalMessageCache
import top.aldavo.app.core.MotionSystem
import top.aldavo.app.core.Session
import top.aldavo.app.core.SkinActivity
import top.aldavo.app.core.SkinLayouts
import top.aldavo.app.core.skinColor
import top.aldavo.app.databinding.ActivityChatBinding

/**
 * Room chat screen.
 */
class ChatActivity : SkinActivity(), MessageAdapter.Callbacks {
    private lateinit var b: ActivityChatBinding
    private lateinit var adapter: MessageAdapter
    private lateinit var roomName: String
    private lateinit var state: ConversationState

    private var isAiGenerating = false

    /**
     * Pairs of (username, display name).
     */
    private var onlineNames: List<Pair<String, String>> = emptyList()

    companion object {
        fun start(ctx: Context, roomKey: String) {
            ctx.startActivity(Intent(ctx, ChatActivity::class.java).putExtra("room_key", roomKey))
        }
    }

    // ── Online list (right drawer) ─────────────────────────────────────────────

    private fun updateOnlineList(users: List<Pair<String, String>>) {
        onlineNames = users
        b.onlineCount.text = "${users.size} 人在线"
        b.onlineList.removeAllViews()
        users.forEach { (uname, display) ->
            val isMe = uname == Session.username
            val tv = makeDrawerText("● " + display + if (isMe) "（我）" else "")
            tv.setTextColor(skinColor(R.color.green))
            // The user's own entry gets no action menu.
            if (!isMe) tv.setOnClickListener {
                b.drawerLayout.closeDrawer(GravityCompat.END)
                showUserActions(uname, display)
            }
            b.onlineList.addView(tv)
        }
    }

    // ── Conversation state, summary, streams ───────────────────────────────────

    private suspend fun loadChatBg() {
        try {
            val me = Api.asObj(Api.get("/api/me/bg-image"))
            // A JSON null or the literal string "null" counts as no path.
            var path = if (me.isNull("path")) null
                       else me.optString("path").takeUnless { it.isBlank() || it == "null" }
            // Fall back to the room's wallpaper when the user has no own background.
            if (path.isNullOrBlank()) {
                path = getRoomConfig()?.optString("wallpaper").orEmpty()
            }
            // A blank path resolves to nothing, so the background stays hidden.
            Api.absoluteUrl(path.takeUnless { it.isBlank() })?.let {
                b.chatBg.visibility = View.VISIBLE
                Glide.with(this@ChatActivity).load(it).centerCrop().into(b.chatBg)
            }
        } catch (_: Exception) { }
    }

    private fun setSummary(text: String) {
        state.roomSummary = text
        SkinLayouts.refreshRoom(b, state, adapter.messages)
        MotionSystem.transitionVisibility(b.summaryBanner, true)
        b.summaryText.text = text
        val compact = text.replace("\\s+".toRegex(), " ").trim()
        // A 40-character summary shows as its first 30 characters plus "…".
        b.summaryPreview.text = if (compact.length > 30) compact.take(30) + "…" else compact
        b.summaryText.visibility = View.GONE
        b.summaryPreview.visibility = View.VISIBLE
        b.summaryChevron.text = "›"
        b.summaryChevron.rotation = 0f
    }

    private fun connectStream() {
        state.ensureStream(roomName)
    }

    // ── Messages ───────────────────────────────────────────────────────────────

    fun refreshAfterReconnect() {
        // Generation state is reset before the fetch, so a failed fetch leaves the send button
        // unlocked rather than stuck.
        activeTurns.clear()
        isAiGenerating = false
        updateSendButton()
        lifecycleScope.launch {
            val history = try {
                // Highest known server id; local pending messages may carry negative ids, so they
                // are clamped to 0, and an empty list also yields 0.
                val targetId = adapter.messages.maxOfOrNull { it.id.coerceAtLeast(0) } ?: 0L
                fetchHistoryThrough(targetId)
            } catch (_: Exception) { return@launch }
            try {
                val latest = history.latest
                val wasFollowing = followBottom
                // The viewport is only captured when the user has scrolled away from the bottom;
                // it is restored at the end.
                if (!wasFollowing) captureViewport()
                val loadedMessages = reconcileHistoryWindow(history)
                    .map { ChatMessage.fromJson(it) }
                val loadedIds = loadedMessages.map { it.id }.toSet()
                // Pending messages without a local job that the server no longer knows about.
                val staleUnsent = adapter.messages
                    .filter { it.pending && it.localJobId.isBlank() && it.id !in loadedIds }
                    .map { it.id }
                    .toSet()
                // Also dropped from the local cache so they do not reappear on the next load.
                if (staleUnsent.isNotEmpty()) {
                    adapter.removeIds(staleUnsent)
                    LocalMessageCache.remove("room", roomName, staleUnsent)
                }
                loadedMessages.forEach { m ->
                    val wasKnown = adapter.indexOfId(m.id) >= 0
                    // Known-ness is read before the upsert, so only ids new to the adapter trigger
                    // auto-scroll.
                    adapter.upsert(m)
                    if (!wasKnown) autoScroll(countAsNewMessage = true)
                }
                // Upserts can append out of order, so the list is re-sorted by id.
                adapter.setAll(adapter.messages.sortedBy { it.id })

                // A missing array means no message is still generating.
                val activeMsgIds = latest.optJSONArray("active_message_ids")?.let { a ->
                    (0 until a.length()).map { a.optLong(it) }.toSet()
                } ?: emptySet()
                // Rebuilt from scratch so only turns of pending messages the server reports active
                // remain.
                activeTurns.clear()
                adapter.messages.filter { it.pending && it.id in activeMsgIds }
                    .map { it.turnId }
                    .filter { it.isNotBlank() }
                    .forEach { activeTurns.add(it) }
                isAiGenerating = activeTurns.isNotEmpty()
                updateSendButton()
                restoreViewport()
            } catch (_: Exception) { }
        }
    }
}
