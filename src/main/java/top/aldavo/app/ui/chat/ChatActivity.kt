/*
 * Runs the chat screen for one room. onCreate reads the room key, restores the draft and viewport
 * from a ConversationState ViewModel, wires the list, input and stream listeners, and then calls
 * initChat. initChat joins the room and loads the config, font size, history, persona, online
 * users and background in that order. Realtime events arrive in handleEvent, which updates
 * messages, typing users and activeTurns; activeTurns drives isAiGenerating and therefore the send
 * button and every long-press action. Scrolling either follows the bottom or is detached, in which
 * case the viewport is captured before each list change and restored after it.
 */
package top.aldavo.app.ui.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListPopupWindow
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.GravityCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.noties.markwon.Markwon
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlin.Pair
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import top.aldavo.app.R
import top.aldavo.app.core.Api
import top.aldavo.app.core.ApiException
import top.aldavo.app.core.AttachmentDownloadQueue
import top.aldavo.app.core.AttachmentJobSnapshot
import top.aldavo.app.core.AttachmentUploadQueue
import top.aldavo.app.core.ComposerViewport
import top.aldavo.app.core.ConversationState
import top.aldavo.app.core.Dialogs
import top.aldavo.app.core.HistoryBridgeCursor
import top.aldavo.app.core.LocalMessageCache
import top.aldavo.app.core.MessageViewport
import top.aldavo.app.core.MotionSystem
import top.aldavo.app.core.RoomInvite
import top.aldavo.app.core.Session
import top.aldavo.app.core.SkinActivity
import top.aldavo.app.core.SkinLayouts
import top.aldavo.app.core.SkinManager
import top.aldavo.app.core.Ui
import top.aldavo.app.core.skinColor
import top.aldavo.app.databinding.ActivityChatBinding
import top.aldavo.app.databinding.DialogPersonaBinding
import top.aldavo.app.ui.expand.AiExpandActivity
import top.aldavo.app.ui.social.DmChatActivity

/**
 * Room chat screen.
 *
 * Chat screen for one room; it keeps an auto-follow-bottom mode that the user can leave by
 * scrolling and re-enter via the jump-to-latest button.
 *
 * 对话房间：消息列表、输入栏、AI “正在输入”指示与发送按钮状态。
 */
class ChatActivity : SkinActivity(), MessageAdapter.Callbacks {

    private lateinit var b: ActivityChatBinding
    /**
     * Obtained first in onCreate. The delegating properties below (roomConfig, activeTurns,
     * nextBeforeId, hasMoreHistory, followBottom, newMessagesWhileDetached) all read and write
     * through it, so their values survive recreation while this activity's own fields start fresh.
     */
    internal lateinit var state: ConversationState

    internal lateinit var adapter: MessageAdapter
    internal var encRoom = ""  // URL 编码的 room_key，用于 HTTP 路径
    /**
     * Raw key from the intent extra. It is used unencoded for LocalMessageCache, the stream and
     * the title, and stays the title until the config supplies a non-blank name.
     */
    internal lateinit var roomName: String
    /**
     * At most one player exists: onSpeech releases the previous one before creating the next.
     * Completion and error listeners set this back to null only if it still points at their own
     * player.
     */
    private var activePlayer: MediaPlayer? = null
    /**
     * Stops onEdit from opening a second edit dialog while an earlier one is still waiting for
     * input. The edit coroutine resets it in its finally block.
     */
    private var editingDialogOpen = false
    /**
     * Shared by loadHistory and loadOlderHistory, so scrolling near the top cannot start a page
     * fetch during the initial load or while another page is in flight.
     */
    private var historyLoading = false
    /**
     * Mirrors activeTurns.isNotEmpty() and is recomputed after every change to activeTurns. It
     * gates sending, edit, delete, recall and regenerate, and the adapter reads it through
     * isAiGenerating().
     */
    private var isAiGenerating = false
    /**
     * Wall-clock millis of the last typing POST. Starting at 0 lets the first keystroke send at
     * once.
     */
    private var lastTypingSent = 0L
    /**
     * The mention list currently on screen. Each text change dismisses it and may replace it.
     */
    private var mentionPopup: ListPopupWindow? = null
    /**
     * The last enabled state that was applied, so the fade animation runs only when the state
     * flips.
     */
    private var sendEnabled = false
    /**
     * True while activePlayer is playing activeSpeechMsgId. A tap on that same bubble then toggles
     * pause and resume instead of requesting audio again.
     */
    private var speechPlaying = false
    /**
     * Set by a touch down or the start of a drag. Scroll callbacks detach from or reattach to the
     * bottom only while it is true, so programmatic scrolls caused by new messages never change
     * follow mode.
     */
    private var userScrollGesture = false
    /**
     * Maps a username to the millis it was last seen typing. typingPrune drops entries older than
     * 3000 ms, and ai_done and ai_error remove the AI speaker's entry directly.
     */
    private val typingUsers = mutableMapOf<String, Long>()
    /**
     * Bound to the main looper so typing callbacks run on the UI thread; all of them are cleared
     * in onDestroy.
     * Uses the main looper, so queued refreshes run on the UI thread.
     */
    private val typingHandler = Handler(Looper.getMainLooper())
    // 语音播报状态：同一时刻只保留一个播放器实例，避免多条气泡同时出声。
    private var activeSpeechMsgId = -1L
    // 生成过的语音缓存（消息 id -> audio 路径），再次播放时不再请求生成。
    private val speechCache: MutableMap<Long, String> = mutableMapOf()
    private var onlineNames: List<Pair<String, String>> = emptyList()
    /**
     * NaN means no touch is in progress. ACTION_MOVE compares each y with the previous one, and a
     * finger moving down by more than 2px detaches follow mode.
     */
    private var lastMessageTouchY = Float.NaN
    companion object {
        const val EXTRA_ROOM = "room_key"
        /**
         * This is the only place that sets EXTRA_ROOM. onCreate finishes at once if the extra is
         * missing.
         */
        fun start(ctx: Context, roomKey: String) =
            ctx.startActivity(Intent(ctx, ChatActivity::class.java).putExtra(EXTRA_ROOM, roomKey))
    }


    /**
     * Maps a message id to its pending 80 ms redraw. While an id has an entry, further tokens only
     * change the message and do not post another redraw.
     */
    private val flushMap: MutableMap<Long, Runnable> = mutableMapOf()
    /** Last state seen per download job id. */
    private val downloadStates = mutableMapOf<String, String>()

    /**
     * Runs 3500 ms after the latest typing event, so the entry that scheduled it is 3500 ms old
     * and past the 3000 ms cutoff unless it was refreshed. Entries added by showTyping are dropped
     * too if a prune runs after they age.
     */
    private val typingPrune = Runnable {
        val now = System.currentTimeMillis()
        typingUsers.entries.removeAll { now - it.value > 3000L }
        updateTypingIndicator()
    }

    /**
     * Null until loadRoomConfig succeeds. Readers treat null as no roles, not an agent room and
     * not manageable, so mentions, invites and the agent banner stay off.
     */
    private var roomConfig: JSONObject?
        get() = state.roomConfig
        set(value) { state.roomConfig = value }

    /**
     * Turn ids with an AI reply in progress. markTurn adds to it; chain_complete, ai_error and
     * messages_removed remove from it; loadHistory and refreshAfterReconnect rebuild it from
     * active_message_ids.
     */
    private val activeTurns: MutableSet<String>
        get() = state.activeTurns

    /**
     * Cursor for the next older page. loadOlderHistory does nothing while it is null.
     */
    private var nextBeforeId: Long?
        get() = state.nextBeforeId
        set(value) { state.nextBeforeId = value }

    /**
     * Set only by updateCursor. It is false when the server reports no more pages, when there is
     * no cursor, or when the same cursor comes back twice.
     */
    private var hasMoreHistory: Boolean
        get() = state.hasMore
        set(value) { state.hasMore = value }

    /**
     * While true, new content scrolls to the last row. While false, list changes are bracketed by
     * captureViewport and restoreViewport, and jumpLatest is shown.
     */
    private var followBottom: Boolean
        get() = state.followBottom
        set(value) { state.followBottom = value }

    /**
     * Count shown in jumpLatest's content description. autoScroll increments it and
     * enableBottomFollow resets it to 0.
     */
    private var newMessagesWhileDetached: Int
        get() = state.unread
        set(value) { state.unread = value }


    /**
     * The ViewModel is fetched before anything else because the delegating properties,
     * restoreComposer and restoreViewport all read it. Listeners and observers are attached before
     * initChat starts any network work.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        state = ViewModelProvider(this).get(ConversationState::class.java)
        b = ActivityChatBinding.inflate(layoutInflater)
        setContentView(b.root)

        // A missing extra finishes the activity and returns before the adapter exists, so no other
        // setup runs.
        val key = intent.getStringExtra(EXTRA_ROOM) ?: run { finish(); return }
        roomName = key
        // Encoded as a path segment by enc(), so "a b" becomes "a%20b", not form encoding's "a+b".
        encRoom = enc(roomName)
        state.reconcilePendingSend("room", roomName)
        // Turns still active before a recreation keep sending disabled until the history reload
        // rebuilds activeTurns.
        isAiGenerating = state.activeTurns.isNotEmpty()
        b.roomName.text = roomName
        // Seeded from state.roomMessages, so rows held by the ViewModel can be shown before any
        // fetch.
        adapter = MessageAdapter(Markwon.create(this), this, state.roomMessages)
        val lm = LinearLayoutManager(this)
        // stackFromEnd follows the saved follow mode, so a room that was following lays out from
        // the bottom after recreation.
        lm.stackFromEnd = state.followBottom
        b.messagesList.layoutManager = lm
        b.messagesList.adapter = adapter
        // Framework view-state saving is turned off for the list and the input. restoreComposer
        // and restoreViewport restore both from state instead.
        b.messagesList.isSaveEnabled = false
        b.messageInput.isSaveEnabled = false
        restoreComposer()
        restoreViewport()
        SkinLayouts.installRoom(this, b, state, { adapter.messages }, ::showRoomMenu)
        ComposerViewport.installRoom(this, b, state) { adapter.messages.map { it.id } }

        b.backButton.setOnClickListener { finish() }
        b.membersButton.setOnClickListener { b.drawerLayout.openDrawer(GravityCompat.END) }
        b.personaButton.setOnClickListener { editMyPersona() }
        b.inviteButton.setOnClickListener { showRoomMenu() }
        b.jumpLatest.setOnClickListener { scrollToBottom(enableFollow = true) }
        // Toggles between the full summary and its 30-character preview. The chevron rotates to
        // 90° when expanded and back to 0° when collapsed, over 190 ms.
        b.summaryHeader.setOnClickListener {
            val expanded = b.summaryText.isVisible
            MotionSystem.transitionVisibility(b.summaryText, !expanded)
            MotionSystem.transitionVisibility(b.summaryPreview, expanded)
            b.summaryChevron.animate().rotation(if (expanded) 0f else 90f).setDuration(190L).start()
        }
        b.messagesList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                if (userScrollGesture && dy < 0) detachBottomFollow() // only an explicit finger scroll-up detaches
                // While detached, every user-driven scroll step records the viewport, so later
                // restores return to where the user is reading.
                if (userScrollGesture && !followBottom) captureViewport(userInitiated = true)
                // Load older messages near the top.
                if (lm.findFirstVisibleItemPosition() <= 1) loadOlderHistory()
            }
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                // The start of a drag marks the scroll as user-driven, so onScrolled may detach
                // follow mode and capture the viewport.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) userScrollGesture = true
                // When a user gesture comes to rest at the end of the list, re-attach to the bottom.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // canScrollVertically(1) being false means the list is at its end, so a user
                    // gesture that stops there turns follow mode back on.
                    if (userScrollGesture && !rv.canScrollVertically(1)) enableBottomFollow()
                    else if (userScrollGesture && !followBottom) rv.post { captureViewport(userInitiated = true) }
                    // Cleared once the list is idle, so later programmatic scrolls are not taken
                    // for user gestures.
                    userScrollGesture = false
                }
            }
        })
        // The listener returns false, so the RecyclerView still receives every event and scrolls
        // normally; this code only observes the touch.
        b.messagesList.setOnTouchListener { v, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    userScrollGesture = true
                    lastMessageTouchY = ev.y
                }
                MotionEvent.ACTION_MOVE -> {
                    // A rising y means the finger moves down, which scrolls toward older messages.
                    // Example: previous 300f and now 303f detaches; 301.5f does not, because of
                    // the 2px margin.
                    if (!lastMessageTouchY.isNaN() && ev.y > lastMessageTouchY + 2f) detachBottomFollow()
                    lastMessageTouchY = ev.y
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Lifting the finger while at the end of the list turns follow mode back on
                    // even if no scroll happened.
                    if (!v.canScrollVertically(1)) enableBottomFollow()
                    lastMessageTouchY = Float.NaN
                    // The flag is cleared 120 ms after the lift instead of at once, so scroll
                    // callbacks from a fling that starts at the lift still count as user-driven.
                    v.postDelayed({ userScrollGesture = false }, 120)
                }
            }
            false
        }
        b.messageInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each edit saves the draft to state, re-checks the send button, checks for an
                // @mention and may post a typing notice, at most once per 2000 ms.
                state.draft = s?.toString().orEmpty(); updateSendButton(); maybeShowMention(s); sendTypingThrottled()
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        b.sendButton.setOnClickListener { sendMessage() }
        observeComposer()
        // Bound here and unbound in onDestroy. connectStream later asks state to ensure the stream
        // for this room.
        state.bindStream(HandleEventFunction(this), RefreshAfterReconnectFunction(this))
        observeAttachmentJobs()
        observeDownloadJobs()
        // Runs last so every listener and observer is in place before the network work starts.
        initChat()
    }

    // ---- Agent mode ----
    
    private fun isAgentRoom(): Boolean = roomConfig?.optString("room_mode") == "agent"
    
    /**
     * Initialize the chat room.
     * Join the room, load its config and history, and connect the stream.
     */
    private fun initChat() {
        // The steps run in order in one coroutine: the join must succeed before config and history
        // load. An exception thrown by a step that does not catch its own skips all later steps.
        lifecycleScope.launch {
            try {
                // 客户端封禁检查：封禁后禁用输入框
                if (Session.isBanned()) {
                    b.messageInput.isEnabled = false
                    b.messageInput.hint = "账号已被封禁，无法发言"
                }
                // Join room
                joinRoom()
                // Load room config
                loadRoomConfig()
                // loadFontSize catches its own errors, so a failed font request does not stop the
                // history load.
                loadFontSize()
                // loadHistory does not catch locally. Its ApiException ends initChat with a toast,
                // or closes the screen on 401 and 404.
                loadHistory()

                // 检查编辑状态
                if (state.editId != 0L) {
                    // An edit in progress before recreation is reopened only if that message is
                    // among the loaded rows.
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

                // checkPersona, loadOnlineUsers and loadChatBg each catch their own exceptions, so
                // one failing does not skip the steps after it.
                checkPersona()
                loadOnlineUsers() // 加载在线用户列表
                connectStream()
                loadChatBg() // 加载聊天背景
                updateSendButton()
            } catch (e: ApiException) {
                when (e.status) {
                    // A 401 closes the screen without a message; a 404 first shows 房间不存在.
                    401 -> finish()
                    404 -> { Ui.toast(this@ChatActivity, "房间不存在"); finish() }
                    else -> Ui.toast(this@ChatActivity, "初始化失败: ${e.message}")
                }
            } catch (e: Exception) {
                // When the password dialog is dismissed, joinRoom finishes the activity and throws
                // an Exception with the message "cancelled". That case ends here with no toast.
                if (e.message != "cancelled") Ui.toast(this@ChatActivity, "初始化失败: ${e.message}")
            }
        }
    }

    /**
     * Tries the join without a password first. Only a 403 whose message contains 密码 asks for one.
     * Errors from the second POST, and any other error, go up to initChat.
     */
    private suspend fun joinRoom() {
        try {
            Api.post("/api/rooms/$encRoom/join", JSONObject())
        } catch (e: ApiException) {
            if (e.status == 403 && (e.message ?: "").contains("密码")) {
                val pwd = Dialogs.input(
                    this, "加入房间",
                    hint = "房间需要密码",
                    password = true,
                    positive = "加入",
                    negative = "返回"
                )
                // A dismissed dialog both finishes the activity and throws, so initChat stops
                // before loading the config.
                if (pwd == null) { finish(); throw Exception("cancelled") }
                Api.post("/api/rooms/$encRoom/join", JSONObject().put("password", pwd))
            } else throw e
        }
    }

    /**
     * Also re-run by the role_assets_updated, role_added and role_removed events. Each call
     * rebuilds the roles drawer, the agent badge and the status banner from the new config.
     */
    suspend fun loadRoomConfig() {
        roomConfig = Api.asObj(Api.get("/api/rooms/$encRoom/config"))
        val c = roomConfig ?: return
        // A blank name keeps the current title, which at first is the raw room key.
        c.optString("name").takeIf { it.isNotBlank() }?.let { b.roomName.text = it }
        b.inviteButton.visibility = View.VISIBLE
        renderRoles()
        b.agentModeBadge.visibility = if (isAgentRoom()) View.VISIBLE else View.GONE
        val agentStatus = c.optString("agent_status")
        renderAgentStatus(agentStatus)
    }

    /**
     * Maps a server status to banner text and a warning flag, ignoring case; accepted picks the
     * wording for a message that was already received. Example: "PAUSED_BUDGET" with accepted
     * false gives 已达今日上限，真人消息仍可发送，但 Agent 暂停回复 as a warning. An unlisted "cold_start" gives Agent
     * 状态：cold start, and an empty status returns null, which hides the banner.
     */
    private fun agentStatusNotice(status: String, accepted: Boolean): AgentStatusNotice? {
        val acceptedPrefix = if (accepted) "消息已收到但 Agent 暂停回复" else "真人消息仍可发送，但 Agent 暂停回复"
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

    /**
     * Non-agent rooms hide the banner whatever the status is. Warnings use an orange_soft tint
     * with text_primary; other notices use accent_soft with text_secondary.
     */
    private fun renderAgentStatus(status: String, accepted: Boolean = false) {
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

    /**
     * A missing roles array returns before the views are cleared, so the previous list stays. An
     * empty array shows 暂无角色. Disabled roles stay listed, muted and marked （已退场）.
     */
    private fun renderRoles() {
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

    /**
     * Shared row factory for the roles and online drawers: 14sp text with 7dp of vertical padding,
     * and text_muted colour when muted.
     */
    private fun makeDrawerText(text: String, muted: Boolean = false): TextView = TextView(this).apply {
        this.text = text
        textSize = 14f
        setTextColor(skinColor(if (muted) R.color.text_muted else R.color.text_secondary))
        setPadding(0, Ui.dp(7, context), 0, Ui.dp(7, context))
    }

    /**
     * The server size defaults to 16 and is shown one sp smaller, so 16 becomes 15f. Rows change
     * height, so the viewport is captured first when detached and restored after any size change.
     */
    private suspend fun loadFontSize() {
        try {
            val result = Api.asObj(Api.get("/api/me/font-size"))
            val size = (result.optInt("size", 16) - 1).toFloat()
            if (adapter.textSizeSp != size) {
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

    /**
     * Works in three phases. First it shows cached rows at once if the list is empty. Then it
     * fetches server pages until the target id is covered. Finally it merges that window with the
     * local rows, dropping pending rows the server does not return unless they carry a localJobId.
     */
    private suspend fun loadHistory() {
        historyLoading = true
        try {
            // Read before state.initialized is set at the end, so the history cursor is seeded
            // only on the first load for this ViewModel.
            val firstLoad = !state.initialized
            val empty = adapter.messages.isEmpty()
            // The local cache is read only for an empty list and returns up to 500 rows around
            // state.anchorId.
            val bootstrap =
                (if (empty) LocalMessageCache.loadAround("room", roomName, state.anchorId, 500) else emptyList())
                    .map { ChatMessage.fromJson(it) }
            if (bootstrap.isNotEmpty()) {
                adapter.setAll(bootstrap.sortedWith(LoadHistoryIdComparator()))
                restoreViewport()
            }
            // For an empty list the target is the first positive id in list order, then the saved
            // anchors. Otherwise it is the largest id shown, with negative ids counted as 0.
            // Example: a shown list with ids [-3, 88, 95] gives 95.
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
            // Can remove stale rows from the adapter and the cache, so the merge below starts from
            // the list as it is after that removal.
            val ordered = reconcileHistoryWindow(window)
            // Ids in the server window. Pending rows without a localJobId are kept only if their
            // id is among these.
            val historyIds = ordered.map { it.optLong("id") }.toSet()
            // associateBy keeps the last row for a duplicate id; server copies then overwrite any
            // local row under the same id.
            val merged = adapter.messages
                .filterNot { it.pending && it.id !in historyIds && it.localJobId.isBlank() }
                .associateBy { it.id }
                .toMutableMap()
            ordered.map { ChatMessage.fromJson(it) }.forEach { wire ->
                if (wire.clientMessageId.isNotBlank()) {
                    // A server copy with a client message id replaces the local copy with the same
                    // client id before it is inserted under its server id, so one message never
                    // shows twice.
                    merged.entries.removeAll(SameClientMessageFilter(wire))
                }
                merged[wire.id] = wire
            }
            // Rows still tied to a local send job (negative ids) stay below the history.
            adapter.setAll(merged.values.sortedWith(LoadHistoryPendingLastComparator()))
            // active_message_ids lists messages the server is still generating. Only pending rows
            // in that set add their non-blank turnId, and activeTurns is rebuilt from scratch.
            val activeIds = (latest.optJSONArray("active_message_ids")?.let { array ->
                (0 until array.length()).map { array.optLong(it) }.toSet()
            }).orEmpty()
            activeTurns.clear()
            activeTurns += adapter.messages
                .filter { it.pending && it.id in activeIds }
                .map { it.turnId }
                .filter { it.isNotBlank() }
            isAiGenerating = activeTurns.isNotEmpty()
            updateSendButton()

            // The cursor starts from the oldest fetched page, then drops to the first row's id if
            // that id is positive and smaller. Example: cursor 500 with a first row of 420 gives
            // 420; a null cursor counts as Long.MAX_VALUE, so 420 is taken.
            if (firstLoad) {
                updateCursor(window.oldest, null)
                adapter.messages.firstOrNull()?.id
                    ?.takeIf { it > 0L }
                    ?.let { firstId -> if (firstId < (nextBeforeId ?: Long.MAX_VALUE)) nextBeforeId = firstId }
            }
            refreshRegenFlag()
            state.initialized = true
            restoreViewport()
        } finally {
            // Cleared even when the load fails, so loadOlderHistory is not blocked for good.
            historyLoading = false
        }
    }

    // loadHistory's first inline orderings and client-id match; loadHistory uses
    // LoadHistoryIdComparator, SameClientMessageFilter and LoadHistoryPendingLastComparator.
    private fun setAllBootstrapById(bootstrap: List<ChatMessage>) {
        adapter.setAll(bootstrap.sortedBy { it.id })
    }

    private fun removeSameClientCopies(merged: MutableMap<Long, ChatMessage>, wire: ChatMessage) {
        merged.entries.removeAll { (_, item) ->
            item.speaker == wire.speaker &&
                item.clientMessageId == wire.clientMessageId
        }
    }

    private fun setAllMergedById(merged: Map<Long, ChatMessage>) {
        adapter.setAll(merged.values.sortedBy { it.id })
    }

    /**
     * Fetches the newest 50 messages, then older pages of 50 for as long as
     * HistoryBridgeCursor.next returns a cursor. Every page is saved to the local cache. The two
     * id sets snapshot the list before fetching, for reconcileHistoryWindow.
     */
    private suspend fun fetchHistoryThrough(targetId: Long): HistoryWindow {
        val preExisting = adapter.messages.filter { it.id > 0L }.map { it.id }.toSet()
        val preExistingDurableIds = adapter.messages
            .filter { it.id > 0L && !it.pending && it.localJobId.isBlank() }
            .map { it.id }.toSet()
        val newestPage = Api.asObj(Api.get("/api/rooms/$encRoom/messages?limit=50"))
        var page = newestPage
        var beforeId: Long? = null
        val byId = linkedMapOf<Long, JSONObject>()
        while (true) {
            val response = page.optJSONArray("messages")?.let { Api.objects(it) }.orEmpty()
            LocalMessageCache.save("room", roomName, response)
            // putIfAbsent keeps the first copy seen. Newer pages come first, so where pages
            // overlap the newer copy wins.
            response.forEach { message -> byId.putIfAbsent(message.optLong("id"), message) }
            // A missing or JSON-null next_before_id becomes null instead of the 0 that optLong
            // would return.
            val responseNextBeforeId = if (page.has("next_before_id") && !page.isNull("next_before_id")) {
                page.optLong("next_before_id")
            } else {
                null
            }
            // A null result ends the loop. latest is the newest page, which supplies the summary
            // and active ids; oldest is the last page fetched, which supplies has_more and the
            // cursor.
            val nextCursor = HistoryBridgeCursor.next(
                targetId = targetId,
                pageIds = response.map { it.optLong("id") },
                hasMore = page.optBoolean("has_more"),
                beforeId = responseNextBeforeId,
                requestedBeforeId = beforeId,
            ) ?: return HistoryWindow(
                newestPage,
                page,
                byId.values.sortedWith(FetchHistoryIdComparator()),
                preExisting,
                preExistingDurableIds,
            )
            // Passed as requestedBeforeId next round, so HistoryBridgeCursor.next can compare a
            // page with the cursor that produced it.
            beforeId = nextCursor
            page = Api.asObj(Api.get("/api/rooms/$encRoom/messages?limit=50&before_id=$nextCursor"))
        }
    }

    // fetchHistoryThrough's first inline ordering; it uses FetchHistoryIdComparator.
    private fun sortFetchedById(byId: Map<Long, JSONObject>) =
        byId.values.sortedBy { it.optLong("id") }

    /**
     * preFetchIds are ids that were shown before the fetch but have since left the adapter, for
     * example through a messages_removed event during the fetch. They are dropped from the result
     * and the cache, so the fetch cannot bring them back.
     */
    private fun reconcileHistoryWindow(history: HistoryWindow): List<JSONObject> {
        val activeIds = adapter.messages.map { it.id }.toHashSet()
        val preFetchIds = history.knownIds.filterNotTo(mutableSetOf()) { it in activeIds }
        val responseIds = history.messages.map { it.optLong("id") }.toHashSet()
        // Decided from the durable ids known before fetching, the ids returned, the smallest
        // positive returned id and whether the oldest page was the last. These rows are removed
        // from the adapter and the cache.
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

    /**
     * A missing or null next_before_id ends paging. If the server returns the cursor that was just
     * requested, hasMoreHistory becomes false, so paging cannot loop on one page. Example: request
     * 300, response cursor 300 with has_more true, giving hasMoreHistory false.
     */
    private fun updateCursor(data: JSONObject, awaitedBeforeId: Long?) {
        val next = if (data.has("next_before_id") && !data.isNull("next_before_id"))
            data.optLong("next_before_id") else null
        val repeatedCursor = awaitedBeforeId != null && next == awaitedBeforeId
        nextBeforeId = next
        hasMoreHistory = data.optBoolean("has_more") && next != null && !repeatedCursor
    }
    /**
     * onScrolled calls this on every scroll step near the top. The guards allow one fetch at a
     * time and none once paging has ended.
     */
    private fun loadOlderHistory() {
        if (historyLoading || !hasMoreHistory || nextBeforeId == null) return
        historyLoading = true
        // The cursor is copied before launching, so updateCursor can compare the response with the
        // exact value requested.
        val awaitedBeforeId = nextBeforeId!!
        lifecycleScope.launch {
            try {
                val data = Api.asObj(Api.get("/api/rooms/$encRoom/messages?limit=50&before_id=$awaitedBeforeId"))
                val raw = data.optJSONArray("messages")?.let { Api.objects(it) }.orEmpty()
                LocalMessageCache.save("room", roomName, raw)
                val older = raw.map { ChatMessage.fromJson(it) }
                    .sortedWith(LoadOlderHistoryIdComparator())
                // Captured after the fetch but before prepending, so the visible rows keep their
                // place when older rows are inserted above them. The restore runs only if prepend
                // reports rows added.
                captureViewport()
                if (adapter.prepend(older) > 0) restoreViewport()
                updateCursor(data, awaitedBeforeId)
            } catch (e: Exception) {
                Ui.toast(this@ChatActivity, e.message ?: "加载更早消息失败")
            } finally {
                historyLoading = false
            }
        }
    }

    // loadOlderHistory's first inline ordering; it uses LoadOlderHistoryIdComparator.
    private fun sortOlderById(raw: List<JSONObject>) = raw.map { ChatMessage.fromJson(it) }
        .sortedBy { it.id }

    /**
     * Shows the persona dialog only when has_persona is false. Any failure, including the request,
     * is silent.
     */
    private suspend fun checkPersona() {
        try {
            val d = Api.asObj(Api.get("/api/rooms/$encRoom/persona"))
            if (!d.optBoolean("has_persona")) {
                val pb = DialogPersonaBinding.inflate(LayoutInflater.from(this))
                pb.personaCompleteButton.setOnClickListener { completePersona(pb) }
                Dialogs.custom(this, "设置你的人设", pb.root, "保存", "跳过", PersonaSaveClickListener(pb, this))
            }
        } catch (e: Exception) { }
    }

    // checkPersona's first inline save; checkPersona passes PersonaSaveClickListener, which also
    // closes the dialog only once the request has ended.
    private fun showPersonaDialogInline(pb: DialogPersonaBinding) {
        Dialogs.custom(this, "设置你的人设", pb.root, "保存", "跳过") { if (it) {
            val txt = pb.personaEdit.text.toString().trim(); if (txt.isNotEmpty()) lifecycleScope.launch {
                runCatching {
                    Api.asObj(Api.let { a -> a.post("/api/rooms/$encRoom/persona", a.form("persona" to txt)) })
                    Ui.toast(this@ChatActivity, "人设已保存")
                }.onFailure { e -> Ui.toast(this@ChatActivity, "保存失败: ${e.message ?: "人设保存出错"}") }
            } } }
    }

    // 编辑我在本房间的人设：拉取后预填弹窗（保存 / 取消 / 扩写）
    private fun editMyPersona() {
        // Prefills the dialog with the current persona. A failed fetch shows the error message, or
        // 保存失败 when there is none.
        lifecycleScope.launch {
            try {
                val d = Api.asObj(Api.get("/api/rooms/$encRoom/persona"))
                val pb = DialogPersonaBinding.inflate(LayoutInflater.from(this@ChatActivity))
                PersonaTextSetter(pb)(d.optString("persona"))
                pb.personaCompleteButton.setOnClickListener { completePersona(pb) }
                Dialogs.custom(this@ChatActivity, "修改我的房间人设", pb.root, "保存", "取消", EditPersonaSaveClickListener(pb, this@ChatActivity))
            } catch (e: Exception) { Ui.toast(this@ChatActivity, e.message ?: "保存失败") }
        }
    }

    // editMyPersona's first inline prefill and save; editMyPersona uses PersonaTextSetter and
    // EditPersonaSaveClickListener, which also catches a failed save.
    private fun showEditPersonaDialogInline(pb: DialogPersonaBinding, d: JSONObject) {
        pb.personaEdit.setText(d.optString("persona")); pb.personaEdit.setSelection(pb.personaEdit.text.length)
        Dialogs.custom(this@ChatActivity, "修改我的房间人设", pb.root, "保存", "取消") { if (it) {
            val txt = pb.personaEdit.text.toString().trim()
            if (txt.isEmpty()) { Ui.toast(this@ChatActivity, "人设不能为空"); return@custom }
            lifecycleScope.launch { Api.post("/api/rooms/$encRoom/persona", Api.form("persona" to txt)); Ui.toast(this@ChatActivity, "人设已保存") }
        } }
    }

    // 玩家人设扩写：打开 AiExpandActivity，结果回填到输入框
    private fun completePersona(pb: DialogPersonaBinding) {
        // Sends the current trimmed text, the display name and the room's background to
        // AiExpandActivity. PersonaTextSetter writes the expanded text back into the dialog.
        AiExpandActivity.launch(
            this, "user_persona", Session.displayName,
            roomConfig?.optString("background").orEmpty(),
            pb.personaEdit.text.toString().trim(), "扩写玩家人设",
            PersonaTextSetter(pb),
        )
    }

    // completePersona's first inline callback; completePersona passes PersonaTextSetter, which
    // also moves the cursor to the end.
    private fun setPersonaTextInline(pb: DialogPersonaBinding): (String) -> Unit = { text ->
        pb.personaEdit.setText(text)
    }

    /**
     * Builds (username, display name) pairs, using the username when display_name is blank. A
     * failure leaves the drawer unchanged.
     */
    suspend fun loadOnlineUsers() {
        try {
            val d = Api.asObj(Api.get("/api/rooms/$encRoom/online"))
            val users = d.optJSONArray("users")?.let { Api.objects(it) }.orEmpty().map { it.optString("username") to
                it.optString("display_name").ifBlank { it.optString("username") } }
            updateOnlineList(users)
        } catch (e: Exception) { }
    }

    // ── Online list (right drawer) ─────────────────────────────────────────────

    private fun updateOnlineList(users: List<Pair<String, String>>) {
        // Rebuilds the drawer on every call. The current user's row is marked （我） and has no click
        // action; other rows close the drawer and open showUserActions.
        onlineNames = users
        b.onlineCount.text = "${users.size} 人在线"
        b.onlineList.removeAllViews()
        users.forEach { (uname, display) ->
            val isMe = uname == Session.username
            val tv = makeDrawerText("● " + display + if (isMe) "（我）" else "")
            tv.setTextColor(skinColor(R.color.green))
            if (!isMe) tv.setOnClickListener {
                b.drawerLayout.closeDrawer(GravityCompat.END)
                showUserActions(uname, display)
            }
            b.onlineList.addView(tv)
        }
    }

    // ── Conversation state, summary, streams ───────────────────────────────────

    private suspend fun loadChatBg() {
        // The user's own background comes first. JSON null, blank or the literal "null" fall back
        // to the room wallpaper; if that is blank too, nothing loads and chatBg keeps its current
        // visibility.
        try {
            val me = Api.asObj(Api.get("/api/me/bg-image"))
            var path = if (me.isNull("path")) null
                       else me.optString("path").takeUnless { it.isBlank() || it == "null" }
            // Fall back to the room's wallpaper when the user has no own background.
            if (path.isNullOrBlank()) {
                path = roomConfig?.optString("wallpaper").orEmpty()
            }
            Api.absoluteUrl(path.takeUnless { it.isBlank() })?.let {
                b.chatBg.visibility = View.VISIBLE
                Glide.with(this@ChatActivity).load(it).centerCrop().into(b.chatBg)
            }
        } catch (_: Exception) { }
    }

    /**
     * Always resets the banner to collapsed: preview shown, full text hidden and the chevron at
     * 0°, which is the state the header toggle expects. The preview turns whitespace runs into
     * single spaces and keeps 30 characters plus …; a 45-character summary shows its first 30.
     */
    private fun setSummary(text: String) {
        state.roomSummary = text
        SkinLayouts.refreshRoom(b, state, adapter.messages)
        MotionSystem.transitionVisibility(b.summaryBanner, true)
        b.summaryText.text = text
        val compact = text.replace("\\s+".toRegex(), " ").trim()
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
        // activeTurns is cleared first so turns that ended during the disconnect cannot keep
        // sending disabled. It is rebuilt from active_message_ids after the fetch.
        activeTurns.clear()
        isAiGenerating = false
        updateSendButton()
        lifecycleScope.launch {
            // A failed fetch ends the refresh silently, leaving activeTurns empty and sending
            // allowed.
            val history = try {
                val targetId = adapter.messages.maxOfOrNull { it.id.coerceAtLeast(0) } ?: 0L
                fetchHistoryThrough(targetId)
            } catch (_: Exception) { return@launch }
            try {
                val latest = history.latest
                val wasFollowing = followBottom
                if (!wasFollowing) captureViewport()
                val loadedMessages = reconcileHistoryWindow(history)
                    .map { ChatMessage.fromJson(it) }
                val loadedIds = loadedMessages.map { it.id }.toSet()
                // Pending messages without a local job that the server no longer knows about.
                val staleUnsent = adapter.messages
                    .filter { it.pending && it.localJobId.isBlank() && it.id !in loadedIds }
                    .map { it.id }
                    .toSet()
                // Pending rows with no local job that the refetched window lacks are removed from
                // both the adapter and the cache.
                if (staleUnsent.isNotEmpty()) {
                    adapter.removeIds(staleUnsent)
                    LocalMessageCache.remove("room", roomName, staleUnsent)
                }
                // wasKnown is read before the upsert, so only rows new to the adapter count toward
                // the unread badge while detached.
                loadedMessages.forEach { m ->
                    val wasKnown = adapter.indexOfId(m.id) >= 0
                    adapter.upsert(m)
                    if (!wasKnown) autoScroll(countAsNewMessage = true)
                }
                // Upserts can append out of order, so the list is re-sorted by id, with rows still
                // tied to a local send job last.
                adapter.setAll(adapter.messages.sortedWith(ChatMessageSortComparator()))

                // Active ids come from the newest page. Only pending rows in that set add their
                // non-blank turn ids back.
                val activeMsgIds = latest.optJSONArray("active_message_ids")?.let { a ->
                    (0 until a.length()).map { a.optLong(it) }.toSet()
                } ?: emptySet()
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

    // refreshAfterReconnect's first inline re-sort; it uses ChatMessageSortComparator, which keeps
    // rows still tied to a local send job last.
    private fun resortById() {
        adapter.setAll(adapter.messages.sortedBy { it.id })
    }

    /** Applies a realtime room event to the message list, typing state, online users and the summary banner. */
    fun handleEvent(type: String, e: JSONObject) {
        // Only events that can add, remove or resize rows are bracketed by captureViewport before
        // and restoreViewport after, and only while detached.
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
        if (affectsRoomMessages && !followBottom) captureViewport()
        when (type) {
            "typing" -> {
                // The user's own typing events and blank names are ignored. Each event moves the
                // single prune 3500 ms ahead.
                val who =
                    e.optString("username"); if (who != Session.username && who.isNotBlank()) {
                typingUsers[who] = System.currentTimeMillis(); updateTypingIndicator()
                typingHandler.removeCallbacks(typingPrune); typingHandler.postDelayed(
                    typingPrune,
                    3500
                )
            }
            }

            "chain_complete" -> {
                val tid = e.optString("turn_id")
                // A blank turn_id ends every active turn, not just one.
                if (tid.isNotBlank()) activeTurns.remove(tid) else activeTurns.clear()
                isAiGenerating = activeTurns.isNotEmpty()
                updateSendButton()
                refreshRegenFlag()
                // Points are refreshed in a coroutine, and the send button is checked again
                // afterwards, because zero points disable sending in non-agent rooms.
                lifecycleScope.launch { handleChainComplete() }
            }

            "ai_error" -> run {
                val err = e.optString("message").ifBlank { "未知错误" }
                Ui.toast(this, "AI 回复失败: $err")
                val mid = e.optLong("message_id")
                // The placeholder row is removed only for a positive message id; the turn and the
                // typing entry are cleared either way.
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
                // Creates an empty pending row if tokens arrive before ai_start. The text is
                // appended to that ChatMessage in place, and flushPending batches the redraw.
                val msg = ensurePending(e, mid)
                msg.reasoning = (msg.reasoning ?: "") + e.optString("content")
                val tid = e.optString("turn_id"); markTurn(tid); flushPending(mid)
            }

            "token" -> run {
                val mid = e.optLong("message_id");
                val msg = ensurePending(e, mid)
                // Tokens are appended in arrival order to the same object the adapter holds, so
                // the redraw shows all of them.
                msg.content += e.optString(
                    "content"
                )
                val tid = e.optString("turn_id"); markTurn(tid); flushPending(mid)
            }

            "ai_start" -> {
                val tid = e.optString("turn_id");
                // The turn is marked even without a message id. A row is created only for a
                // positive id, while showTyping runs in both cases.
                markTurn(tid)
                val mid = e.optLong("message_id");
                if (mid > 0) ensurePending(
                    e,
                    mid
                ); showTyping(e.optString("speaker"))
            }

            "ai_done" -> {
                val mid = e.optLong("message_id")
                val prev = adapter.messages.firstOrNull { it.id == mid }
                // The final row is built from the event, so its content is the full text sent by
                // the server, not the tokens gathered on the pending row. revision defaults to 1.
                val msg = ChatMessage(
                    id = mid,
                    speaker = e.optString("speaker"),
                    displayName = e.optString("speaker"),
                    avatarPath = e.optString("avatar").ifBlank { null },
                    isAi = true,
                    content = e.optString("content"),
                    reasoning = e.optString("reasoning").takeIf { it.isNotBlank() },
                    thinkMs = e.optLong("think_ms"),
                    timestamp = ChatMessage.isoNow(),
                    turnId = e.optString("turn_id"),
                    roleId = e.optString("role_id"),
                    hasVoice = e.optBoolean("has_voice"),
                    generatedBy = e.optString("generated_by"),
                    revision = e.optInt("revision", 1)
                )
                // A blank role id, a missing avatar or a false voice flag are filled from the
                // room's roles. A role matches by role_id or by a name equal to the speaker, and
                // the first match wins.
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
                // Counts as new when no row existed or the row was still a pending placeholder.
                autoScroll(countAsNewMessage = prev == null || prev.pending)
            }

            "user_msg" -> run {
                val mid = e.optLong("message_id")
                // turnId falls back to the message id as text. refreshRegenFlag uses that link to
                // tie AI replies to this human message.
                val msg = ChatMessage(
                    id = mid,
                    speaker = e.optString("speaker"),
                    displayName = e.optString("display_name").ifBlank { e.optString("speaker") },
                    avatarPath = e.optString("avatar").ifBlank { null },
                    isAi = false,
                    content = e.optString("content"),
                    timestamp = ChatMessage.isoNow(),
                    turnId = e.optString("turn_id")
                        .ifBlank { e.optLong("message_id").toString() },
                    revision = e.optInt("revision", 1),
                    clientMessageId = e.optString("client_message_id"),
                    attachments = e.optJSONArray("attachments") ?: JSONArray()
                )
                // Matching on clientMessageId as well as id treats the server's echo of a local
                // send as an update, not a new message.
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
                // The updated message is written to the cache in its server form, so a later
                // bootstrap shows the edit.
                if (m != null) { adapter.upsert(ChatMessage.fromJson(m))
                    LocalMessageCache.save("room", roomName, listOf(m)) }
            }

            "messages_removed" -> run {
                val arr = e.optJSONArray("ids")
                // Starts from the listed ids. When clear_turn_id is set, that turn's pending AI
                // rows are added and the turn stops being active. The toast names the action only
                // when another user started it.
                val removed =
                    arr?.let { (0 until it.length()).mapTo(mutableSetOf()) { i -> it.optLong(i) } }
                        ?: mutableSetOf()
                val clearTurn = e.optString("clear_turn_id")
                if (clearTurn.isNotBlank()) {
                    adapter.messages.filter { it.isAi && it.pending && it.turnId == clearTurn }
                        .mapTo(removed) { it.id }
                    activeTurns.remove(clearTurn)
                    isAiGenerating = activeTurns.isNotEmpty()
                    updateSendButton()
                }
                adapter.removeIds(removed)
                LocalMessageCache.remove("room", roomName, removed)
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
                // Entries may be objects or plain values. A plain value is used as both username
                // and display name.
                val list = (0 until arr.length()).map {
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
                // Updates only human rows from that username, changing them in place and redrawing
                // the list once. The online list is then reloaded from the server.
                val username = e.optString("username")
                var changed = false
                adapter.messages.forEach { message ->
                    if (!message.isAi && message.speaker == username) {
                        message.displayName = e.optString("display_name").ifBlank { username }
                        message.avatarPath = e.optString("avatar").ifBlank { null }
                        changed = true
                    }
                }
                if (changed) adapter.notifyDataSetChanged()
                lifecycleScope.launch { loadOnlineUsers() }
            }

            "speech_ready" -> run {
                val mid = e.optLong("message_id");
                val audio = e.optString("audio")
                // Fills the speech cache, so a later tap in onSpeech plays without a POST or a
                // points refresh.
                if (mid > 0 && audio.isNotBlank()) speechCache[mid] = audio
            }

            "summary_updated" -> run {
                val summary = e.optString("summary")
                // A blank summary hides the banner instead of showing it empty.
                if (summary.isNotBlank()) setSummary(summary)
                else MotionSystem.transitionVisibility(b.summaryBanner, false)
            }
        }
        if (affectsRoomMessages) {
            if (!followBottom) restoreViewport()
        }
        // The skin layout is refreshed after every event, whether or not it touched messages.
        SkinLayouts.refreshRoom(b, state, adapter.messages)
    }

    /** A finished chain has been charged for, so the points and the send button are refreshed. */
    private suspend fun handleChainComplete() {
        refreshSessionPoints()
        updateSendButton()
    }

    /**
     * A blank turn id is not added, but isAiGenerating and the send button are still recomputed.
     */
    private fun markTurn(turnId: String) {
        if (turnId.isNotBlank()) {
            activeTurns.add(turnId)
        }
        isAiGenerating = activeTurns.isNotEmpty()
        updateSendButton()
    }

    /** 返回该 id 的消息；不存在时追加一条空内容的待生成消息。 */
    private fun ensurePending(event: JSONObject, mid: Long): ChatMessage {
        // An existing row is returned as it is. A new row is appended at the end with the speaker
        // as its display name, and autoScroll does not count it as a new message.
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
            timestamp = ChatMessage.isoNow(),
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
        // Example: tokens at 0, 20 and 60 ms for one id give one redraw at about 80 ms, and a
        // token at 90 ms schedules the next. The runnables go through typingHandler, so onDestroy
        // cancels them too.
        if (flushMap.containsKey(mid)) return
        val runnable = Runnable {
            // Removed before the redraw, so tokens arriving after this point schedule a fresh one.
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

    /**
     * AI speakers go into the same map as human typists, so the indicator lists both.
     */
    private fun showTyping(speaker: String) {
        if (speaker.isBlank()) return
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
            // Names follow the map's key order joined with 、; for example, two typists a and b
            // show a、b 正在输入….
            b.typingIndicator.text = typingUsers.keys.joinToString("、") + " 正在输入…"
            MotionSystem.transitionVisibility(b.typingIndicator, true)
        }
    }

    /**
     * Enabled only with non-blank text, no send in progress, no active AI turn, not banned and,
     * outside agent rooms, more than zero points. Example: text "hi" with 0 points is disabled in
     * a normal room and enabled in an agent room.
     */
    internal fun updateSendButton() {
        val hasText = b.messageInput.text.toString().trim().isNotEmpty() && !state.sending
        val out = hasText && !isAgentRoom() && Session.totalPoints() <= 0
        val enabled = hasText && !isAiGenerating && !out && !Session.isBanned()
        b.sendButton.isEnabled = enabled
        if (enabled != sendEnabled) {
            sendEnabled = enabled
            MotionSystem.fadeThrough(b.sendButton)
        }
    }

    private fun sendMessage() {
        val content = b.messageInput.text.toString().trim()
        // Repeats updateSendButton's checks apart from state.sending, so a click that lands before
        // the button updates still does nothing.
        if (content.isEmpty() || isAiGenerating || Session.isBanned() ||
            (!isAgentRoom() && Session.totalPoints() <= 0)
        ) {
            return
        }
        // The untrimmed text is kept as the draft, while state.send receives the trimmed content.
        state.draft = b.messageInput.text.toString()
        if (state.send("room", roomName, content)) {
            MotionSystem.success(b.sendButton)
            updateSendButton()
        }
    }

    private fun observeComposer() {
        // repeatOnLifecycle starts collecting each time the screen reaches STARTED and cancels it
        // below that state.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                collectComposerState()
            }
        }
    }

    /** 重建后恢复输入草稿和选区。 */
    internal fun restoreComposer() {
        // setText runs only when the text differs, so an unchanged draft keeps its cursor. The
        // saved selection is clamped to the draft length; a saved 12 with a 5-character draft
        // becomes 5.
        val currentText = b.messageInput.text.toString()
        if (currentText != state.draft) {
            b.messageInput.setText(state.draft)
            b.messageInput.setSelection(
                state.selectionStart.coerceIn(0, state.draft.length),
                state.selectionEnd.coerceIn(0, state.draft.length),
            )
        }
    }

    internal fun captureViewport(userInitiated: Boolean = false) {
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
        // jumpLatest follows the follow mode: hidden while following, shown while detached.
        b.jumpLatest.visibility =
            if (followBottom) View.GONE else View.VISIBLE
        SkinLayouts.refreshRoom(b, state, adapter.messages)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The draft, selection and viewport are stored in the ViewModel rather than in outState.
        state.draft = b.messageInput.text.toString()
        state.selectionStart = b.messageInput.selectionStart
        state.selectionEnd = b.messageInput.selectionEnd
        captureViewport()
        super.onSaveInstanceState(outState)
    }

    private fun observeAttachmentJobs() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                collectAttachmentJobs(this@ChatActivity)
            }
        }
    }

    private fun observeDownloadJobs() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Collection stops when the screen drops below STARTED and restarts on return.
                val redraw = DownloadJobsCollector(this@ChatActivity)
                AttachmentDownloadQueue.snapshots.collect { jobs ->
                    // Rows redraw on every change of the queue, so attachment rows show its
                    // progress.
                    redraw.emit(jobs)
                    // Jobs of other accounts and unfinished states are ignored. The queue keeps
                    // finished jobs, so a job is reported only when this screen sees it change
                    // state.
                    jobs.forEach { job ->
                        if (job.account != Session.username) return@forEach
                        // put returns the previous state, so the first sighting of a job only
                        // records it. Example: first seen running, recorded; later STATE_COMPLETE,
                        // toast; seen complete again, nothing.
                        val before = downloadStates.put(job.jobId, job.state)
                        if (before == null || before == job.state) return@forEach
                        when (job.state) {
                            // Shows resultUri, or localPath when resultUri is blank.
                            AttachmentDownloadQueue.STATE_COMPLETE -> job.resultUri.ifBlank { job.localPath }.let { saved ->
                                toast(getString(R.string.chat_file_saved, saved))
                            }
                            AttachmentDownloadQueue.STATE_FAILED -> {
                                toast(job.error.ifBlank { getString(R.string.chat_attachment_failed) })
                            }
                        }
                    }
                }
            }
        }
    }

    private fun toast(msg: String) = Ui.toast(this, msg)

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    private fun Any.objects(key: String): List<JSONObject> = Api.objects(Api.asObj(this).optJSONArray(key))

    private fun JSONObject.str(key: String): String = optString(key)

    private fun Any.bool(key: String): Boolean = Api.asObj(this).optBoolean(key)

    /**
     * Sent jobs become real message rows, and cancelled jobs remove their placeholder; both call
     * acknowledge. Any other state upserts the job's placeholder, so progress rows update in
     * place.
     */
    internal fun syncAttachmentJobs(jobs: List<AttachmentJobSnapshot>) {
        jobs.forEach { job ->
            when (job.state) {
                "sent" -> {
                    job.resultMessage?.let { json ->
                        val message = ChatMessage.fromJson(json)
                        adapter.upsert(message)
                        cacheRoomMessage(message)
                    }
                    AttachmentUploadQueue.acknowledge(job.jobId)
                }
                "cancelled" -> {
                    adapter.removeJob(job.jobId)
                    AttachmentUploadQueue.acknowledge(job.jobId)
                }
                else -> adapter.upsert(ChatMessage.fromJson(job.placeholderJson()))
            }
        }
    }

    private fun cacheRoomMessage(message: ChatMessage) {
        // Writes the message under the same key names as the server fields read elsewhere in this
        // class, so cached rows can bootstrap a later loadHistory.
        LocalMessageCache.save(
            "room",
            roomName,
            listOf(
                JSONObject()
                    .put("id", message.id)
                    .put("speaker", message.speaker)
                    .put("display_name", message.displayName)
                    .put("avatar", message.avatarPath)
                    .put("is_ai", message.isAi)
                    .put("content", message.content)
                    .put("reasoning", message.reasoning)
                    .put("think_ms", message.thinkMs)
                    .put("timestamp", message.timestamp)
                    .put("turn_id", message.turnId)
                    .put("role_id", message.roleId)
                    .put("has_voice", message.hasVoice)
                    .put("generated_by", message.generatedBy)
                    .put("edited_at", message.editedAt)
                    .put("summarized", message.summarized)
                    .put("revision", message.revision)
                    .put("client_message_id", message.clientMessageId)
                    .put("attachments", message.attachments)
            ),
        )
    }

    private fun sendTypingThrottled() {
        val now = System.currentTimeMillis()
        // Example: keystrokes at 0, 1500 and 2100 ms post at 0 and 2100. Network failures are
        // ignored.
        if (now - lastTypingSent < 2000) return
        lastTypingSent = now
        lifecycleScope.launch { try { Api.post("/api/rooms/$encRoom/typing", JSONObject()) } catch (e: Exception) {} }
    }

    /** 输入框里检测 @：光标前最后一个 @ 之后若只有姓名字符，弹出角色候选，点击插入 */
    private fun maybeShowMention(s: CharSequence?) {
        val text = s?.toString().orEmpty()
        val pos = b.messageInput.selectionStart.coerceIn(0, text.length)
        // The search starts just before the cursor. Example: "hi @Al" with the cursor at the end
        // gives at = 3 and query "Al"; in "mail@x" the @ follows a letter, so no popup.
        val at = if (pos > 0) text.lastIndexOf('@', pos - 1) else -1
        // @ 须在开头，或前一个字符是空白或标点，否则不提示
        val prefixBreaksAt = at != 0 && at > 0 && text[at - 1].let {
            !it.isWhitespace() && it !in "([{<（【「『，。！？；：、"
        }
        // at is in 0..pos whenever an @ was found, because lastIndexOf searched from pos - 1.
        val query = if (at in 0..pos) text.substring(at + 1, pos) else ""
        // A query over 50 characters, or one containing whitespace or another @, closes the popup.
        val show = at >= 0 && !prefixBreaksAt && query.length <= 50 &&
            query.none { it.isWhitespace() || it == '@' }
        if (!show) { mentionPopup?.dismiss(); mentionPopup = null; return }
        val room = roomConfig
        // Disabled roles are left out. Matching ignores case, and repeated names are listed once.
        val names = room?.optJSONArray("roles")?.let { Api.objects(it) }?.asSequence()
            ?.filter(EnabledMentionNameFilter)?.map(MentionNameTrimmer)
            ?.filter(MentionKeywordFilter(query))
            ?.distinct()?.toList() ?: emptyList()
        if (names.isEmpty()) { mentionPopup?.dismiss(); mentionPopup = null; return }
        // The old popup is dismissed before a new one is built, so only one is ever shown.
        mentionPopup?.dismiss()
        val popup = ListPopupWindow(this)
        popup.anchorView = b.messageInput
        popup.setAdapter(ArrayAdapter(this, android.R.layout.simple_list_item_1, names))
        // Uses the at captured when the popup opened but re-reads the cursor, and inserts nothing
        // if the cursor is now before that @. Example: "hi @Al" and choosing Alice gives "hi
        // @Alice " with the cursor after the space.
        popup.setOnItemClickListener { _, _, i, _ ->
            val name = names[i]
            val cur = b.messageInput.text.toString()
            val curPos = b.messageInput.selectionStart.coerceIn(0, cur.length)
            if (at <= curPos && at <= cur.length) {
                val insert = "@$name "
                b.messageInput.setText(cur.replaceRange(at, curPos, insert))
                b.messageInput.setSelection((at + insert.length).coerceAtMost(b.messageInput.length()))
            }
            popup.dismiss(); mentionPopup = null
        }
        popup.show()
        mentionPopup = popup
    }

    // maybeShowMention's first inline role filter, on is_user and display_name; maybeShowMention
    // reads name and disabled, as every other reader of the roles does, through
    // EnabledMentionNameFilter, MentionNameTrimmer and MentionKeywordFilter.
    private fun mentionNamesInline(room: JSONObject?, query: String): List<String> =
        room?.optJSONArray("roles")?.let { Api.objects(it) }?.asSequence()
            ?.filter { !it.optBoolean("is_user") }?.map { it.optString("display_name") }
            ?.filter { it.isNotEmpty() && it.contains(query, ignoreCase = true) }
            ?.distinct()?.toList() ?: emptyList()

    // ── MessageAdapter.Callbacks 实现：点击用户头像弹菜单，点击角色头像看媒体 ──
    override fun onUserAvatarClick(msg: ChatMessage) = showUserActions(msg.speaker, msg.displayName)
    override fun onAiAvatarClick(msg: ChatMessage) = RoleMediaDialog.show(this, lifecycleScope, roomName, msg.roleId)

    private fun showUserActions(username: String, display: String) {
        // Option 0 opens a DM with the user; option 1 calls requestFriend in a coroutine with the
        // display name and username.
        val items = arrayOf("发私信", "加好友")
        MaterialAlertDialogBuilder(this)
            .setTitle(display.ifBlank { username })
            .setItems(items) { _, i ->
                when (i) {
                    0 -> DmChatActivity.start(this, username)
                    1 -> lifecycleScope.launch { requestFriend(display, username) }
                }
            }.show()
    }

    // showUserActions' first inline friend request, against /api/social/friends; showUserActions
    // uses requestFriend, which posts the app's own POST /api/friends/requests.
    private fun requestFriendInline(username: String) {
        lifecycleScope.launch {
            try {
                val friends = Api.get("/api/social/friends").objects("friends")
                if (friends.any { it.str("username") == username }) { toast("已经是好友了"); return@launch }
                val r = Api.post("/api/social/friends/${enc(username)}", JSONObject())
                toast(if (r.bool("mutual")) "已互加，你们成为好友啦" else "请求已发送，等对方同意")
            } catch (e: Exception) { toast(e.message ?: getString(R.string.chat_action_failed)) }
        }
    }

    // ─────────────────── 消息长按 ───────────────────

    override fun onEdit(msg: ChatMessage) {
        // Blocked while a turn is active or another edit dialog is open; both cases show the same
        // toast.
        if (isAiGenerating || editingDialogOpen) {
            Ui.toast(this, "AI 正在生成中，请稍后再更改")
            return
        }
        // A different message resets the draft to its content. The same id keeps a draft saved
        // before recreation, which initChat uses to reopen this dialog.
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
                // Cancellation is rethrown, so the coroutine ends as cancelled without an error
                // toast.
                throw e
            } catch (e: Exception) {
                Ui.toast(this@ChatActivity, e.message ?: "更改失败")
            } finally {
                // Cleared in finally, so an error or cancellation cannot leave onEdit locked.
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
                // Removes the ids the server lists as deleted. Without that list, only this
                // message is removed locally.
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
                // Without a deleted list, this uses the response's message_id, then msg.id.
                val ids = if (arr != null) (0 until arr.length()).map { arr.optLong(it) }.toSet() else setOf(r.optLong("message_id", msg.id))
                adapter.removeIds(ids)
                refreshRegenFlag()
                Ui.toast(this@ChatActivity, "消息已撤回")
            } catch (e: Exception) {
                Ui.toast(this@ChatActivity, e.message ?: "撤回失败")
            }
        }
    }

    override fun isAiGenerating(): Boolean = isAiGenerating

    // ================= 重新生成：删除本轮 AI 消息后由服务端重生 =================

    override fun onRegen() {
        if (isAiGenerating) { Ui.toast(this, "AI 正在生成中，请稍后"); return }
        lifecycleScope.launch {
            try {
                val res = Api.post("/api/rooms/$encRoom/refresh_ai", JSONObject())
                val arr = Api.asObj(res).optJSONArray("deleted")
                // No row is removed locally when the response has no deleted list.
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
        // Only a TextView anchor is handled, because its label shows the play state.
        val tv = anchor as? TextView ?: return

        // 再次点击同一条气泡：切换播放/暂停，不重复请求语音。
        if (msg.id == activeSpeechMsgId && speechPlaying) {
            activePlayer?.pause(); speechPlaying = false
            adapter.speechPlaying = false
            tv.text = "🔊 播报"
            return
        }
        // Resume applies only while a player for this message still exists. After completion
        // activeSpeechMsgId is -1, so a tap starts a new playback from the cache.
        if (msg.id == activeSpeechMsgId && !speechPlaying && activePlayer != null) {
            activePlayer?.start(); speechPlaying = true
            adapter.speechPlaying = true
            tv.text = "⏸ 暂停"
            return
        }

        lifecycleScope.launch {
            try {
                // A cache hit skips the POST and the points refresh. A miss shows ⏳ 生成中… while the
                // audio is generated.
                val audioPath = speechCache[msg.id] ?: run {
                    tv.text = "⏳ 生成中…"
                    val r = Api.post("/api/rooms/$encRoom/messages/${msg.id}/speech", JSONObject())
                    val a = Api.asObj(r).optString("audio")
                    // A blank path is not cached, so the next tap asks again.
                    if (a.isNotBlank()) speechCache[msg.id] = a
                    Session.refreshPoints() // 刷新点数余额
                    a
                }
                // When absoluteUrl gives null, the catch labels the bubble 🔊 重试.
                val url = Api.absoluteUrl(audioPath) ?: throw Exception("语音生成失败")

                // The previous player is released before the new one is created, so one bubble
                // plays at a time.
                activePlayer?.release(); activePlayer = null
                val mp = MediaPlayer()
                activePlayer = mp
                activeSpeechMsgId = msg.id
                speechPlaying = true
                adapter.activeSpeechMsgId = msg.id
                adapter.speechPlaying = true
                tv.text = "⏸ 暂停"

                mp.setDataSource(url)
                // Resets the shared flags only if this message is still active, so an old player
                // cannot mark a newer playback stopped. activePlayer is cleared only if it is this
                // player.
                mp.setOnCompletionListener { p ->
                    if (activeSpeechMsgId == msg.id) {
                        tv.text = "🔊 播报"; speechPlaying = false; activeSpeechMsgId = -1L
                        adapter.activeSpeechMsgId = -1L
                        adapter.speechPlaying = false
                    }
                    p.release(); if (activePlayer === p) activePlayer = null
                }
                mp.setOnErrorListener { p, _, _ ->
                    if (activeSpeechMsgId == msg.id) {
                        tv.text = "🔊 重试"; speechPlaying = false; activeSpeechMsgId = -1L
                        adapter.activeSpeechMsgId = -1L
                        adapter.speechPlaying = false
                    }
                    p.release(); if (activePlayer === p) activePlayer = null
                    // Returning true marks the error handled, so MediaPlayer does not also call
                    // the completion listener.
                    true
                }
                mp.prepareAsync()
                // Starts only if the activity is alive and this player is still the active one;
                // otherwise it releases the player.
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
        val msgs = adapter.messages
        var show = false
        if (msgs.isNotEmpty()) {
            val last = msgs.last()
            // 最新一条是 AI 且非占位。
            if (last.isAi && !last.pending) {
                // 取本轮由“自己”发出的那条真人消息（用于确认这段 AI 是被自己触发的），
                // 通过 turnId 关联。
                val selfHuman = msgs.firstOrNull {
                    // An AI row's turnId is compared with the human message id as text, matching
                    // user_msg's fallback.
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
        adapter.regenAvailable = show
        // regenAvailable 更新后完整刷新适配器，让所有气泡同步更新。
        adapter.notifyDataSetChanged()
    }


    private fun copyInviteLink() {
        // Needs a non-blank room_id. Managers POST for an invite and fall back to /chat/<room_id>
        // if the returned path is blank.
        val roomId = roomConfig?.optString("room_id")?.takeIf { it.isNotBlank() } ?: return
        lifecycleScope.launch {
            try {
                // Managers get a freshly created invite path; everyone else shares the plain room path.
                val path = if (roomConfig?.optBoolean("can_manage") == true) {
                    val response = Api.post(
                        "/api/rooms/${URLEncoder.encode(roomId, "UTF-8")}/invites",
                        JSONObject()
                    )
                    Api.asObj(response).optString("path").ifBlank { "/chat/$roomId" }
                } else {
                    "/chat/$roomId"
                }
                // The link is Api.BASE plus the path. It is copied to the clipboard and recorded
                // with RoomInvite.noteCopiedByApp.
                val link = Api.BASE + path
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("AI 聊天室邀请链接", link))
                RoomInvite.noteCopiedByApp(link)
                Ui.toast(this@ChatActivity, "邀请链接已复制")
            } catch (error: Exception) {
                Ui.toast(
                    this@ChatActivity,
                    error.message ?: "邀请链接创建失败"
                )
            }
        }
    }

    internal fun showRoomMenu() {
        val items = arrayOf(
            "复制邀请链接",
            "刷新房间信息",
            "外观与皮肤",
            "浅色 / 深色",
            "消息目录"
        )
        // The when branches match positions in items, so reordering items means changing the
        // branch numbers too.
        MaterialAlertDialogBuilder(this)
            .setTitle(roomName)
            .setItems(items) { _, which ->
                when (which) {
                    0 -> {
                        // Invites are allowed for managers or for public rooms.
                        if (roomConfig?.optBoolean("can_manage") == true ||
                            roomConfig?.optString("visibility") == "public"
                        ) {
                            copyInviteLink()
                        } else {
                            Ui.toast(this, "当前房间不允许邀请")
                        }
                    }
                    1 -> lifecycleScope.launch { reloadRoomData() }
                    2 -> SkinManager.showChooser(this)
                    3 -> {
                        // Reads the current night mode, saves the opposite as dark_theme and
                        // applies it through AppCompatDelegate, which recreates the activity.
                        val dark = resources.configuration.uiMode and
                            Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
                        Session.prefs.edit().putBoolean("dark_theme", !dark).apply()
                        AppCompatDelegate.setDefaultNightMode(
                            if (!dark) AppCompatDelegate.MODE_NIGHT_YES
                            else AppCompatDelegate.MODE_NIGHT_NO
                        )
                    }
                    4 -> SkinLayouts.showRoomDirectory(
                        this,
                        b,
                        state,
                        adapter.messages
                    )
                }
            }
            .show()
    }


    /**
     * Resets the unread count and hides jumpLatest. The restore runs after the flag flips, so it
     * sees follow mode.
     */
    private fun enableBottomFollow() {
        followBottom = true
        newMessagesWhileDetached = 0
        MessageViewport.restore(
            b.messagesList,
            adapter.messages.map { it.id },
            state
        )
        MotionSystem.transitionVisibility(b.jumpLatest, false)
    }

    private fun detachBottomFollow() {
        // Does nothing when already detached, so repeated move events capture the viewport only
        // once. The capture happens while still following, before the flag flips.
        if (!followBottom) return
        captureViewport(userInitiated = true)
        followBottom = false
        MessageViewport.restore(
            b.messagesList,
            adapter.messages.map { it.id },
            state
        )
        MotionSystem.transitionVisibility(b.jumpLatest, true)
    }

    private fun scrollToBottom(enableFollow: Boolean = false) {
        if (enableFollow) enableBottomFollow()
        if (adapter.itemCount > 0) {
            // Scrolls only when there is at least one row; an empty list leaves the position
            // alone.
            b.messagesList.scrollToPosition(adapter.itemCount - 1)
        }
    }

    private fun autoScroll(countAsNewMessage: Boolean = false) {
        // In follow mode this jumps to the last row. When detached, only events flagged as new
        // raise the count; two new messages give 回到最新一条消息，2 条新消息.
        if (followBottom) scrollToBottom() else if (countAsNewMessage) {
            newMessagesWhileDetached++
            b.jumpLatest.contentDescription =
                if (newMessagesWhileDetached > 0) {
                    "回到最新一条消息，$newMessagesWhileDetached 条新消息"
                } else "回到最新一条消息"
            MotionSystem.transitionVisibility(b.jumpLatest, true)
        }
    }

    override fun onDestroy() {
        state.unbindStream()
        // Listeners are removed before release, so no callback runs against the released player.
        activePlayer?.apply {
            setOnPreparedListener(null)
            setOnCompletionListener(null)
            setOnErrorListener(null)
            release()
        }
        activePlayer = null
        // Cancels typing prunes and pending flushPending redraws, which all share this handler.
        typingHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * warning picks the orange tint and primary text in renderAgentStatus.
     */
    private data class AgentStatusNotice(val text: String, val warning: Boolean)

    /**
     * messages is the de-duplicated union of all fetched pages, sorted by
     * FetchHistoryIdComparator. knownIds and knownNonPendingIds are the adapter's positive ids
     * before fetching: all of them, and only durable rows.
     */
    private data class HistoryWindow(
        val latest: JSONObject,
        val oldest: JSONObject,
        val messages: List<JSONObject>,
        val knownIds: Set<Long>,
        val knownNonPendingIds: Set<Long>
    )
}
