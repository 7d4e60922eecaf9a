package top.aldavo.app.ui.chat

import android.content.Context
import android.content.Intent
import org.json.JSONObject
import top.aldavo.app.core.Api
import top.aldavo.app.core.ConversationState
import top.aldavo.app.core.HistoryBridgeCursor
import top.aldavo.app.core.LocalMessageCache
import top.aldavo.app.core.SkinActivity

class ChatActivity : SkinActivity(), MessageAdapter.Callbacks {

    companion object {
        fun start(ctx: Context, roomKey: String) {
            ctx.startActivity(Intent(ctx, ChatActivity::class.java).putExtra("room_key", roomKey))
        }
    }

    private lateinit var adapter: MessageAdapter
    private lateinit var state: ConversationState
    private var encRoom = ""
    private lateinit var roomName: String
    private var historyLoading = false
    private var isAiGenerating = false

    private suspend fun loadHistory() {
        historyLoading = true
        try {
            val firstLoad = !state.initialized
            val empty = adapter.messages.isEmpty()
            val bootstrap =
                (if (empty) LocalMessageCache.loadAround("room", roomName, state.anchorId, 500) else emptyList())
                    .map { ChatMessage.fromJson(it) }
            if (bootstrap.isNotEmpty()) {
                adapter.setAll(bootstrap.sortedBy { it.id })
                restoreViewport()
            }
            // When nothing was shown, paging targets the first positive cached id, then the
            // previous anchor, then the anchor clamped to 0. Otherwise it targets the highest
            // shown id, with negative ids counted as 0.
            val targetId = if (empty) {
                adapter.messages.firstOrNull { it.id > 0L }?.id
                    ?: state.anchorPrevious.takeIf { it > 0L }
                    ?: state.anchorId.coerceAtLeast(0L)
            } else {
                adapter.messages.maxOfOrNull { it.id.coerceAtLeast(0L) } ?: 0L
            }
            val window = fetchHistoryThrough(targetId)
            val latest = window.latest
            val sm = latest.optString("summary")
            if (sm.isNotBlank()) setSummary(sm)
            // 在重建虚拟列表前捕获旧视口。
            if (state.initialized && !followBottom) captureViewport()
            val ordered = reconcileHistoryWindow(window)
            val historyIds = ordered.map { it.optLong("id") }.toSet()
            val merged = adapter.messages
                .filterNot { it.pending && it.id !in historyIds && it.localJobId.isBlank() }
                .associateBy { it.id }
                .toMutableMap()
            ordered.map { ChatMessage.fromJson(it) }.forEach { wire ->
                if (wire.clientMessageId.isNotBlank()) {
                    // A server copy with a client message id replaces the local copy from the same
                    // author before it is inserted under its server id, so one message never shows
                    // twice.
                    merged.entries.removeAll { (_, item) ->
                        item.authorUserId == wire.authorUserId &&
                            item.clientMessageId == wire.clientMessageId
                    }
                }
                merged[wire.id] = wire
            }
            adapter.setAll(merged.values.sortedBy { it.id })
            val activeIds = (latest.optJSONArray("active_message_ids")?.let { array ->
                (0 until array.length()).map { array.optLong(it) }.toSet()
            }).orEmpty()
            // Active turns are rebuilt on every load, so turns that have finished drop out.
            activeTurns.clear()
            activeTurns += adapter.messages
                .filter { it.pending && it.id in activeIds }
                .map { it.turnId }
                .filter { it.isNotBlank() }
            isAiGenerating = activeTurns.isNotEmpty()
            updateSendButton()

            if (firstLoad) {
                updateCursor(window.oldest, null)
                // nextBeforeId is only lowered, never raised. A null value places no bound.
                adapter.messages.firstOrNull()?.id
                    ?.takeIf { it > 0L }
                    ?.let { firstId -> if (firstId < (nextBeforeId ?: Long.MAX_VALUE)) nextBeforeId = firstId }
            }
            refreshRegenFlag()
            state.initialized = true
            restoreViewport()
        } finally {
            historyLoading = false
        }
    }

    private suspend fun fetchHistoryThrough(targetId: Long): HistoryWindow {
        // These sets are taken before any fetch, so they describe the list before the merge.
        val preExisting = adapter.messages.filter { it.id > 0L }.map { it.id }.toSet()
        val preExistingDurableIds = adapter.messages
            .filter { it.id > 0L && !it.pending && it.localJobId.isBlank() }
            .map { it.id }.toSet()
        val oldest = Api.asObj(Api.get("/api/rooms/$encRoom/messages?limit=50"))
        var latest = oldest
        var beforeId: Long? = null
        val byId = linkedMapOf<Long, JSONObject>()
        while (true) {
            val response = latest.optJSONArray("messages")?.let { Api.objects(it) }.orEmpty()
            LocalMessageCache.save("room", roomName, response)
            // Pages arrive newest first, so on a duplicate id the copy from the earlier, newer
            // page is kept.
            response.forEach { message -> byId.putIfAbsent(message.optLong("id"), message) }
            val responseNextBeforeId = if (latest.has("next_before_id") && !latest.isNull("next_before_id")) {
                latest.optLong("next_before_id")
            } else {
                null
            }
            // Paging stops when the cursor helper returns null. Each page is cached as it arrives.
            val nextCursor = HistoryBridgeCursor.next(
                targetId = targetId,
                responseIds = response.map { it.optLong("id") },
                hasMore = latest.optBoolean("has_more"),
                responseNextBeforeId = responseNextBeforeId,
                requestBeforeId = beforeId,
            ) ?: return HistoryWindow(
                oldest,
                latest,
                byId.values.sortedBy { it.optLong("id") },
                preExisting,
                preExistingDurableIds,
            )
            beforeId = nextCursor
            latest = Api.asObj(Api.get("/api/rooms/$encRoom/messages?limit=50&before_id=$nextCursor"))
        }
    }
}
