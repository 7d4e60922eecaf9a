/*
 * Shows a private-message conversation with one peer, fed by a local message cache for a fast
 * first screen, paged REST requests and live server-sent events. The message list, draft,
 * selection, pending attachments, scroll anchor, follow-bottom flag and unread count all live in a
 * ConversationState view model, so they outlast recreation, while the activity keeps only peer
 * metadata and the conversation lock state. loadMessages merges whole pages by id, and
 * upsertMessage merges single messages from events and upload jobs; both finish by restoring the
 * viewport through MessageViewport. The lock state, from the server or from a local send, gates
 * the composer through updateBanner and updateSendEnabled. onCreate must finish first, because
 * binding, state, peer and the adapter are lateinit and every other method reads them.
 */
package top.aldavo.app.ui.social

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.URLEncoder
import top.aldavo.app.R
import top.aldavo.app.core.Api
import top.aldavo.app.core.ApiException
import top.aldavo.app.core.AttachmentJobSnapshot
import top.aldavo.app.core.AttachmentPickerController
import top.aldavo.app.core.AttachmentUploadQueue
import top.aldavo.app.core.AttachmentViews
import top.aldavo.app.core.Badges
import top.aldavo.app.core.ComposerViewport
import top.aldavo.app.core.ConversationState
import top.aldavo.app.core.Dialogs
import top.aldavo.app.core.GlobalSse
import top.aldavo.app.core.LocalMessageCache
import top.aldavo.app.core.MessageViewport
import top.aldavo.app.core.MotionSystem
import top.aldavo.app.core.PendingAttachment
import top.aldavo.app.core.Session
import top.aldavo.app.core.SkinActivity
import top.aldavo.app.core.SkinLayouts
import top.aldavo.app.core.SkinManager
import top.aldavo.app.core.Ui
import top.aldavo.app.core.skinColor
import top.aldavo.app.databinding.ActivityDmChatBinding
import top.aldavo.app.databinding.ItemMsgOtherBinding
import top.aldavo.app.databinding.ItemMsgUserBinding

// ===== 私信聊天 =====
class DmChatActivity : SkinActivity() {
    companion object {
        const val EXTRA_PEER = "peer"
        @Volatile var activePeer: String? = null

        fun start(ctx: Context, peer: String) {
            ctx.startActivity(Intent(ctx, DmChatActivity::class.java).putExtra(EXTRA_PEER, peer))
        }
    }

    internal lateinit var binding: ActivityDmChatBinding
    /**
     * A view onto the view model's list, so changes made here survive recreation; the adapter
     * reads this same list, so every change must be followed by a matching notify call.
     */
    private val messages: MutableList<JSONObject> get() = state.dmMessages
    private val pendingAttachments: List<PendingAttachment> get() = state.pendingAttachments
    internal lateinit var state: ConversationState

    internal lateinit var peer: String
    /**
     * URLEncoder does form encoding and turns spaces into "+", so these are rewritten to %20 to
     * keep the path segment exact: "a b" becomes "a+b", then "a%20b".
     */
    private var encPeer: String = ""
    /**
     * Guards loadMessages against overlapping runs; a call made while another run is active
     * returns at once and is dropped, not queued.
     */
    private var loadingMore = false

    private var isFriend = false
    private var peerOnline = false
    /**
     * Overwritten by the server's "state" field whenever that field is not blank; only "locked"
     * disables the composer.
     */
    private var convState = "first" // first / locked / unlocked / friend 等
    private var peerProfile = JSONObject()

    internal lateinit var dmAdapter: DmAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is fetched before anything else because the attachment picker and every
        // later step read it.
        state = ViewModelProvider(this)[ConversationState::class.java]
        binding = ActivityDmChatBinding.inflate(layoutInflater)
        setContentView(binding.root)
        attachmentPicker = AttachmentPickerController(this, state)
        state.resumePreparation(applicationContext)

        // With no peer the screen finishes and returns before the adapter is created, so no later
        // code runs.
        peer = intent.getStringExtra(EXTRA_PEER) ?: run { finish(); return }
        encPeer = URLEncoder.encode(peer, "UTF-8").replace("+", "%20")
        state.reconcilePendingSend("dm", peer)
        // Checked after reconcilePendingSend but before the adapter and listeners exist, so
        // leaving here registers nothing.
        if (peer == Session.username) {
            Ui.toast(this, "不能和自己私信"); finish(); return
        }
        dmAdapter = DmAdapter()

        // stackFromEnd mirrors followBottom so the list stays pinned to the newest message while
        // following; the scroll listener re-anchors it whenever the two stop matching.
        val lm = LinearLayoutManager(this).apply { stackFromEnd = state.followBottom }
        binding.messagesList.layoutManager = lm
        binding.messagesList.adapter = dmAdapter
        // Platform state saving is off for the list and the input because draft, selection and
        // scroll position come back from the view model, and a later platform restore would
        // overwrite them.
        binding.messagesList.isSaveEnabled = false
        binding.messageInput.isSaveEnabled = false
        binding.messageInput.setText(state.draft)
        // The saved selection is clamped to the draft length: a saved end of 12 with a 5-character
        // draft becomes 5.
        binding.messageInput.setSelection(
            state.selectionStart.coerceIn(0, state.draft.length),
            state.selectionEnd.coerceIn(0, state.draft.length)
        )
        restoreViewport()
        SkinLayouts.installDm(this, binding, state) { messages }
        binding.backButton.setOnClickListener { finish() }

        binding.jumpLatest.setOnClickListener {
            // followBottom is set before scrollToBottom so that method takes its restore-to-bottom
            // branch.
            state.followBottom = true; state.unread = 0; scrollToBottom()
            lifecycleScope.launch { markRead() }
        }
        binding.addFriendButton.setOnClickListener { sendFriendRequest() }
        binding.blockButton.setOnClickListener { confirmBlock() }

        binding.messageInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The draft is copied on every keystroke so the view model always holds the
                // current text, even without onSaveInstanceState.
                state.draft = s?.toString().orEmpty(); updateSendEnabled()
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        binding.sendButton.setOnClickListener { sendMessage() }
        binding.attachmentButton.setOnClickListener { attachmentPicker.show() }
        binding.attachmentSummary.setOnClickListener { clearPendingAttachments(); renderPendingAttachments(); updateSendEnabled() }
        // Message ids are read through a lambda so ComposerViewport always sees the current list;
        // the second lambda repeats the summary tap's clear-and-redraw sequence.
        ComposerViewport.installDm(this, binding, state, { messages.map { it.optLong("id") } }) {
            clearPendingAttachments(); renderPendingAttachments(); updateSendEnabled()
        }

        binding.messagesList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // Follow mode changes only during a finger drag: scrolling up (dy < 0) stops
                // following, and reaching the end (no further downward scroll) resumes following
                // and clears unread. When stackFromEnd then no longer matches, the position is
                // captured and restored under the new anchoring.
                if (rv.scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (dy < 0) state.followBottom = false
                    if (!rv.canScrollVertically(1)) { state.followBottom = true; state.unread = 0 }
                    if (lm.stackFromEnd != state.followBottom) { captureViewport(true); restoreViewport() }
                    updateJumpLatest()
                }
                // userScrollGesture stays true through the fling after a drag until IDLE, so
                // positions are captured during that fling as well.
                if (userScrollGesture && !state.followBottom) captureViewport(true)
                // Fires on every scroll frame while the first row is visible; loadOlder's checks
                // and the loadingMore guard stop this from piling up requests.
                if (lm.findFirstVisibleItemPosition() == 0) loadOlder()
            }
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) userScrollGesture = true
                // The final capture is posted so it runs after the list has settled; the gesture
                // flag is then reset.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) { if (userScrollGesture && !state.followBottom) rv.post { captureViewport(true) }; userScrollGesture = false }
            }
        })
        // Registered here and removed in onDestroy, so events reach this screen for its whole
        // life.
        GlobalSse.addListener(sseListener)
        if (Session.isLoggedIn()) GlobalSse.start()
        observeComposer()
        observeAttachmentJobs()
        observeDownloadJobs()

        lifecycleScope.launch {
            // Read receipts are sent after the first load only while following the bottom, since
            // only then is the newest message on screen.
            loadMessages(null)
            if (state.followBottom) markRead()
        }
    }

    private var userScrollGesture = false

    private fun updateHeader() {
        binding.peerName.text = peerProfile.optString("display_name").ifBlank { peer }
        binding.peerStatus.text = if (peerOnline) "在线" else "离线"
        binding.peerStatus.setTextColor(skinColor(if (peerOnline) R.color.green else R.color.text_muted))
        binding.addFriendButton.visibility = if (isFriend) View.GONE else View.VISIBLE
        // Add-friend and block are shown only when the peer is not yet a friend.
        binding.blockButton.visibility = if (isFriend) View.GONE else View.VISIBLE
    }

    /**
     * Rebuilds the banner and composer from convState and isFriend; call it again after any change
     * to either one.
     */
    private fun updateBanner() {
        // Leaving "locked" gives the input back, with the layout's hint.
        if (convState != "locked") { binding.messageInput.isEnabled = true; binding.messageInput.hint = "发送私信" }
        when (convState) {
            "first" -> {
                binding.dmBanner.text = "你们还不是好友，对方回复前你只能发送 1 条消息"
                MotionSystem.transitionVisibility(binding.dmBanner, true)
                binding.messageInput.isEnabled = true
            }
            "locked" -> {
                binding.dmBanner.text = "已发送第一条消息，等对方回复后即可继续聊天"
                MotionSystem.transitionVisibility(binding.dmBanner, true)
                binding.messageInput.isEnabled = false
                binding.messageInput.hint = "等对方回复后即可继续发送"
                // The send button is disabled here directly; updateSendEnabled keeps it off too
                // while convState is "locked".
                binding.sendButton.isEnabled = false
            }
            "unlocked" -> {
                if (!isFriend) {
                    binding.dmBanner.text = "对话已解锁 · 添加好友后可在好友列表中找到 TA"
                    MotionSystem.transitionVisibility(binding.dmBanner, true)
                    binding.messageInput.isEnabled = true
                } else {
                    // An unlocked conversation with a friend needs no banner; the input was
                    // already enabled above.
                    MotionSystem.transitionVisibility(binding.dmBanner, false)
                }
            }
            else -> {
                MotionSystem.transitionVisibility(binding.dmBanner, false)
                binding.messageInput.isEnabled = true
            }
        }
    }

    /**
     * Three modes: beforeId set fetches an older page; null with an empty list shows cached
     * messages first and then asks the server; null with messages present fetches only what is
     * newer than the highest id held.
     */
    internal suspend fun loadMessages(beforeId: Long?) {
        if (loadingMore) return
        loadingMore = true
        try {
            // 首屏：先用本地缓存秒开，再请求网络补差量。
            if (beforeId == null && messages.isEmpty()) {
                // Up to 1000 cached messages around the saved anchor id are shown and positioned
                // before any network call.
                val cached = LocalMessageCache.loadAround("dm", peer, state.anchorId, 1000)
                if (cached.isNotEmpty()) { messages.addAll(cached); dmAdapter.notifyDataSetChanged(); restoreViewport() }
            }
            // For incremental loads the cursor is the highest id held: ids 10, 11 and 15 give
            // after_id=15. An empty list gives 0, which omits after_id and asks for the latest
            // page.
            val afterId = if (beforeId == null) messages.maxOfOrNull { it.optLong("id") } ?: 0L else 0L
            var path = "/api/dms/$encPeer/messages?limit=50"
            if (beforeId != null) path += "&before_id=$beforeId"
            else if (afterId > 0) path += "&after_id=$afterId"
            val data = Api.asObj(Api.get(path))
            isFriend = data.optBoolean("is_friend")
            // A blank server state keeps the current convState, so a field missing from the
            // response does not reset the lock.
            convState = data.optString("state").ifBlank { convState }
            peerOnline = data.optBoolean("peer_online")
            data.optJSONObject("peer_profile")?.let { peerProfile = it }
            updateHeader(); updateBanner()

            val page = (data.optJSONArray("messages")?.let { Api.objects(it) } ?: emptyList()).toMutableList()

            // 增量加载：按 next_after_id 循环补齐新消息，最多 200 轮。
            var nextAfter = afterId
            // The catch-up loop runs only for incremental loads. It stops on an empty page, on a
            // cursor that fails to advance (so a repeated cursor cannot loop forever), on has_more
            // false, or after 200 extra requests: rounds 0 to 199 pass, at up to 50 messages each.
            if (beforeId == null && afterId > 0) {
                nextAfter = data.optLong("next_after_id", afterId)
                var hasMore = data.optBoolean("has_more")
                var rounds = 0
                while (hasMore && rounds++ < 200) {
                    val moreData = Api.asObj(Api.get("/api/dms/$encPeer/messages?limit=50&after_id=$nextAfter"))
                    val morePage = moreData.optJSONArray("messages")?.let { Api.objects(it) } ?: emptyList()
                    if (morePage.isEmpty()) break
                    page.addAll(morePage)
                    val newAfter = moreData.optLong("next_after_id", nextAfter)
                    if (newAfter <= nextAfter) break
                    hasMore = moreData.optBoolean("has_more")
                    nextAfter = newAfter
                }
            }
            // 落盘，退出重进可秒开。
            LocalMessageCache.save("dm", peer, page)

            if (beforeId != null) {
                // 历史分页：只插入不重复的消息。
                val existingIds = messages.map { it.optLong("id") }.toHashSet()
                val fresh = page.filter { existingIds.add(it.optLong("id")) }.sortedBy { it.optLong("id") }
                // The position is captured before prepending so restoreViewport can keep the same
                // message on screen instead of jumping by the inserted count.
                captureViewport(false)
                messages.addAll(0, fresh); dmAdapter.notifyItemRangeInserted(0, fresh.size)
                // Paging stops on a page that adds nothing, even if the server still reports
                // has_more, so a page of duplicates cannot keep paging forever.
                state.hasMore = data.optBoolean("has_more", fresh.isNotEmpty()) && fresh.isNotEmpty()
                state.nextBeforeId = messages.firstOrNull { it.optLong("id") > 0 }?.optLong("id")
                restoreViewport(); return
            }

            // 首屏 / 增量：按 id 去重合并。
            if (state.initialized && !state.followBottom) captureViewport(false)
            // Keyed by id in insertion order. A server message that has a client_message_id first
            // removes any entry with the same client id under another id: a local entry with id 0
            // and client id "c1" is dropped when id 42 arrives with "c1".
            val byId = linkedMapOf<Long, JSONObject>()
            messages.forEach { byId[it.optLong("id")] = it }
            page.forEach { message ->
                val clientId = message.optString("client_message_id")
                if (clientId.isNotBlank()) byId.entries.removeAll { it.value.optString("client_message_id") == clientId }
                byId[message.optLong("id")] = message
            }
            messages.clear()
            // The whole list is rebuilt, so only notifyDataSetChanged fits here.
            messages.addAll(byId.values.sortedWith(PendingLastComparator()))
            dmAdapter.notifyDataSetChanged()
            // Only on the first full load, more history is assumed while the oldest id is above 1;
            // loadOlder also treats id 1 as the start.
            if (!state.initialized) state.hasMore = messages.firstOrNull()?.optLong("id").let { it != null && it > 1 }
            state.initialized = true
            state.nextBeforeId = messages.firstOrNull { it.optLong("id") > 0 }?.optLong("id")
            restoreViewport()
        } catch (e: Exception) {
            // Any failure shows a toast; a 404 closes the screen. The finally block clears
            // loadingMore in every case.
            Ui.toast(this, e.message ?: "加载失败")
            if (e is ApiException && e.status == 404) finish()
        } finally { loadingMore = false }
    }

    // loadMessages' first order; loadMessages sorts with PendingLastComparator (pending rows last).
    private fun addAllById(byId: Map<Long, JSONObject>) {
        messages.addAll(byId.values.sortedBy { it.optLong("id") })
    }

    /**
     * Before the first load finishes, paging is tried whatever hasMore says. The cursor falls back
     * to the first positive id in the list; with none, or with id 1 or lower, nothing is fetched.
     */
    private fun loadOlder() {
        if (state.initialized && !state.hasMore) return
        val beforeId = state.nextBeforeId ?: messages.firstOrNull { it.optLong("id") > 0 }?.optLong("id") ?: return
        if (beforeId <= 1L) return
        lifecycleScope.launch { loadMessages(beforeId) }
    }

    internal suspend fun markRead() {
        // Errors are swallowed; if the read post fails, the badge refresh is skipped.
        try { Api.post("/api/dms/$encPeer/read", JSONObject()) } catch (_: Exception) { return }
        try { Badges.refresh() } catch (_: Exception) {}
    }

    private fun sendMessage() {
        val finalText = binding.messageInput.text.toString().trim()
        // Returns while locked; the send button is already off then, so this only covers other
        // ways of reaching this call.
        if (convState == "locked") return
        // The raw text is kept as the draft while send receives the trimmed text.
        state.draft = binding.messageInput.text.toString()
        if (state.send("dm", peer, finalText)) {
            // A successful first message locks the conversation locally at once, without waiting
            // for the server's state.
            if (convState == "first") convState = "locked"
            state.followBottom = true
            state.unread = 0
            MotionSystem.success(binding.sendButton)
            updateBanner()
            updateSendEnabled()
        }
    }

    private fun observeComposer() {
        lifecycleScope.launch {
            // The collector runs only while STARTED and is restarted on each return to that state.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                state.composerChanges.collect(ComposerCollector(this@DmChatActivity))
            }
        }
    }

    // observeComposer's first collector; observeComposer uses ComposerCollector.
    private suspend fun collectComposer() {
        state.composerChanges.collect { renderPendingAttachments(); updateSendEnabled() }
    }

    private lateinit var attachmentPicker: AttachmentPickerController

    /**
     * Both capture and restore receive ids in display order so MessageViewport can match the saved
     * anchor to a row.
     */
    private fun captureViewport(userInitiated: Boolean) {
        MessageViewport.capture(binding.messagesList, messages.map { it.optLong("id") }, state, userInitiated)
    }
    private fun restoreViewport() {
        MessageViewport.restore(binding.messagesList, messages.map { it.optLong("id") }, state); updateJumpLatest()
        // Besides placing the list, restore also refreshes the jump button and the skin's layout,
        // so callers need no separate updates.
        SkinLayouts.refreshDm(binding, state, messages)
    }
    private fun updateJumpLatest() {
        binding.jumpLatest.visibility = if (state.followBottom) View.GONE else View.VISIBLE
        // With 3 unread the label reads "3 条新消息 · 回到最新".
        binding.jumpLatest.text = if (state.unread > 0) "${state.unread} 条新消息 · 回到最新" else "回到最新"
    }
    /**
     * Input text, selection and attachments are copied into the view model, and the position is
     * captured, before the bundle is written.
     */
    override fun onSaveInstanceState(out: Bundle) { state.draft = binding.messageInput.text.toString(); state.selectionStart = binding.messageInput.selectionStart; state.selectionEnd = binding.messageInput.selectionEnd; state.saveAttachments(); captureViewport(false); super.onSaveInstanceState(out) }
    internal fun updateSendEnabled() {
        // Sending needs text or an attachment, a conversation that is not locked, and no send or
        // preparation already in progress.
        binding.sendButton.isEnabled = (binding.messageInput.text.isNotBlank() || pendingAttachments.isNotEmpty()) &&
            convState != "locked" && !state.sending && !state.preparing
    }

    internal fun renderPendingAttachments() {
        if (pendingAttachments.isEmpty()) binding.attachmentSummary.visibility = View.GONE
        else {
            binding.attachmentSummary.visibility = View.VISIBLE
            binding.attachmentSummary.text = "已选择：${pendingAttachments.joinToString("、") { it.describe() }}（点此清空）"
        }
    }

    private fun clearPendingAttachments() = state.clearAttachments()

    private fun observeAttachmentJobs() {
        // Only upload jobs keyed by "dm" and this peer are collected, and only while STARTED.
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { AttachmentUploadQueue.jobsFor("dm", peer).collect { syncAttachmentJobs(it) } } }
    }
    /**
     * Any change to download jobs rebinds every row so attachment views show current progress.
     */
    private fun observeDownloadJobs() { lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { AttachmentViews.downloadJobs.collect { dmAdapter.notifyDataSetChanged() } } } }
    internal fun syncAttachmentJobs(jobs: List<AttachmentJobSnapshot>) {
        jobs.forEach { snapshot ->
            when (snapshot.state) {
                "sent" -> {
                    // A finished upload's real message is merged through upsertMessage and cached,
                    // then its job is acknowledged and the chat marked read.
                    snapshot.resultMessage?.let { upsertMessage(it); LocalMessageCache.save("dm", peer, listOf(it)) }
                    AttachmentUploadQueue.acknowledge(snapshot.jobId); lifecycleScope.launch { markRead() }
                }
                "cancelled" -> { removeJobMessage(snapshot.jobId); AttachmentUploadQueue.acknowledge(snapshot.jobId); lifecycleScope.launch { loadMessages(null) } }
                else -> upsertMessage(snapshot.placeholderJson())
            }
        }
    }

    /**
     * Dialogs.input returning null ends the flow with no request; an empty note is allowed and is
     * sent as written.
     */
    private fun sendFriendRequest() {
        lifecycleScope.launch {
            val peerName = peerProfile.optString("display_name").ifBlank { peer }
            val msg = Dialogs.input(
                this@DmChatActivity, "添加 $peerName 为好友",
                hint = "附言（可选）", allowEmpty = true, maxLength = 100, positive = "发送申请"
            ) ?: return@launch
            try {
                Api.post("/api/friends/requests", JSONObject().put("to", peer).put("message", msg))
                Ui.toast(this@DmChatActivity, "好友申请已发送")
            } catch (e: Exception) { Ui.toast(this@DmChatActivity, e.message ?: "发送失败") }
        }
    }

    private fun confirmBlock() {
        lifecycleScope.launch {
            val peerName = peerProfile.optString("display_name").ifBlank { peer }
            val confirmed = Dialogs.confirm(
                this@DmChatActivity, "拉黑用户", "拉黑「$peerName」后 TA 无法再给你发私信和好友申请。",
                "拉黑", "取消"
            )
            if (!confirmed) return@launch
            try {
                Api.post("/api/users/$encPeer/block", JSONObject())
                // The chat closes only after the block request succeeds; a failure shows a toast
                // and keeps the screen open.
                Ui.toast(this@DmChatActivity, "已拉黑"); finish()
            } catch (e: Exception) { Ui.toast(this@DmChatActivity, e.message ?: "操作失败") }
        }
    }

    private val sseListener = object : GlobalSse.Listener {
        // Returns true only for this peer's dm_message while the screen is at least STARTED; every
        // other path returns false.
        override fun onEvent(ev: JSONObject): Boolean {
            // A destroyed screen returns false without touching views.
            if (lifecycle.currentState == Lifecycle.State.DESTROYED) return false
            when (ev.optString("type")) {
                "dm_message" -> {
                    val convPeer = ev.optString("peer")
                    if (convPeer == peer) {
                        val msg = ev.optJSONObject("message")
                        if (msg != null) {
                            val messageId = msg.optLong("id"); val clientId = msg.optString("client_message_id")
                            // The duplicate check runs before the upsert so an echo of a message
                            // already shown does not raise the unread count.
                            val duplicate = messages.any { it.optLong("id") == messageId || (clientId.isNotBlank() && it.optString("client_message_id") == clientId) }
                            if (!state.followBottom) captureViewport(false)
                            upsertMessage(msg); LocalMessageCache.save("dm", peer, listOf(msg))
                            // New messages scroll into view and are marked read only when
                            // following and visible; otherwise unread grows for non-duplicates and
                            // the captured position is restored.
                            if (state.followBottom && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) { scrollToBottom(); lifecycleScope.launch { markRead() } }
                            else { if (!duplicate) state.unread++; restoreViewport() }
                        }
                        // 对方回复后解锁对话（我自己在别处发的消息回显不算）
                        if ((convState == "first" || convState == "locked") && msg?.optString("speaker") != Session.username) {
                            // The speaker check also passes when no message object came with the
                            // event, because a null speaker never equals the user name, so such an
                            // event still unlocks.
                            convState = "unlocked"; updateBanner()
                        }
                        return lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
                    }
                }
                "presence" -> {
                    if (ev.optString("username") == peer) {
                        peerOnline = ev.optBoolean("online")
                        updateHeader()
                    }
                }
                "friend_accepted" -> {
                    val from = ev.optString("username")
                    if (from == peer) {
                        // An accepted friendship sets convState to "friend", which hides the
                        // banner and the friend buttons.
                        isFriend = true; convState = "friend"
                        updateHeader(); updateBanner()
                    }
                }
                "friend_update" -> { lifecycleScope.launch { loadMessages(null) } }
                "profile_updated" -> {
                    val user = ev.optString("username")
                    if (user == peer) {
                        // peerProfile is changed in place and every row is rebound, because peer
                        // avatars are drawn from peerProfile rather than from each message.
                        peerProfile.put("display_name", ev.optString("display_name"))
                        peerProfile.put("avatar", ev.optString("avatar"))
                        updateHeader(); dmAdapter.notifyDataSetChanged()
                    }
                }
            }
            return false
        }
    }

    override fun onDestroy() { GlobalSse.removeListener(sseListener); super.onDestroy() }

    /**
     * An upload notification (CLEAR_TOP | SINGLE_TOP) for another peer lands here while this chat
     * is on top: that peer's chat opens as a new screen, with its own state.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val next = intent.getStringExtra(EXTRA_PEER) ?: return
        // An intent for the same peer changes nothing; a different peer starts a fresh screen and
        // this one closes.
        if (next != peer) { start(this, next); finish() }
    }

    // ===== 消息 Adapter =====
    // 消息时间行：有本地上传/发送状态时显示状态，否则显示时间。
    private fun messageTime(m: JSONObject): String = when (m.optString("upload_state")) {
        "preparing", "queued", "uploading" -> "正在上传 · ${m.optInt("upload_progress")}%"
        "waiting_network" -> "等待网络 · ${m.optInt("upload_progress")}%"
        "ready_to_send" -> "上传完成 · 等待发送"
        "sending" -> "正在发送…"
        "paused_auth" -> "登录后点附件重试"
        "failed" -> "上传失败 · 点附件重试"
        else -> Ui.formatTime(m.optString("timestamp"))
    }

    /**
     * Coming back into view while following counts as reading: unread is cleared, the list goes to
     * the bottom and a read receipt is sent.
     */
    override fun onStart() { super.onStart(); activePeer = peer; if (state.followBottom) { state.unread = 0; scrollToBottom(); lifecycleScope.launch { markRead() } } }
    override fun onStop() { if (activePeer == peer) activePeer = null; super.onStop() }

    /**
     * While following, MessageViewport places the bottom using the saved state; otherwise it jumps
     * to the last row.
     */
    private fun scrollToBottom() {
        if (state.followBottom) MessageViewport.restore(binding.messagesList, messages.map { it.optLong("id") }, state)
        else if (dmAdapter.itemCount > 0) binding.messagesList.scrollToPosition(dmAdapter.itemCount - 1)
        updateJumpLatest()
    }

    // 先按 client_message_id、再按 id 查找已有消息并替换，否则插入，避免与 SSE 重复
    private fun upsertMessage(message: JSONObject) {
        val id = message.optLong("id"); val clientId = message.optString("client_message_id")
        // A match on client_message_id wins over a match on id, so a pending row whose id differs
        // from the server's is still replaced.
        val existing = (if (clientId.isBlank()) -1 else messages.indexOfFirst { it.optString("client_message_id") == clientId })
            .takeIf { it >= 0 } ?: messages.indexOfFirst { it.optLong("id") == id }
        if (existing >= 0) { messages[existing] = message; dmAdapter.notifyItemChanged(existing) }
        else {
            val jobId = message.optString("local_job_id")
            // A real message (no local_job_id) goes before the first real message with a larger
            // id, else before the first job placeholder, else at the end; job placeholders always
            // go to the end. With ids [3, 7, job], id 5 goes to index 1 and id 9 to index 2.
            val insertAt = if (jobId.isBlank()) messages.indexOfFirst { it.optLong("id") > id && it.optString("local_job_id").isBlank() }.takeIf { it >= 0 } ?: messages.indexOfFirst { it.optString("local_job_id").isNotBlank() }.takeIf { it >= 0 } ?: messages.size else messages.size
            messages.add(insertAt, message); dmAdapter.notifyItemInserted(insertAt)
        }
    }

    private fun removeJobMessage(jobId: String) {
        // Only the first row carrying this job id is removed.
        val index = messages.indexOfFirst { it.optString("local_job_id") == jobId }
        if (index >= 0) { messages.removeAt(index); dmAdapter.notifyItemRemoved(index) }
    }

    internal inner class DmAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemViewType(position: Int): Int {
            // View type 0 marks the signed-in user's own messages and 1 marks the peer's, judged
            // by the speaker field.
            return if (messages[position].optString("speaker") == Session.username) 0 else 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val vh = if (viewType == 0) {
                val binding = ItemMsgUserBinding.inflate(inflater, parent, false)
                MineVH(binding)
            } else {
                val binding = ItemMsgOtherBinding.inflate(inflater, parent, false)
                PeerVH(binding)
            }
            // 按当前皮肤调整消息行布局。
            SkinLayouts.adaptMessageRow(vh.itemView)
            return vh
        }

        override fun getItemCount() = messages.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val m = messages[position]
            when (holder) {
                is MineVH -> {
                    // Own avatars come from the session, not the message, so changes to the user's
                    // profile show on every own row.
                    holder.b.avatar.bind(Session.displayName, Session.currentUser?.optString("avatar")?.takeIf { it.isNotBlank() })
                    holder.b.speakerName.text = m.optString("display_name").ifBlank { m.optString("speaker") }
                    // Speaker names appear only in the paper, editorial and console skins.
                    holder.b.speakerName.visibility = if (SkinManager.current().id in setOf("paper", "editorial", "console")) View.VISIBLE else View.GONE
                    holder.b.bubbleText.text = m.optString("content")
                    holder.b.bubbleText.visibility = if (m.optString("content").isBlank()) View.GONE else View.VISIBLE
                    AttachmentViews.bind(holder.b.attachmentsContainer, m.optJSONArray("attachments"))
                    holder.b.msgTime.text = messageTime(m)
                    // The action area is always hidden on own messages here.
                    holder.b.msgActions.visibility = View.GONE
                }
                is PeerVH -> {
                    holder.b.avatar.bind(peerProfile.optString("display_name").ifBlank { peer }, peerProfile.optString("avatar").takeIf { it.isNotBlank() })
                    holder.b.speakerName.text = m.optString("display_name").ifBlank { m.optString("speaker") }
                    holder.b.speakerName.visibility = if (SkinManager.current().id in setOf("paper", "editorial", "console")) View.VISIBLE else View.GONE
                    holder.b.bubbleText.text = m.optString("content")
                    holder.b.bubbleText.visibility = if (m.optString("content").isBlank()) View.GONE else View.VISIBLE
                    AttachmentViews.bind(holder.b.attachmentsContainer, m.optJSONArray("attachments"))
                    holder.b.msgTime.text = messageTime(m)
                }
            }
        }
    }

    /**
     * Holders keep their binding so onBindViewHolder can tell the two row layouts apart by type.
     */
    private class MineVH(val b: ItemMsgUserBinding) : RecyclerView.ViewHolder(b.root)
    private class PeerVH(val b: ItemMsgOtherBinding) : RecyclerView.ViewHolder(b.root)
}
