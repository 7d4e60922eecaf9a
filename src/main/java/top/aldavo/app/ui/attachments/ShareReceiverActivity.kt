/*
 * Receives a system share, copies up to ten shared URIs into staged attachments while showing
 * progress, then loads DM conversations and friends into a pick list. Tapping a row selects a
 * recipient and enables send. Send hands the staged files and the shared text to the background
 * upload queue, then closes the page. The fields staged, selected and enqueued are shared by the
 * loading code, the row clicks, the send path and onDestroy. That last one deletes staged files
 * unless the queue has taken them.
 */
package top.aldavo.app.ui.attachments

import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import top.aldavo.app.R
import top.aldavo.app.core.Api
import top.aldavo.app.core.AttachmentClient
import top.aldavo.app.core.PendingAttachment
import top.aldavo.app.core.Session
import top.aldavo.app.core.SkinActivity
import top.aldavo.app.core.Ui
import top.aldavo.app.core.enqueueAttachmentUpload
import top.aldavo.app.core.skinColor
import top.aldavo.app.databinding.ActivityShareReceiverBinding
import top.aldavo.app.databinding.ItemConversationBinding

/**
 * 系统分享入口。暂存分享的附件，随后加入后台上传队列发送给所选私信对象。
 */
class ShareReceiverActivity : SkinActivity() {
  private lateinit var binding: ActivityShareReceiverBinding
  private lateinit var adapter: TargetAdapter

  /**
   * Backing list the adapter reads directly; it is replaced only in loadTargets, which then
   * notifies the adapter.
   */
  private val targets = mutableListOf<Target>()
  /**
   * Files copied from the share; this page owns them, and onDestroy deletes them, until
   * enqueueShare hands them to the queue and clears this list.
   */
  private var staged: List<PendingAttachment> = emptyList()
  private var sharedText: String = ""
  /**
   * Null until a row is tapped; enqueueShare does nothing while it is null.
   */
  private var selected: Target? = null
  /**
   * Set before the enqueue coroutine starts, so destroying the page during the IO step keeps the
   * files; reset to false if enqueueing throws.
   */
  private var enqueued = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = ActivityShareReceiverBinding.inflate(layoutInflater)
    setContentView(binding.root)

    adapter = TargetAdapter()
    binding.targetsList.layoutManager = LinearLayoutManager(this)
    binding.targetsList.adapter = adapter
    binding.closeButton.setOnClickListener { finish() }
    binding.sendButton.setOnClickListener { enqueueShare() }

    // Checked before any staging, so a logged-out exit leaves staged empty and onDestroy has
    // nothing to delete.
    if (!Session.isLoggedIn()) {
      Ui.toast(this, "请先登录 AI Party 后再从系统分享")
      finish()
      return
    }
    // lifecycleScope runs on the main thread and is cancelled on destroy, so prepare and
    // loadTargets set views directly.
    lifecycleScope.launch { prepare() }
  }

  private suspend fun prepare() {
    try {
      sharedText = intent.getStringExtra(Intent.EXTRA_TEXT).orEmpty().trim()
      val uris = extractUris(intent)
      // Only a warning: the first ten URIs are still staged and the rest are dropped.
      if (uris.size > 10) {
        Ui.toast(this, "每条消息最多发送 10 个附件，已忽略其余文件")
      }
      // The progress callback is wrapped in runOnUiThread. Example: 512000 of 2048000 bytes shows
      // 25%; when total is 0 the copied size is shown instead.
      staged = AttachmentClient.stageUris(this, uris.take(10)) { name, copied, total ->
        runOnUiThread {
          binding.statusText.text = "正在准备 ${name} · ${if (total > 0L) "${copied * 100 / total}%" else AttachmentClient.formatSize(copied)}"
        }
      }
      // With blank text and no files, the target list is never loaded and send stays disabled.
      if (staged.isEmpty() && sharedText.isBlank()) {
        binding.statusText.text = "没有可发送的内容"
        binding.sendButton.isEnabled = false
        return
      }
      // Summary example: no text and five files a to e gives "5 个文件 · a、b、c 等"; shared text, cut
      // to 60 characters, comes first on its own line.
      binding.shareSummary.text = buildString {
        if (sharedText.isNotBlank()) append(sharedText.take(60))
        if (staged.isNotEmpty()) {
          if (isNotEmpty()) append("\n")
          append("${staged.size} 个文件 · ${staged.take(3).joinToString("、") { it.name }}")
          if (staged.size > 3) append(" 等")
        }
      }
      loadTargets()
    } catch (e: Exception) {
      binding.statusText.text = e.message ?: "读取分享内容失败"
      binding.sendButton.isEnabled = false
    }
  }

  private suspend fun loadTargets() {
    // Both requests are started before either is awaited, and coroutineScope waits for both.
    coroutineScope {
      binding.statusText.text = "正在加载私信列表…"
      // runCatching turns a failed request or a non-object reply into an empty list, so one source
      // failing still lets the other fill the list.
      val conversations = async {
        runCatching { Api.asObj(Api.get("/api/dms")) }.getOrNull()
          ?.optJSONArray("conversations")?.let(Api::objects).orEmpty()
      }
      val friends = async {
        runCatching { Api.asObj(Api.get("/api/friends")) }.getOrNull()
          ?.optJSONArray("friends")?.let(Api::objects).orEmpty()
      }

      // Keyed by username: conversation rows come first in server order, and a friend who already
      // has a conversation is skipped.
      val items = LinkedHashMap<String, Target>()
      conversations.await().forEach { obj ->
        val peer = obj.optString("peer")
        // Blank peers and the current user are not offered as targets.
        if (peer.isBlank() || peer == Session.username) return@forEach
        val last = obj.optJSONObject("last_message") ?: JSONObject()
        val mine = last.optString("speaker") == Session.username
        // Preview example: the user's own last message "hi" gives "我：hi"; blank content with
        // attachments gives "[附件]", otherwise "私信会话".
        val preview = buildString {
          if (mine) append("我：")
          append(last.optString("content").ifBlank { if ((last.optJSONArray("attachments")?.length() ?: 0) > 0) "[附件]" else "私信会话" })
        }
        items[peer] = Target(
          username = peer,
          display = obj.optString("display_name").ifBlank { peer },
          avatar = obj.optString("avatar").ifBlank { null },
          online = obj.optBoolean("online"),
          preview = preview,
          time = Ui.formatTime(last.optString("timestamp")),
        )
      }
      // Friends without a conversation are appended with an online-state preview and no time.
      friends.await().forEach { obj ->
        val username = obj.optString("username")
        if (username.isBlank() || username == Session.username || items.containsKey(username)) return@forEach
        items[username] = Target(
          username = username,
          display = obj.optString("display_name").ifBlank { username },
          avatar = obj.optString("avatar").ifBlank { null },
          online = obj.optBoolean("online"),
          preview = if (obj.optBoolean("online")) "在线" else "好友 · 离线",
          time = "",
        )
      }
      targets.clear()
      targets += items.values
      adapter.notifyDataSetChanged()
      binding.statusText.text = if (targets.isEmpty()) "还没有可发送的私信对象" else "选择一位私信对象"
    }
  }

  private fun enqueueShare() {
    // Guards taps before a row is chosen.
    val target = selected ?: return
    // Both buttons stay off while enqueuing, so it cannot run twice. The files are the queue's from
    // here on, so a page closed by back or recreated meanwhile leaves them; a failure hands them back.
    binding.sendButton.isEnabled = false
    binding.closeButton.isEnabled = false
    binding.statusText.text = "正在加入后台上传队列…"
    enqueued = true
    lifecycleScope.launch {
      try {
        // Runs on the IO dispatcher with kind "dm", the staged files, the recipient's username and
        // the shared text.
        withContext(Dispatchers.IO) { enqueueAttachmentUpload("dm", staged, target.username, sharedText) }
        // Clearing this as well means a later onDestroy has nothing to delete.
        staged = emptyList()
        binding.statusText.text = "已加入后台上传，离开此页也会继续"
        binding.selectedTarget.text = "发送给：${target.display}"
        binding.sendButton.text = "已开始发送"
        Ui.toast(this@ShareReceiverActivity, "正在发送给 ${target.display}")
        // Finishes after 700 ms, so the status and toast are seen before the page closes.
        binding.root.postDelayed({ finish() }, 700)
      } catch (e: Exception) {
        enqueued = false
        binding.statusText.text = e.message ?: "发送失败"
        binding.sendButton.isEnabled = true
        binding.closeButton.isEnabled = true
        binding.sendButton.text = "重试"
      }
    }
  }

  override fun onDestroy() {
    // Deletes each staged file plus the two sidecar files named after it in the same directory.
    if (!enqueued) staged.forEach {
      it.file.delete()
      File(it.file.parentFile, "${it.file.name}.upload.json").delete()
      File(it.file.parentFile, "${it.file.name}.ready.json").delete()
    }
    super.onDestroy()
  }

  /**
   * Collects URIs from the multiple-item stream list, the single stream extra and clipData. On API
   * 33 and up the typed getters are used. distinct drops a URI that appears both as an extra and
   * in clipData.
   */
  private fun extractUris(intent: Intent): List<Uri> {
    val out = mutableListOf<Uri>()
    if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
      val list = if (Build.VERSION.SDK_INT >= 33) {
        intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM, Uri::class.java)
      } else {
        @Suppress("DEPRECATION") intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
      }
      list?.let(out::addAll)
    }
    if (intent.action == Intent.ACTION_SEND) {
      val one = if (Build.VERSION.SDK_INT >= 33) {
        intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
      } else {
        @Suppress("DEPRECATION") intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
      }
      one?.let(out::add)
    }
    intent.clipData?.let { clip ->
      for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let(out::add)
    }
    return out.distinct()
  }

  /**
   * One pickable recipient; time is empty for friends with no conversation.
   */
  private data class Target(
    val username: String,
    val display: String,
    val avatar: String?,
    val online: Boolean,
    val preview: String,
    val time: String,
  )

  private inner class TargetAdapter : RecyclerView.Adapter<TargetVH>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TargetVH =
      TargetVH(ItemConversationBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = targets.size

    /**
     * The selected row gets the accent_soft tint. Once any row is selected, the others drop to
     * 0.72 alpha.
     */
    override fun onBindViewHolder(holder: TargetVH, position: Int) {
      val item = targets[position]
      holder.b.avatar.bind(item.display, item.avatar, item.online)
      holder.b.name.text = item.display
      holder.b.preview.text = item.preview
      holder.b.time.text = item.time
      holder.b.unreadPill.visibility = View.GONE
      val isSelected = selected?.username == item.username
      holder.b.root.backgroundTintList = ColorStateList.valueOf(
        skinColor(this@ShareReceiverActivity, if (isSelected) R.color.accent_soft else R.color.bg_card),
      )
      holder.b.root.alpha = if (selected == null || isSelected) 1f else 0.72f
      // Selecting a row is the only place send is enabled before enqueueing.
      holder.b.root.setOnClickListener {
        val previous = selected?.username
        selected = item
        binding.selectedTarget.text = "发送给：${item.display}"
        binding.sendButton.isEnabled = true
        binding.statusText.text = "已选择 ${item.display}"
        // The first choice dims every other row, so all are redrawn; later only the previously
        // selected row and the new row.
        if (previous == null) notifyItemRangeChanged(0, itemCount)
        else targets.indexOfFirst { it.username == previous }.takeIf { it >= 0 }?.let(::notifyItemChanged)
        notifyItemChanged(position)
      }
    }
  }

  /**
   * Holds the inflated conversation-row binding.
   */
  private class TargetVH(val b: ItemConversationBinding) : RecyclerView.ViewHolder(b.root)
}
