/*
 * Asks the user for a destination through the system document picker, then queues a "saf" download
 * of the attachment to that URI. onCreate parses the metadata and opens ACTION_CREATE_DOCUMENT
 * with the attachment's type and name. The result callback keeps access to the chosen URI, queues
 * the download and then finishes. The activity sets no layout of its own.
 */
package top.aldavo.app.ui.attachments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import org.json.JSONObject
import top.aldavo.app.core.AttachmentDownloadQueue
import top.aldavo.app.core.SkinActivity
import top.aldavo.app.core.Ui

class AttachmentSaveActivity : SkinActivity() {
    private lateinit var meta: JSONObject
    /**
     * Registered as a field so it exists before the activity starts. meta is assigned in onCreate,
     * including after recreation, before the result is delivered.
     */
    private val createDocument = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val uri = result.data?.data
        // A cancelled picker or a result with no URI simply closes the activity.
        if (result.resultCode != RESULT_OK || uri == null) {
            finish()
            return@registerForActivityResult
        }
        // Only the read and write grant bits from the result are kept, since only granted bits can
        // be made persistable.
        val flags = (result.data?.flags ?: 0) and
            (Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Failure to persist is ignored, and the download is still queued with the URI.
        runCatching { contentResolver.takePersistableUriPermission(uri, flags) }
        try {
            AttachmentDownloadQueue.enqueue(
                meta,
                "saf",
                uri.toString(),
            )
            Ui.toast(this, "已加入后台下载")
        } catch (e: Exception) {
            Ui.toast(this, e.message ?: "无法创建下载任务")
        } finally {
            // Runs whether queuing succeeded or threw, so the activity never stays open after the
            // picker.
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val parsed = runCatching { JSONObject(intent.getStringExtra(EXTRA_META).orEmpty()) }.getOrNull()
        if (parsed == null) {
            finish()
            return
        }
        meta = parsed
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(meta.optString("mime").ifBlank { "application/octet-stream" })
            .putExtra(Intent.EXTRA_TITLE, meta.optString("name").ifBlank { "attachment" })
        // A recreated activity waits for the picker it opened before.
        if (savedInstanceState == null) createDocument.launch(intent)
    }

    companion object {
        private const val EXTRA_META = "attachment_meta"

        fun start(context: Context, meta: JSONObject) {
            context.startActivity(Intent(context, AttachmentSaveActivity::class.java).putExtra(EXTRA_META, meta.toString()))
        }
    }
}
