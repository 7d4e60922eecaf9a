/*
 * Shows an image attachment full screen from JSON metadata passed as an Intent extra, or queues a
 * download when no local copy exists. onCreate parses the metadata and builds a black FrameLayout
 * holding the image, a spinner, a back button and a save button. It then looks for a file: the
 * "local_path" entry if that file exists, otherwise AttachmentClient's cache. A found file is
 * loaded with Glide and saving is enabled. With no file, an "open" download is queued and the
 * activity closes. Saving uses AttachmentSaveActivity before Android 10 and the queue's "public"
 * mode from Android 10 on.
 */
package top.aldavo.app.ui.attachments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import com.bumptech.glide.Glide
import java.io.File
import org.json.JSONObject
import top.aldavo.app.R
import top.aldavo.app.core.AttachmentClient
import top.aldavo.app.core.AttachmentDownloadQueue
import top.aldavo.app.core.SkinActivity
import top.aldavo.app.core.Ui

class AttachmentImageActivity : SkinActivity() {
    private lateinit var meta: JSONObject

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string, which fails to parse, so missing or malformed
        // metadata closes the activity before any view is built.
        val parsed = runCatching { JSONObject(intent.getStringExtra(EXTRA_META).orEmpty()) }.getOrNull()
        if (parsed == null) {
            finish()
            return
        }
        meta = parsed
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        val imageView = ImageView(this).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = meta.optString("name").ifBlank { "完整图片" }
        }
        root.addView(imageView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        val progress = ProgressBar(this)
        root.addView(progress, FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER))

        val backButton = ImageButton(this).apply {
            setImageResource(R.drawable.ic_back)
            setBackgroundColor(Color.TRANSPARENT)
            setColorFilter(Color.WHITE)
            contentDescription = "返回"
            setOnClickListener { finish() }
        }
        root.addView(backButton, FrameLayout.LayoutParams(dp(52), dp(52), Gravity.START or Gravity.TOP).apply {
            topMargin = dp(12)
            leftMargin = dp(8)
        })

        val saveButton = Button(this).apply {
            text = "保存到相册"
            // Stays disabled until a local file has been found and handed to Glide, so saving is
            // not offered while no image is shown.
            isEnabled = false
            setOnClickListener {
                // A blank "id" means the attachment has no server identity yet, so saving is
                // refused with a request to wait for the upload.
                if (meta.optString("id").isBlank()) {
                    Ui.toast(this@AttachmentImageActivity, "请等待附件上传完成后再保存")
                    return@setOnClickListener
                }
                // Before Android 10 the user picks the destination through the document picker
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    AttachmentSaveActivity.start(this@AttachmentImageActivity, meta)
                } else {
                    try {
                        AttachmentDownloadQueue.enqueue(meta, "public")
                        Ui.toast(this@AttachmentImageActivity, "已加入后台保存")
                    } catch (e: Exception) {
                        // Any exception from the queue is shown to the user, with a generic text
                        // when it has no message.
                        Ui.toast(this@AttachmentImageActivity, e.message ?: "无法创建保存任务")
                    }
                }
            }
        }
        root.addView(saveButton, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dp(48), Gravity.END or Gravity.BOTTOM).apply {
            rightMargin = dp(18)
            bottomMargin = dp(24)
        })
        setContentView(root)

        // "local_path" is used only when it is non-blank and the file still exists on disk;
        // otherwise the cache lookup decides.
        val localFile = meta.optString("local_path").takeIf { it.isNotBlank() }?.let { File(it) }?.takeIf { it.exists() }
            ?: AttachmentClient.cachedFile(this, meta, false)
        if (localFile == null) {
            runCatching {
                AttachmentDownloadQueue.enqueue(meta, "open")
            }.onSuccess {
                Ui.toast(this, "原图已加入后台下载，完成后可从通知打开")
            }.onFailure {
                Ui.toast(this, it.message ?: "无法创建下载任务")
            }
            // The activity closes whether or not queuing succeeded, because there is nothing to
            // display; the toast tells the user where to find the result.
            finish()
            return
        }
        Glide.with(this).load(localFile).into(imageView)
        // These run right after the load is started, so the spinner hides before Glide has
        // finished decoding.
        saveButton.isEnabled = true
        progress.visibility = View.GONE
    }

    /**
     * Converts dp to pixels and truncates: at density 2.0, dp(48) gives 96 and dp(18) gives 36.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        private const val EXTRA_META = "attachment_meta"

        fun start(context: Context, meta: JSONObject) {
            val intent = intent(context, meta)
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        // The metadata travels as a JSON string and is parsed again in onCreate.
        fun intent(context: Context, meta: JSONObject): Intent =
            Intent(context, AttachmentImageActivity::class.java).putExtra(EXTRA_META, meta.toString())
    }
}
