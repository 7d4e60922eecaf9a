/*
 * Keeps a chat screen's composer, scroll anchor, staged attachments and live room stream in a
 * ViewModel, mirroring most composer and scroll fields into SavedStateHandle so they outlive
 * recreation. One RoomStream is opened per instance; its events go to the currently bound UI
 * callbacks, or are buffered (up to 500) while none are bound, beyond which only a resync is
 * flagged and run at the next bind. Attachment staging and sending run in viewModelScope, and each
 * change the composer shows bumps a counter flow the UI observes. A persisted send token ties an
 * interrupted send to its queued or cached message so the composer can be cleared later.
 */
package top.aldavo.app.core

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import top.aldavo.app.ui.chat.ChatMessage
import top.aldavo.app.ui.chat.RoomStream

/** Conversation composer and stream state kept across configuration changes. */
class ConversationState(internal val saved: SavedStateHandle) : ViewModel() {
    var roomConfig: JSONObject? = null
    var stream: RoomStream? = null
        private set
    val roomMessages = mutableListOf<ChatMessage>()
    val dmMessages = mutableListOf<JSONObject>()
    /**
     * A linked set keeps insertion order and ignores duplicate entries.
     */
    val activeTurns = linkedSetOf<String>()
    var roomSummary = ""
    var initialized = false

    /**
     * Events that arrived while no sink was bound, in arrival order; ensureStream caps it at 500.
     */
    private val waitingEvents = ArrayDeque<Pair<String, JSONObject>>()
    private var eventSink: ((String, JSONObject) -> Unit)? = null
    private var reconnectSink: (() -> Unit)? = null
    /**
     * Set when events had to be dropped or a reconnect came in while unbound; bindStream consumes
     * it once.
     */
    private var needsResync = false

    /**
     * Only changes of this counter matter, not its value; changed() is the single writer.
     */
    private val _composer = MutableStateFlow(0)
    val composer: StateFlow<Int> = _composer.asStateFlow()
    val composerChanges: StateFlow<Int> get() = composer

    var draft: String
        get() = saved.get<String>("draft").orEmpty()
        set(v) {
            // Typing a different text outside a send forgets the token, so the next send gets a
            // fresh id; while sending, the setter leaves it for send() to clear.
            if (v != draft && !sending) saved["sendToken"] = null
            saved["draft"] = v
        }
    var selectionStart: Int
        get() = saved.get<Int>("selectionStart") ?: 0
        set(v) { saved["selectionStart"] = v }
    var selectionEnd: Int
        get() = saved.get<Int>("selectionEnd") ?: 0
        set(v) { saved["selectionEnd"] = v }
    var followBottom: Boolean
        get() = saved.get<Boolean>("followBottom") ?: true
        set(v) { saved["followBottom"] = v }
    var anchorId: Long
        get() = saved.get<Long>("anchorId") ?: 0L
        set(v) { saved["anchorId"] = v }
    var anchorOffset: Int
        get() = saved.get<Int>("anchorOffset") ?: 0
        set(v) { saved["anchorOffset"] = v }
    var anchorPrevious: Long
        get() = saved.get<Long>("anchorPrevious") ?: 0L
        set(v) { saved["anchorPrevious"] = v }
    var anchorNext: Long
        get() = saved.get<Long>("anchorNext") ?: 0L
        set(v) { saved["anchorNext"] = v }
    var nextBeforeId: Long?
        get() = saved.get<Long>("nextBeforeId")
        set(v) { saved["nextBeforeId"] = v }
    var hasMore: Boolean
        get() = saved.get<Boolean>("hasMore") ?: false
        set(v) { saved["hasMore"] = v }
    var unread: Int
        get() = saved.get<Int>("unread") ?: 0
        set(v) { saved["unread"] = v }
    var editId: Long
        get() = saved.get<Long>("editId") ?: 0L
        set(v) { saved["editId"] = v }
    var editDraft: String
        get() = saved.get<String>("editDraft").orEmpty()
        set(v) { saved["editDraft"] = v }
    var cameraPath: String?
        get() = saved.get<String>("cameraPath")
        set(v) { saved["cameraPath"] = v }
    var sceneSelected: Boolean
        get() = saved.get<Boolean>("sceneSelected") ?: false
        set(v) { saved["sceneSelected"] = v }
    /** True while a send is in flight. */
    var sending = false
        private set
    var preparing = false
        private set
    var preparationText = ""
        private set

    val pendingAttachments = mutableListOf<PendingAttachment>()

    var error = ""

    init {
        // Restore staged attachments saved before recreation; drop the ones whose files are gone.
        for (bundle in saved.get<List<Bundle>>("attachments").orEmpty()) {
            // A missing path becomes File(""), which fails the check below and lands in the error
            // branch.
            val file = File(bundle.getString("path") ?: "")
            if (file.isFile && file.canRead()) {
                pendingAttachments.add(
                    PendingAttachment(file, bundle.getString("name") ?: "", bundle.getString("mime") ?: "", file.length())
                )
            } else {
                error = "待发送附件已失效，请重新选择"
            }
        }
    }

    /**
     * Buffered events are replayed in order into the new sink before a flagged resync triggers one
     * reconnect.
     */
    fun bindStream(events: (String, JSONObject) -> Unit, reconnect: () -> Unit) {
        eventSink = events
        reconnectSink = reconnect
        while (waitingEvents.isNotEmpty()) waitingEvents.removeFirst().let { (type, event) -> events(type, event) }
        if (needsResync) {
            needsResync = false
            reconnect()
        }
    }

    fun unbindStream() {
        eventSink = null
        reconnectSink = null
    }

    fun ensureStream(room: String) {
        // The room argument only counts on the first call; later calls leave the existing stream
        // untouched.
        if (stream != null) return
        stream = RoomStream(
            room,
            { type, event ->
                val sink = eventSink
                // Unbound events are buffered until the queue holds 500; after that they are
                // dropped and a resync is flagged instead.
                if (sink != null) sink(type, event)
                else if (waitingEvents.size < 500) waitingEvents.addLast(type to event)
                else needsResync = true
            },
            {
                val reconnect = reconnectSink
                if (reconnect != null) reconnect() else needsResync = true
            },
        ).also { it.connect() }
    }

    fun saveAttachments() {
        // Only path, name and mime are stored; init re-reads the size from the file when
        // restoring.
        saved["attachments"] = pendingAttachments.map { item ->
            Bundle().apply {
                putString("path", item.file.absolutePath)
                putString("name", item.name)
                putString("mime", item.mime)
            }
        }.let(::ArrayList)
        changed()
    }

    /** Discards the staged files and clears the pending list. */
    fun clearAttachments() {
        AttachmentClient.discardStaged(pendingAttachments)
        pendingAttachments.clear()
        saveAttachments()
    }

    fun addAttachments(items: List<PendingAttachment>) {
        pendingAttachments.addAll(items)
        saveAttachments()
    }

    /** Stages picked URIs; the URI list is saved so preparation can resume after recreation. */
    fun prepareUris(context: Context, uris: List<Uri>) {
        // Only one preparation runs at a time; an empty pick does nothing.
        if (preparing || uris.isEmpty()) return
        // Saved before staging so resumePreparation can restart the pick after recreation.
        saved["preparingUris"] = uris.map(Uri::toString).let(::ArrayList)
        preparing = true
        changed()
        viewModelScope.launch {
            try {
                val staged = AttachmentClient.stageUris(context.applicationContext, uris) { name, sentBytes, totalBytes ->
                    preparationText = "正在准备 $name · ${
                        totalBytes.takeIf { it > 0 }?.let { "${sentBytes * 100 / it}%" }
                            ?: AttachmentClient.formatSize(sentBytes)
                    }"
                    changed()
                }
                addAttachments(staged)
                // Files that did staged are still kept; the error only reports the ones that
                // failed.
                if (staged.size != uris.size) error = "所选附件无法读取，请重新选择"
            } catch (exc: Exception) {
                // stageUris has already discarded what it staged from this pick.
                error = exc.message ?: "所选附件无法读取，请重新选择"
            } finally {
                // Cleared in every outcome so resumePreparation does not repeat a finished pick.
                saved["preparingUris"] = ArrayList<String>()
                preparing = false
                preparationText = ""
                changed()
            }
        }
    }

    fun resumePreparation(context: Context) {
        val pending = saved.get<List<String>>("preparingUris").orEmpty().map(Uri::parse)
        if (pending.isNotEmpty() && !preparing) prepareUris(context, pending)
    }

    /** Queues the message with the pending attachments; the send token is reused until the send succeeds. */
    fun send(kind: String, target: String, content: String): Boolean {
        // Returns false so the caller knows nothing was queued.
        if (sending || preparing) return false
        val files = pendingAttachments.toList()
        if (content.isBlank() && files.isEmpty()) return false
        // A failed send leaves the token saved, so a retry enqueues under the same client message
        // id.
        val id = saved.get<String>("sendToken") ?: UUID.randomUUID().toString().also { saved["sendToken"] = it }
        sending = true
        changed()
        viewModelScope.launch {
            try {
                try {
                    // NonCancellable lets the enqueue finish even if viewModelScope is cancelled
                    // when the ViewModel is cleared.
                    withContext(NonCancellable + Dispatchers.IO) {
                        enqueueAttachmentUpload(kind, files, target, content, id)
                    }
                    // The draft is cleared only if its trimmed text still equals what was sent, so
                    // text typed during the send survives.
                    if (draft.trim() == content) { draft = ""; selectionStart = 0; selectionEnd = 0 }
                    // Removes just the sent files; attachments added during the send stay pending.
                    pendingAttachments.removeAll(files.toSet())
                    saved["sendToken"] = null
                    saveAttachments()
                } catch (exc: Exception) { error = exc.message ?: "发送失败" }
            } finally { sending = false; changed() }
        }
        return true
    }

    /** Clears the composer once the upload queue or the local cache has the pending message. */
    fun reconcilePendingSend(kind: String, target: String) {
        if (sending) return
        // Without a saved token there is no unfinished send to match.
        val token = saved.get<String>("sendToken") ?: return
        // Matches the token in the upload queue for the current account and target, or among the
        // last 50 cached messages.
        val acknowledged = AttachmentUploadQueue.snapshots.value.any {
            it.account == Session.username && it.targetKind == kind && it.targetId == target && it.clientMessageId == token
        } || LocalMessageCache.load(kind, target, 50).any {
            it.optString("client_message_id") == token
        }
        if (!acknowledged) return
        draft = ""
        selectionStart = 0
        selectionEnd = 0
        pendingAttachments.clear()
        saveAttachments()
        saved["sendToken"] = null
        error = ""
    }

    private fun changed() { _composer.value++ }

    override fun onCleared() {
        // The stream is closed after unbinding, so any late callback only buffers or flags a
        // resync.
        unbindStream(); stream?.close(); stream = null
        // Staged files are left on disk while a send or preparation may still be using them.
        if (!sending && !preparing) AttachmentClient.discardStaged(pendingAttachments)
    }
}
