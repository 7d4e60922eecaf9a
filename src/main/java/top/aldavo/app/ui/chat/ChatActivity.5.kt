package top.aldavo.app.ui.chat

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import top.aldavo.app.core.Api
import top.aldavo.app.core.Dialogs
import top.aldavo.app.core.HistoryBridgeCursor
import top.aldavo.app.core.LocalMessageCache
import top.aldavo.app.core.Session
import top.aldavo.app.core.SkinActivity
import top.aldavo.app.core.Ui
import top.aldavo.app.databinding.DialogPersonaBinding
import top.aldavo.app.ui.expand.AiExpandActivity

// This file shows part 5 of the ChatActivity class. This part covers reconciling and loading
// chat history, the persona dialogs, and refreshing the online-user list. Members declared in
// other parts that this part uses:
// private val roomConfig: JSONObject?
// private var nextBeforeId: Long?
// private var hasMoreHistory: Boolean
// private fun updateOnlineList(users: List<Pair<String, String>>)
// private fun captureViewport(...)   (its one Boolean parameter has a default)
// private fun restoreViewport()
// private class HistoryWindow
class ChatActivity : SkinActivity(), MessageAdapter.Callbacks {
    companion object {
        fun start(ctx: Context, roomKey: String) {
            ctx.startActivity(Intent(ctx, ChatActivity::class.java).putExtra("room_key", roomKey))
        }
    }

    lateinit var roomName: String
    var encRoom = ""
    lateinit var adapter: MessageAdapter

    private var historyLoading = false

    private fun reconcileHistoryWindow(history: HistoryWindow): List<JSONObject> {
        val activeIds = adapter.messages.map { it.id }.toHashSet()
        // Ids known before the fetch but no longer shown were removed locally meanwhile. They are
        // dropped from the response and the cache so they don't come back.
        val preFetchIds = history.knownIds.filterNotTo(mutableSetOf()) { it in activeIds }
        val responseIds = history.messages.map { it.optLong("id") }.toHashSet()
        val staleIds = HistoryBridgeCursor.staleIds(
            history.knownNonPendingIds,
            responseIds,
            responseIds.filter { it > 0L }.minOrNull(),
            !history.oldest.optBoolean("has_more"),
        )
        adapter.removeIds(staleIds)
        LocalMessageCache.remove("room", roomName, staleIds + preFetchIds)
        return history.messages.filterNot { it.optLong("id") in preFetchIds }
    }

    private fun updateCursor(data: JSONObject, awaitedBeforeId: Long?) {
        val next = if (data.has("next_before_id") && !data.isNull("next_before_id"))
            data.optLong("next_before_id") else null
        // If the server echoes the requested cursor, for example before_id=120 answered with
        // next_before_id=120, paging stops so the same page isn't fetched forever.
        val repeatedCursor = awaitedBeforeId != null && next == awaitedBeforeId
        nextBeforeId = next
        hasMoreHistory = data.optBoolean("has_more") && next != null && !repeatedCursor
    }
    private fun loadOlderHistory() {
        // The flag stops a second page request while one is in flight, and paging stops once the
        // server reports no more history.
        if (historyLoading || !hasMoreHistory || nextBeforeId == null) return
        historyLoading = true
        // The cursor is captured before launching so the request and the repeat check use the same
        // value even if nextBeforeId changes meanwhile.
        val awaitedBeforeId = nextBeforeId!!
        lifecycleScope.launch {
            try {
                val data = Api.asObj(Api.get("/api/rooms/$encRoom/messages?limit=50&before_id=$awaitedBeforeId"))
                val raw = data.optJSONArray("messages")?.let { Api.objects(it) }.orEmpty()
                LocalMessageCache.save("room", roomName, raw)
                val older = raw.map { ChatMessage.fromJson(it) }
                    .sortedBy { it.eventTime }
                // Capture the viewport before prepending and restore it only when rows were
                // actually inserted, so the visible message stays in place.
                captureViewport()
                if (adapter.prepend(older) > 0) restoreViewport()
                // The cursor advances only after a successful prepend. On failure it is left
                // unchanged, so the same page can be requested again.
                updateCursor(data, awaitedBeforeId)
            } catch (e: Exception) {
                Ui.toast(this@ChatActivity, e.message ?: "加载更早消息失败")
            } finally {
                historyLoading = false
            }
        }
    }

    private suspend fun checkPersona() {
        try {
            val d = Api.asObj(Api.get("/api/rooms/$encRoom/persona"))
            if (!d.optBoolean("has_persona")) {
                val pb = DialogPersonaBinding.inflate(LayoutInflater.from(this))
                pb.personaCompleteButton.setOnClickListener { completePersona(pb) }
                Dialogs.custom(this, "设置你的人设", pb.root, "保存", "跳过") { if (it) {
                    // A blank persona is silently not saved. Skipping saves nothing either.
                    val txt = pb.personaEdit.text.toString().trim(); if (txt.isNotEmpty()) lifecycleScope.launch {
                        runCatching {
                            Api.asObj(Api.let { a -> a.post("/api/rooms/$encRoom/persona", a.form("persona" to txt)) })
                            Ui.toast(this@ChatActivity, "人设已保存")
                        }.onFailure { e -> Ui.toast(this@ChatActivity, "保存失败: ${e.message ?: "人设保存出错"}") }
                    } } }
            }
        } catch (e: Exception) { }
    }

    // 编辑我在本房间的人设：拉取后预填弹窗（保存 / 取消 / 扩写）
    private fun editMyPersona() {
        lifecycleScope.launch {
            try {
                val d = Api.asObj(Api.get("/api/rooms/$encRoom/persona"))
                val pb = DialogPersonaBinding.inflate(LayoutInflater.from(this@ChatActivity))
                pb.personaEdit.setText(d.optString("persona")); pb.personaEdit.setSelection(pb.personaEdit.text.length)
                pb.personaCompleteButton.setOnClickListener { completePersona(pb) }
                Dialogs.custom(this@ChatActivity, "修改我的房间人设", pb.root, "保存", "取消") { if (it) {
                    val txt = pb.personaEdit.text.toString().trim()
                    if (txt.isEmpty()) { Ui.toast(this@ChatActivity, "人设不能为空"); return@custom }
                    lifecycleScope.launch { Api.post("/api/rooms/$encRoom/persona", Api.form("persona" to txt)); Ui.toast(this@ChatActivity, "人设已保存") }
                } }
            } catch (e: Exception) { Ui.toast(this@ChatActivity, e.message ?: "保存失败") }
        }
    }

    // 玩家人设扩写：打开 AiExpandActivity，结果回填到输入框
    private fun completePersona(pb: DialogPersonaBinding) {
        AiExpandActivity.launch(
            this, "user_persona", Session.displayName,
            roomConfig?.optString("background").orEmpty(),
            pb.personaEdit.text.toString().trim(), "扩写玩家人设",
        ) { text ->
            pb.personaEdit.setText(text)
        }
    }

    suspend fun loadOnlineUsers() {
        try {
            val d = Api.asObj(Api.get("/api/rooms/$encRoom/online"))
            val users = d.optJSONArray("users")?.let { Api.objects(it) }.orEmpty().map { it.optString("username") to
                it.optString("display_name").ifBlank { it.optString("username") } }
            updateOnlineList(users)
        } catch (e: Exception) { }
    }
}
