package top.aldavo.app.ui.chat

import android.media.MediaPlayer
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import top.aldavo.app.core.Api
import top.aldavo.app.core.Session
import top.aldavo.app.core.SkinActivity
import top.aldavo.app.core.Ui

class ChatActivity : SkinActivity(), MessageAdapter.Callbacks {

    private lateinit var adapter: MessageAdapter
    private var encRoom = ""

    private var isAiGenerating = false

    // 语音播报状态：同一时刻只保留一个播放器实例，避免多条气泡同时出声。
    private var activePlayer: MediaPlayer? = null
    private var activeSpeechMsgId: Long = -1L
    private var speechPlaying = false
    // 生成过的语音缓存（消息 id -> audio 路径），再次播放时不再请求生成。
    private val speechCache = mutableMapOf<Long, String>()

    override fun isAiGenerating(): Boolean = isAiGenerating

    // ================= 重新生成：删除本轮 AI 消息后由服务端重生 =================

    override fun onRegen() {
        if (isAiGenerating) { Ui.toast(this, "AI 正在生成中，请稍后"); return }
        lifecycleScope.launch {
            try {
                val res = Api.post("/api/rooms/$encRoom/refresh_ai", org.json.JSONObject())
                val arr = Api.asObj(res).optJSONArray("deleted")
                // With no "deleted" array, nothing is removed from the list.
                val ids = if (arr != null) {
                    (0 until arr.length()).map { arr.optLong(it) }.toSet()
                } else emptySet()
                // 立刻从列表移除这些消息，给“点击后对应记录消失”的即时反馈。
                adapter.removeIds(ids)
                Ui.toast(this@ChatActivity, "正在重新生成...")
            } catch (e: Exception) {
                Ui.toast(this@ChatActivity, e.message ?: "刷新失败")
            }
        }
    }

    // ================= 语音播报（用户点“播报”气泡触发）=================

    override fun onSpeech(msg: ChatMessage, anchor: View) {
        val tv = anchor as? TextView ?: return

        // 再次点击同一条气泡：切换播放/暂停，不重复请求语音。
        if (msg.id == activeSpeechMsgId && speechPlaying) {
            activePlayer?.pause(); speechPlaying = false
            adapter.setSpeechPlaying(false)
            tv.text = "🔊 播报"
            return
        }
        if (msg.id == activeSpeechMsgId && !speechPlaying && activePlayer != null) {
            activePlayer?.start(); speechPlaying = true
            adapter.setSpeechPlaying(true)
            tv.text = "⏸ 暂停"
            return
        }

        lifecycleScope.launch {
            try {
                val audioPath = speechCache[msg.id] ?: run {
                    tv.text = "⏳ 生成中…"
                    val r = Api.post("/api/rooms/$encRoom/messages/${msg.id}/speech", org.json.JSONObject())
                    val a = Api.asObj(r).optString("audio")
                    speechCache[msg.id] = a
                    // Points are refreshed only after a fresh generation; replaying a cached path
                    // makes no request.
                    Session.refreshPoints() // 刷新点数余额
                    a
                }
                val url = Api.absoluteUrl(audioPath) ?: return@launch

                // Only one player exists at a time; the previous one is released before its
                // replacement is created.
                activePlayer?.release(); activePlayer = null
                val mp = MediaPlayer()
                activePlayer = mp
                activeSpeechMsgId = msg.id
                speechPlaying = true
                adapter.setActiveSpeechMsgId(msg.id)
                adapter.setSpeechPlaying(true)
                tv.text = "⏸ 暂停"

                mp.setDataSource(url)
                mp.setOnCompletionListener { p ->
                    if (activeSpeechMsgId == msg.id) {
                        tv.text = "🔊 播报"; speechPlaying = false; activeSpeechMsgId = -1L
                        adapter.setActiveSpeechMsgId(-1L)
                        adapter.setSpeechPlaying(false)
                    }
                    // Clear activePlayer only if it is still this player, so a newer one started
                    // meanwhile is not dropped.
                    p.release(); if (activePlayer === p) activePlayer = null
                }
                mp.setOnErrorListener { p, _, _ ->
                    if (activeSpeechMsgId == msg.id) {
                        tv.text = "🔊 重试"; speechPlaying = false; activeSpeechMsgId = -1L
                        adapter.setActiveSpeechMsgId(-1L)
                        adapter.setSpeechPlaying(false)
                    }
                    p.release(); if (activePlayer === p) activePlayer = null
                    // Returning true marks the error as handled, so the completion listener does
                    // not also run for this player.
                    true
                }
                mp.prepareAsync()
                // Registered after prepareAsync on purpose: a newer tap may have replaced
                // activePlayer while this one was preparing, so only the current player starts and
                // a superseded or post-destroy one is released.
                mp.setOnPreparedListener { p ->
                    if (!isDestroyed && activePlayer === p) p.start() else p.release()
                }
            } catch (e: Exception) {
                tv.text = "🔊 重试"
                Ui.toast(this@ChatActivity, e.message ?: "语音播报失败")
            }
        }
    }

    // ================= 重新生成按钮可见性 =================

    /**
     * 判断是否展示“重新生成”：消息列表最后一条是已完成的 AI 消息，
     * 它所属回合的真人消息由当前登录用户发出，
     * 且列表末尾属于该回合的每一条 AI 消息的生成者都是当前用户。
     */
    private fun refreshRegenFlag() {
        val msgs = adapter.getMessages()
        var show = false
        if (msgs.isNotEmpty()) {
            val last = msgs.last()
            // 最新一条是 AI 且非占位。
            if (last.isAi && !last.pending) {
                // 取本轮由“自己”发出的那条真人消息（用于确认这段 AI 是被自己触发的），
                // 通过 turnId 关联。
                val selfHuman = msgs.firstOrNull {
                    // turnId is a string, so it is matched against the human message id as text.
                    !it.isAi && it.id.toString() == last.turnId && it.speaker == Session.username
                }
                if (selfHuman != null) {
                    // 本轮 AI = 列表末尾连续的、同一 turnId 的 AI 消息，要求全部由自己生成。
                    val lastHumanIdx = msgs.indexOfLast { m -> !(m.isAi && m.turnId == last.turnId) }
                    val roundAi = if (lastHumanIdx < 0) msgs.toList() else msgs.subList(lastHumanIdx + 1, msgs.size)
                    if (roundAi.isNotEmpty()) show = roundAi.all { it.generatedBy == Session.username }
                }
            }
        }
        adapter.setRegenAvailable(show)
        // regenAvailable 更新后完整刷新适配器，让所有气泡同步更新。
        adapter.notifyDataSetChanged()
    }

}
