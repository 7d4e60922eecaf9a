/*
 * Renders a chat history in a RecyclerView as three row kinds (the current user's messages, other
 * people's messages and AI replies), binding each row from a ChatMessage in the shared `messages`
 * list. Every row can open an action dialog, either by long press or by tapping its time label.
 * Per-type bind methods show inline buttons that call back through Callbacks, and skin or
 * font-scale checks may then hide those buttons. The mutator methods at the bottom change
 * `messages` and send the matching notify call in the same step. The flags `regenAvailable`,
 * `speechPlaying` and `activeSpeechMsgId` are only read during binding, so the affected rows must
 * be rebound before a change to them appears.
 */
package top.aldavo.app.ui.chat

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import io.noties.markwon.Markwon

import top.aldavo.app.R
import top.aldavo.app.core.AttachmentViews
import top.aldavo.app.core.AvatarView
import top.aldavo.app.core.Session
import top.aldavo.app.core.SkinLayouts
import top.aldavo.app.core.SkinManager
import top.aldavo.app.core.Ui
import top.aldavo.app.databinding.ItemMsgAiBinding
import top.aldavo.app.databinding.ItemMsgOtherBinding
import top.aldavo.app.databinding.ItemMsgUserBinding

/**
 * `messages` is public and mutable, so code that edits it directly must send its own notify calls.
 * `setAll`, `prepend`, `append`, `upsert`, `removeJob` and `removeIds` each pair their change with
 * a notification.
 */
@SuppressLint("NotifyDataSetChanged")
class MessageAdapter(
    private val markwon: Markwon,
    private val callbacks: Callbacks,
    val messages: MutableList<ChatMessage> = mutableListOf(),
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        const val TYPE_USER = 0
        const val TYPE_OTHER = 1
        const val TYPE_AI = 2
    }

    /** 最后一条 AI 消息是否允许重新生成 */
    var regenAvailable: Boolean = false

    /** 语音播报的播放状态，用于 AI 消息气泡上的播报按钮 UI */
    var speechPlaying: Boolean = false
    /**
     * -1 means no message is being spoken. Only the AI row whose id matches this value, while
     * `speechPlaying` is true, shows the pause label.
     */
    var activeSpeechMsgId: Long = -1

    /** 全局气泡字号（sp）。改动时需要 notifyDataSetChanged() 让可见气泡重绑定以生效。 */
    var textSizeSp: Float = 15f
        set(value) {
            // Setting the same size again returns before the full rebind.
            if (field == value) return
            field = value
            notifyDataSetChanged()
        }

    override fun getItemViewType(position: Int): Int {
        val m = messages[position]
        return when {
            // `isAi` is tested first, so an AI reply is always an AI row even when its speaker
            // equals the logged-in username.
            m.isAi -> TYPE_AI
            m.speaker == Session.username -> TYPE_USER
            else -> TYPE_OTHER
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(parent.context)
        // Any view type other than USER or OTHER falls through to the AI layout.
        val holder: RecyclerView.ViewHolder = when (viewType) {
            TYPE_USER -> UserVH(ItemMsgUserBinding.inflate(inf, parent, false))
            TYPE_OTHER -> OtherVH(ItemMsgOtherBinding.inflate(inf, parent, false))
            else -> AiVH(ItemMsgAiBinding.inflate(inf, parent, false))
        }
        // 标记整行禁用按压动效
        holder.itemView.setTag(R.id.motion_press_disabled, true)
        // 为不同类型的气泡文本也标记禁用按压动效
        when (holder) {
            is UserVH -> holder.b.bubbleText.setTag(R.id.motion_press_disabled, true)
            is OtherVH -> holder.b.bubbleText.setTag(R.id.motion_press_disabled, true)
            is AiVH -> {
                holder.b.bubbleText.setTag(R.id.motion_press_disabled, true)
                holder.b.thinkText.setTag(R.id.motion_press_disabled, true)
            }
        }
        // 按当前皮肤适配消息行布局
        SkinLayouts.adaptMessageRow(holder.itemView)
        return holder
    }

    override fun getItemCount() = messages.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val m = messages[position]
        when (holder) {
            is UserVH -> bindUser(holder, m, position)
            is OtherVH -> bindOther(holder, m)
            is AiVH -> bindAi(holder, m, position)
        }
        // Holders are recycled, so the listeners are set again on every bind. The message is
        // captured at bind time, but the position is read when the click happens, so rows inserted
        // above it are counted.
        holder.itemView.setOnLongClickListener {
            showActions(holder.itemView, m, holder.bindingAdapterPosition); true
        }
        holder.itemView.findViewById<TextView?>(R.id.msgTime)?.let { time ->
            time.minHeight = (48 * time.resources.displayMetrics.density).toInt()
            time.minWidth = time.minHeight
            time.contentDescription = "消息时间，点击打开消息操作"
            time.setOnClickListener { showActions(holder.itemView, m, holder.bindingAdapterPosition) }
        }
        // 纸质/编辑/控制台皮肤上隐藏内联操作按钮，操作改由长按对话框提供
        val skinId = SkinManager.current().id
        val plainLayout = setOf("paper", "editorial", "console").contains(skinId)
        // 系统字体缩放 >1.3 时，小按钮点不准，把操作折叠进长按对话框（长按仍可打开）
        val bigFont = holder.itemView.resources.configuration.fontScale > 1.3f
        // `bindUser` and `bindAi` first make `msgActions` visible, so this hide has to run after
        // the per-type bind to take effect.
        if (plainLayout || bigFont) {
            holder.itemView.findViewById<View?>(R.id.msgActions)?.visibility = View.GONE
            holder.itemView.contentDescription =
                "${m.displayName.ifBlank { m.speaker }}，长按消息区域可打开操作"
        }
    }

    private fun showActions(anchor: View, m: ChatMessage, position: Int) {
        // Labels and actions are kept as pairs so that the index chosen in the dialog maps
        // straight back to its action.
        val items = mutableListOf<Pair<String, () -> Unit>>()
        items.add("复制文字" to {
            val cm = anchor.context.getSystemService(
                android.content.Context.CLIPBOARD_SERVICE
            ) as android.content.ClipboardManager
            cm.setPrimaryClip(android.content.ClipData.newPlainText("消息", m.content))
        })
        // An AI reply belongs to whoever triggered the generation, and a human message belongs to
        // its speaker.
        val mine = (if (m.isAi) m.generatedBy else m.speaker) == Session.username
        if (mine && !m.pending && !callbacks.isAiGenerating()) {
            items.add("更改消息" to { callbacks.onEdit(m) })
            items.add("删除消息" to { callbacks.onDelete(m) })
            // 撤回消息：仅当该消息是最后一条非 AI 消息时允许
            if (!m.isAi) {
                // For rows [user, ai, user], the last non-AI index is 2, so only the third row
                // offers recall.
                val lastHumanIndex = messages.indexOfLast { !it.isAi }
                if (position == lastHumanIndex) {
                    items.add("撤回消息" to { callbacks.onRecall(m) })
                }
            }
        }
        if (m.isAi && m.hasVoice && !m.pending) {
            items.add("语音播报" to { callbacks.onSpeech(m, anchor.findViewById(R.id.actionSpeech)) })
        }
        // Regenerate is offered only on the final row of the whole list.
        if (m.isAi && regenAvailable && position == messages.lastIndex && !m.pending && !callbacks.isAiGenerating()) {
            items.add("重新生成" to { callbacks.onRegen() })
        }
        MaterialAlertDialogBuilder(anchor.context)
            .setTitle("消息操作")
            .setItems(items.map { it.first }.toTypedArray()) { _, which ->
                items[which].second()
            }
            .setNegativeButton("关闭", null)
            .show()
    }

    private fun timeLabel(m: ChatMessage): String {
        // A pending message with a local job shows its upload status instead of a time. Any state
        // not listed here shows as uploading with its progress.
        if (m.pending && m.localJobId.isNotBlank()) {
            return when (m.uploadState) {
                "ready_to_send" -> "上传完成 · 等待发送"
                "sending" -> "正在发送…"
                "waiting_network" -> "等待网络 · ${m.uploadProgress}%"
                "paused_auth" -> "登录状态失效 · 点附件重试"
                "failed" -> "上传失败 · ${m.uploadError.ifBlank { "点附件重试" }}"
                else -> "正在上传 · ${m.uploadProgress}%"
            }
        }
        var t = Ui.formatTime(m.timestamp)
        if (m.editedAt != null) t += " (已更改)"
        if (m.summarized) t += " (已摘要)"
        // For a message that was edited and summarized, this gives "<time> (已更改) (已摘要)  ⋯".
        return "$t  ⋯"
    }

    private fun bindUser(h: UserVH, m: ChatMessage, position: Int) {
        // The visibility is reset because an earlier bind of this recycled holder may have hidden
        // the action bar.
        h.b.msgActions.visibility = View.VISIBLE
        h.b.speakerName.text = m.displayName.ifBlank { "我" }
        h.b.avatar.bind(m.displayName.ifBlank { m.speaker }, m.avatarPath)
        h.b.bubbleText.text = m.content
        h.b.bubbleText.setTextSize(textSizeSp)
        // A blank text hides the bubble, so a message with only attachments shows just the
        // attachments.
        h.b.bubbleText.visibility = if (m.content.isBlank()) View.GONE else View.VISIBLE
        AttachmentViews.bind(h.b.attachmentsContainer, m.attachments)
        h.b.msgTime.text = timeLabel(m)

        // 撤回操作仅最后一条非 AI 消息可用
        val lastHumanIndex = messages.indexOfLast { !it.isAi }
        // This uses the same last-non-AI rule as the dialog. `append` rebinds the old last human
        // row so its recall button goes away.
        val canRecall = position == lastHumanIndex && !m.isAi
        h.b.actionRecall.visibility =
            if (canRecall && !callbacks.isAiGenerating() && !m.pending) View.VISIBLE else View.GONE

        // 编辑/删除按钮：仅本消息"发送完成"才显示
        h.b.actionEdit.visibility = if (m.pending) View.GONE else View.VISIBLE
        h.b.actionDelete.visibility = if (m.pending) View.GONE else View.VISIBLE

        h.b.actionRecall.setOnClickListener { callbacks.onRecall(m) }
        h.b.actionEdit.setOnClickListener { callbacks.onEdit(m) }
        h.b.actionDelete.setOnClickListener { callbacks.onDelete(m) }
    }

    /**
     * Other people's rows get no action buttons, and their actions come only from the dialog.
     */
    private fun bindOther(h: OtherVH, m: ChatMessage) {
        h.b.avatar.bind(m.displayName.ifBlank { m.speaker }, m.avatarPath)
        h.b.avatar.setOnClickListener { callbacks.onUserAvatarClick(m) }
        h.b.speakerName.text = m.displayName.ifBlank { m.speaker }
        h.b.bubbleText.text = m.content
        h.b.bubbleText.setTextSize(textSizeSp)
        h.b.bubbleText.visibility = if (m.content.isBlank()) View.GONE else View.VISIBLE
        AttachmentViews.bind(h.b.attachmentsContainer, m.attachments)
        h.b.msgTime.text = timeLabel(m)
    }

    private fun bindAi(h: AiVH, m: ChatMessage, position: Int) {
        h.b.msgActions.visibility = View.VISIBLE
        h.b.avatar.bind(m.displayName.ifBlank { m.speaker }, m.avatarPath)
        // The listener is cleared when `roleId` is blank, so a recycled holder does not keep the
        // click handler of an earlier AI row.
        if (m.roleId.isNotBlank()) {
            h.b.avatar.setOnClickListener { callbacks.onAiAvatarClick(m) }
        } else {
            h.b.avatar.setOnClickListener(null)
        }
        h.b.speakerName.text = m.displayName.ifBlank { m.speaker }

        // 思考气泡
        val r = m.reasoning
        if (!r.isNullOrBlank()) {
            h.b.thinkBox.visibility = View.VISIBLE
            // A `thinkMs` of 2500 shows as "思考过程 · 2.5s".
            h.b.thinkLabel.text = if (m.thinkMs > 0)
                "思考过程 · ${(m.thinkMs / 1000.0)}s" else "思考过程"
            h.b.thinkText.text = m.reasoning
            h.b.thinkText.visibility =
                if (m.reasoningExpanded) View.VISIBLE else View.GONE
            h.b.thinkChevron.text = if (m.reasoningExpanded) "▼" else "▶"
            // The toggle writes into the message itself and updates the views directly without a
            // notify. The state then survives rebinds, and it survives `setAll` through the
            // carried-over flags.
            h.b.thinkHeader.setOnClickListener {
                m.reasoningExpanded = !m.reasoningExpanded
                h.b.thinkText.visibility =
                    if (m.reasoningExpanded) View.VISIBLE else View.GONE
                h.b.thinkChevron.text = if (m.reasoningExpanded) "▼" else "▶"
            }
        } else {
            h.b.thinkBox.visibility = View.GONE
        }

        // 主文本（Markdown）
        if (m.content.isBlank() && m.pending) {
            // While the reply streams in with no text yet, an ellipsis placeholder is shown
            // instead of Markdown.
            h.b.bubbleText.text = "…"
        } else {
            markwon.setMarkdown(h.b.bubbleText, m.content)
        }
        h.b.bubbleText.setTextSize(textSizeSp)
        h.b.bubbleText.visibility =
            if (m.content.isBlank() && !m.pending) View.GONE else View.VISIBLE

        AttachmentViews.bind(h.b.attachmentsContainer, m.attachments)
        h.b.msgTime.text = timeLabel(m)

        // 操作按钮
        val mine = (m.generatedBy == Session.username)
        h.b.actionSpeech.visibility =
            if (m.hasVoice && !m.pending) View.VISIBLE else View.GONE
        h.b.actionSpeech.text =
            if (m.id == activeSpeechMsgId && speechPlaying) "⏸ 暂停" else "🔊 播报"
        // This is true for the last row of the list, and regenerate depends on it together with
        // `regenAvailable`.
        val isLastAi = position == itemCount - 1
        h.b.actionRegen.visibility =
            if (regenAvailable && isLastAi && !m.pending && !callbacks.isAiGenerating()) View.VISIBLE else View.GONE
        h.b.actionEdit.visibility =
            if (mine && !m.pending) View.VISIBLE else View.GONE
        // 删除按钮：仅由自己触发生成且不在等待中时显示
        h.b.actionDelete.visibility =
            if (mine && !m.pending) View.VISIBLE else View.GONE

        h.b.actionSpeech.setOnClickListener { callbacks.onSpeech(m, it) }
        h.b.actionRegen.setOnClickListener { callbacks.onRegen() }
        h.b.actionEdit.setOnClickListener { callbacks.onEdit(m) }
        h.b.actionDelete.setOnClickListener { callbacks.onDelete(m) }
    }

    /**
     * The expanded reasoning state is carried over by id. If message 7 was expanded before and the
     * new list holds a message 7, that message opens expanded.
     */
    fun setAll(list: List<ChatMessage>) {
        val expandedReasoningIds = messages
            .filter { it.reasoningExpanded }
            .map { it.id }
            .toSet()
        messages.clear()
        list.forEach { message ->
            if (message.id in expandedReasoningIds) message.reasoningExpanded = true
        }
        messages.addAll(list)
        notifyDataSetChanged()
    }

    fun prepend(older: List<ChatMessage>): Int {
        // An incoming message is dropped if its server id is already present, or if its non-blank
        // client id is. Blank client ids never cause a match.
        val seenServerIds = messages.map { it.id }.toHashSet()
        val seenClientIds = messages.mapNotNull { it.clientMessageId.takeIf { id -> id.isNotBlank() } }.toHashSet()
        val fresh = older.filter {
            !seenServerIds.contains(it.id) &&
                (it.clientMessageId.isBlank() || !seenClientIds.contains(it.clientMessageId))
        }
        // The count of inserted rows is returned, and 0 means nothing changed.
        if (fresh.isEmpty()) return 0
        messages.addAll(0, fresh)
        notifyItemRangeInserted(0, fresh.size)
        return fresh.size
    }

    fun append(m: ChatMessage): Int {
        // The rows that were last, and last non-AI, lose their regenerate and recall buttons.
        val previous = setOf(messages.lastIndex, messages.indexOfLast { !it.isAi }).filter { it >= 0 }
        messages.add(m)
        notifyItemInserted(messages.size - 1)
        previous.forEach(::notifyItemChanged)
        return messages.lastIndex
    }

    fun indexOfId(id: Long): Int = messages.indexOfFirst { it.id == id }
    /**
     * A blank id returns -1 at once, so messages without a client id never match each other.
     */
    fun indexOfClientId(id: String): Int =
        if (id.isBlank()) -1 else messages.indexOfFirst { it.clientMessageId == id }

    /**
     * Only the notify is sent here; the caller must already have changed the message at this
     * index.
     */
    fun updateAt(index: Int) {
        notifyItemChanged(index)
    }

    fun upsert(m: ChatMessage): Int {
        // The client id is tried before the server id, so a locally created message is replaced by
        // its server echo in place. A message found by neither is appended.
        var idx = indexOfClientId(m.clientMessageId)
        if (idx < 0) idx = indexOfId(m.id)
        if (idx >= 0) {
            // The existing row's expanded flag is copied onto the incoming object, because that
            // object replaces the old one.
            m.reasoningExpanded = messages[idx].reasoningExpanded
            messages[idx] = m
            notifyItemChanged(idx)
            return idx
        }
        return append(m)
    }

    fun removeJob(jobId: String) {
        if (jobId.isBlank()) return
        // Only the first message with this job id is removed.
        val idx = messages.indexOfFirst { it.localJobId == jobId }
        if (idx >= 0) {
            messages.removeAt(idx)
            notifyItemRemoved(idx)
        }
    }

    fun removeIds(ids: Set<Long>) {
        val before = messages.size
        // A full refresh is used because the removed rows may be scattered. No notify is sent when
        // nothing matched.
        messages.removeAll { it.id in ids }
        if (messages.size != before) notifyDataSetChanged()
    }

    /* ===================== ViewHolders ===================== */

    class UserVH(val b: ItemMsgUserBinding) : RecyclerView.ViewHolder(b.root)
    /**
     * Each holder just exposes its view binding as `b` for the bind methods.
     */
    class OtherVH(val b: ItemMsgOtherBinding) : RecyclerView.ViewHolder(b.root)
    class AiVH(val b: ItemMsgAiBinding) : RecyclerView.ViewHolder(b.root)

    /** 消息操作回调接口。 */
    interface Callbacks {
        /**
         * Every action, whether from the inline buttons or the dialog, goes through these
         * callbacks.
         */
        fun onEdit(msg: ChatMessage)
        fun onDelete(msg: ChatMessage)
        fun onRecall(msg: ChatMessage)
        fun onSpeech(msg: ChatMessage, anchor: View)
        fun onRegen()
        fun onAiAvatarClick(msg: ChatMessage)
        fun onUserAvatarClick(msg: ChatMessage)
        /**
         * This is checked at bind time and when the dialog opens, so button visibility stays as it
         * was until the row is rebound.
         */
        fun isAiGenerating(): Boolean
    }
}
