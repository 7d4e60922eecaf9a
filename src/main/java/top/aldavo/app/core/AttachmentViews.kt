package top.aldavo.app.core

import android.content.Context
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import kotlinx.coroutines.flow.Flow
import org.json.JSONArray
import org.json.JSONObject
import top.aldavo.app.R
import top.aldavo.app.ui.attachments.AttachmentImageActivity
import top.aldavo.app.ui.attachments.AttachmentSaveActivity

/**
 * 消息里的附件行：已在本机的图片显示缩略图，其余显示名称、大小与传输状态。
 * A tap opens (image viewer or another app), downloads, or retries a failed upload; a long press
 * saves a sent attachment or cancels an unsent message.
 */
object AttachmentViews {
    /** Every change of the download queue; chat screens redraw their attachment rows on it. */
    val downloadJobs: Flow<List<AttachmentDownloadSnapshot>> get() = AttachmentDownloadQueue.snapshots

    fun bind(container: LinearLayout, attachments: JSONArray?) {
        container.removeAllViews()
        val items = Api.objects(attachments)
        container.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        items.forEach { container.addView(row(container.context, it)) }
    }

    private fun row(context: Context, meta: JSONObject): View {
        // Rows of a message still in the upload queue carry local_job_id and local_path.
        val jobId = meta.optString("local_job_id")
        val local = meta.optString("local_path").takeIf { it.isNotBlank() }?.let(::File)?.takeIf(File::exists)
            ?: AttachmentClient.cachedFile(context, meta, true)
        val mime = meta.optString("mime").ifBlank { "application/octet-stream" }
        val image = meta.optBoolean("is_image", mime.startsWith("image/"))
        val view = if (image && local != null) {
            ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                contentDescription = meta.optString("name")
                layoutParams = LinearLayout.LayoutParams(Ui.dp(160, context), Ui.dp(160, context))
                Glide.with(this).load(local).into(this)
            }
        } else {
            TextView(context).apply {
                text = label(meta, jobId, local != null)
                textSize = 13f
                setTextColor(context.skinColor(R.color.text_primary))
                setBackgroundResource(R.drawable.bg_card)
                maxWidth = Ui.dp(260, context)
                val (h, v) = Ui.dp(12, context) to Ui.dp(8, context)
                setPadding(h, v, h, v)
            }
        }
        (view.layoutParams as? LinearLayout.LayoutParams ?: LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
        )).also { it.topMargin = Ui.dp(4, context); view.layoutParams = it }
        view.setOnClickListener { tap(context, meta, jobId, local, mime, image) }
        view.setOnLongClickListener { longPress(context, meta, jobId, image); true }
        return view
    }

    private fun label(meta: JSONObject, jobId: String, onDevice: Boolean): String {
        val head = "📎 ${meta.optString("name").ifBlank { "附件" }} · ${AttachmentClient.formatSize(meta.optLong("size"))}"
        val download = AttachmentDownloadQueue.latestFor(meta.optString("id"))
        val tail = when {
            jobId.isNotBlank() -> when (meta.optString("upload_state")) {
                AttachmentUploadQueue.STATE_FAILED, AttachmentUploadQueue.STATE_PAUSED_AUTH -> "上传未完成，点此重试"
                else -> ""
            }
            download?.state == AttachmentDownloadQueue.STATE_WAITING_NETWORK -> "等待网络"
            download?.state == AttachmentDownloadQueue.STATE_SAVING -> "正在保存"
            download?.isActive == true -> "下载中 ${download.progress}%"
            download?.canRetry == true -> "下载失败，点此重试"
            onDevice -> "已下载"
            download?.state == AttachmentDownloadQueue.STATE_EXPIRED ||
                meta.optString("state").lowercase() in setOf("expired", "cancelled") -> "已过期"
            else -> "点击下载"
        }
        return if (tail.isEmpty()) head else "$head\n$tail"
    }

    private fun tap(context: Context, meta: JSONObject, jobId: String, local: File?, mime: String, image: Boolean) {
        val state = meta.optString("upload_state")
        when {
            jobId.isNotBlank() && state in setOf(AttachmentUploadQueue.STATE_FAILED, AttachmentUploadQueue.STATE_PAUSED_AUTH) ->
                AttachmentUploadQueue.retry(jobId)
            image -> AttachmentImageActivity.start(context, meta)
            local != null -> AttachmentClient.openFile(context, local, mime)
            jobId.isNotBlank() -> Unit
            else -> try {
                AttachmentDownloadQueue.enqueue(meta, AttachmentDownloadQueue.MODE_OPEN)
                Ui.toast(context, "已加入后台下载，完成后可从通知打开")
            } catch (e: Exception) {
                Ui.toast(context, e.message ?: "无法创建下载任务")
            }
        }
    }

    private fun longPress(context: Context, meta: JSONObject, jobId: String, image: Boolean) {
        if (jobId.isNotBlank()) {
            MaterialAlertDialogBuilder(context).setMessage("取消发送这条消息？")
                .setPositiveButton("取消发送") { _, _ -> AttachmentUploadQueue.cancel(jobId) }
                .setNegativeButton("保留", null)
                .show()
            return
        }
        if (meta.optString("id").isBlank()) return
        // Below Android 10 only the system picker can save into shared storage.
        if (Build.VERSION.SDK_INT < 29) {
            AttachmentSaveActivity.start(context, meta)
            return
        }
        MaterialAlertDialogBuilder(context)
            .setItems(arrayOf(if (image) "保存到相册" else "保存到下载目录", "另存为…")) { _, which ->
                if (which == 1) {
                    AttachmentSaveActivity.start(context, meta)
                    return@setItems
                }
                try {
                    AttachmentDownloadQueue.enqueue(meta, AttachmentDownloadQueue.MODE_PUBLIC)
                    Ui.toast(context, "已加入后台保存")
                } catch (e: Exception) {
                    Ui.toast(context, e.message ?: "无法创建保存任务")
                }
            }
            .show()
    }
}
