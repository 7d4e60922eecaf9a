package top.aldavo.app.ui.chat

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.widget.ListPopupWindow
import androidx.core.view.GravityCompat
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.noties.markwon.Markwon
import java.net.URLEncoder
import kotlin.Pair
import org.json.JSONObject
import top.aldavo.app.core.ComposerViewport
import top.aldavo.app.core.ConversationState
import top.aldavo.app.core.MotionSystem
import top.aldavo.app.core.SkinActivity
import top.aldavo.app.core.SkinLayouts
import top.aldavo.app.databinding.ActivityChatBinding

class ChatActivity : SkinActivity(), MessageAdapter.Callbacks {

    private lateinit var b: ActivityChatBinding
    private lateinit var state: ConversationState

    private lateinit var adapter: MessageAdapter
    private var encRoom = ""
    private lateinit var roomName: String
    private var activePlayer: MediaPlayer? = null
    private var editingDialogOpen = false
    private var historyLoading = false
    private var isAiGenerating = false
    private var lastTypingSent = 0L
    private var mentionPopup: ListPopupWindow? = null
    private var sendEnabled = false
    private var speechPlaying = false
    private var userScrollGesture = false
    private val typingUsers = mutableMapOf<String, Long>()
    private val typingHandler = Handler(Looper.getMainLooper())
    private var activeSpeechMsgId = -1L
    private val speechCache: MutableMap<Long, String> = mutableMapOf()
    private var onlineNames: List<Pair<String, String>> = emptyList()
    private var lastMessageTouchY = Float.NaN
    companion object {
        const val EXTRA_ROOM = "room_key"
        fun start(ctx: Context, roomKey: String) =
            ctx.startActivity(Intent(ctx, ChatActivity::class.java).putExtra(EXTRA_ROOM, roomKey))
    }


    private val flushMap: MutableMap<Long, Runnable> = mutableMapOf()

    /**
     * Drops typists not refreshed for over 3000 ms, then redraws the indicator; an entry stamped
     * at 10000 is gone once now reaches 13001.
     */
    private val typingPrune = Runnable {
        val now = System.currentTimeMillis()
        typingUsers.entries.removeAll { now - it.value > 3000L }
        updateTypingIndicator()
    }

    /**
     * These properties live in ConversationState so they survive activity recreation.
     */
    private var roomConfig: JSONObject
        get() = state.roomConfig
        set(value) { state.roomConfig = value }

    private val activeTurns: Set<String>
        get() = state.activeTurns

    private var nextBeforeId: Long?
        get() = state.nextBeforeId
        set(value) { state.nextBeforeId = value }

    private var hasMoreHistory: Boolean
        get() = state.hasMore
        set(value) { state.hasMore = value }

    private var followBottom: Boolean
        get() = state.followBottom
        set(value) { state.followBottom = value }

    private var newMessagesWhileDetached: Int
        get() = state.unread
        set(value) { state.unread = value }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // State must exist before any of the delegating properties above are read.
        state = ViewModelProvider(this).get(ConversationState::class.java)
        b = ActivityChatBinding.inflate(layoutInflater)
        setContentView(b.root)

        // Without a room key the screen closes before roomName is set or anything reads it.
        val key = intent.getStringExtra(EXTRA_ROOM) ?: run { finish(); return }
        roomName = key
        // Form encoding in UTF-8, so "a b" becomes "a+b".
        encRoom = URLEncoder.encode(roomName, "UTF-8")
        state.reconcilePendingSend("room", roomName)
        // Seeded from turns still active in the ViewModel rather than assumed idle.
        isAiGenerating = state.activeTurns.isNotEmpty()
        b.roomName.text = roomName
        adapter = MessageAdapter(Markwon.create(this), this, state.roomMessages)
        val lm = LinearLayoutManager(this)
        // A screen restored while following the bottom opens at the newest messages.
        lm.stackFromEnd = state.followBottom
        b.messagesList.layoutManager = lm
        b.messagesList.adapter = adapter
        // Framework state saving is off for the list and the input, so the position and draft come
        // only from ConversationState via restoreComposer and restoreViewport.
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
        b.summaryHeader.setOnClickListener {
            val expanded = b.summaryText.isVisible
            MotionSystem.transitionVisibility(b.summaryText, !expanded)
            MotionSystem.transitionVisibility(b.summaryPreview, expanded)
            b.summaryChevron.animate().rotation(if (expanded) 0f else 90f).setDuration(190L).start()
        }
        b.messagesList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // A negative dy moves toward older messages; programmatic scrolls never detach
                // here.
                if (userScrollGesture && dy < 0) detachBottomFollow() // only an explicit finger scroll-up detaches
                if (userScrollGesture && !followBottom) captureViewport(userInitiated = true)
                // Load older messages near the top.
                if (lm.findFirstVisibleItemPosition() <= 1) loadOlderHistory()
            }
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) userScrollGesture = true
                // When a user gesture comes to rest at the end of the list, re-attach to the bottom.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (userScrollGesture && !rv.canScrollVertically(1)) enableBottomFollow()
                    else if (userScrollGesture && !followBottom) rv.post { captureViewport(userInitiated = true) }
                    userScrollGesture = false
                }
            }
        })
        b.messagesList.setOnTouchListener { v, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    userScrollGesture = true
                    lastMessageTouchY = ev.y
                }
                MotionEvent.ACTION_MOVE -> {
                    // A finger moving down by more than 2 px since the last move detaches at once,
                    // before any scroll happens; 100 to 103 detaches, 100 to 101.5 does not.
                    if (!lastMessageTouchY.isNaN() && ev.y > lastMessageTouchY + 2f) detachBottomFollow()
                    lastMessageTouchY = ev.y
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (!v.canScrollVertically(1)) enableBottomFollow()
                    lastMessageTouchY = Float.NaN
                    // The 120 ms delay keeps scroll callbacks that arrive just after the finger
                    // lifts counted as user-driven.
                    v.postDelayed({ userScrollGesture = false }, 120)
                }
            }
            // Returning false leaves scrolling to the RecyclerView.
            false
        }
        b.messageInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                state.draft = s?.toString().orEmpty(); updateSendButton(); maybeShowMention(s); sendTypingThrottled()
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        b.sendButton.setOnClickListener { sendMessage() }
        observeComposer()
        state.bindStream(::handleSseEvent, ::presentError)
        observeAttachmentJobs()
        observeDownloadJobs()
        initChat()
    }
}
