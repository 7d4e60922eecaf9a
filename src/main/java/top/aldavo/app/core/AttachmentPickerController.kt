package top.aldavo.app.core

import android.content.ActivityNotFoundException
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 私信输入框的附件选择：拍照、相册或文件，选中的内容交给 [ConversationState.prepareUris] 暂存。
 * Built in onCreate, since the result launchers must be registered before the activity starts.
 * A photo is taken into cacheDir/camera (shared through the FileProvider); its path is kept in
 * [ConversationState.cameraPath] so the result still arrives after the activity is recreated.
 */
class AttachmentPickerController(
    private val activity: ComponentActivity,
    private val state: ConversationState,
) {
    private val pickMedia = activity.registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(MAX_ATTACHMENTS),
    ) { add(it) }
    private val pickFiles = activity.registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { add(it) }
    private val takePicture = activity.registerForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val file = state.cameraPath?.let(::File)
        state.cameraPath = null
        if (taken && file != null && file.length() > 0L) add(listOf(AttachmentClient.fileUri(activity, file))) else file?.delete()
    }

    fun show() {
        if (state.preparing) {
            Ui.toast(activity, "正在准备附件，请稍候")
            return
        }
        if (state.pendingAttachments.size >= MAX_ATTACHMENTS) {
            Ui.toast(activity, "每条消息最多发送 $MAX_ATTACHMENTS 个附件")
            return
        }
        MaterialAlertDialogBuilder(activity)
            .setTitle("添加附件")
            .setItems(arrayOf("拍照", "从相册选择", "选择文件")) { _, which ->
                when (which) {
                    0 -> capture()
                    1 -> pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                    else -> pickFiles.launch(arrayOf("*/*"))
                }
            }
            .show()
    }

    private fun capture() {
        val dir = File(activity.cacheDir, "camera").apply { mkdirs() }
        // Earlier photos were staged (copied) already; show() refuses while one is being staged.
        dir.listFiles()?.forEach { it.delete() }
        val file = File(dir, "IMG_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.jpg")
        state.cameraPath = file.absolutePath
        try {
            takePicture.launch(AttachmentClient.fileUri(activity, file))
        } catch (_: ActivityNotFoundException) {
            state.cameraPath = null
            Ui.toast(activity, "没有可用的相机应用")
        }
    }

    private fun add(uris: List<Uri>) {
        if (uris.isEmpty()) return
        val room = MAX_ATTACHMENTS - state.pendingAttachments.size
        if (uris.size > room) Ui.toast(activity, "每条消息最多发送 $MAX_ATTACHMENTS 个附件，已忽略其余文件")
        state.prepareUris(activity, uris.take(room.coerceAtLeast(0)))
    }

    private companion object {
        const val MAX_ATTACHMENTS = 10
    }
}
