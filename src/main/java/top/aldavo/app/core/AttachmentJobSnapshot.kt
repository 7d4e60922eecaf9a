package top.aldavo.app.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** An immutable view of one upload-queue job, as published to the UI and notifications. */
data class AttachmentJobSnapshot(
    val jobId: String,
    val clientMessageId: String,
    val localId: Long,
    val account: String,
    val targetKind: String,
    val targetId: String,
    val content: String,
    val state: String,
    val progress: Int,
    val error: String,
    val createdAt: Long,
    val attachments: JSONArray,
    val resultMessage: JSONObject?,
) {
    /** Still moving or about to: the notification stays ongoing and offers cancel. */
    val isActive: Boolean
        get() = state in setOf("queued", "preparing", "uploading", "waiting_network", "ready_to_send", "sending")

    /**
     * The pending chat row shown until the server message replaces it: a negative local id, the
     * sender, an ISO-8601 timestamp of createdAt, and the upload state both on the row and on each
     * attachment.
     */
    fun placeholderJson(): JSONObject {
        val sender = Session.currentUser?.takeIf { account == Session.username }
        return JSONObject()
            .put("id", localId)
            .put("speaker", account)
            .put("display_name", sender?.optString("display_name")?.ifBlank { null } ?: account)
            .put("avatar", sender?.optString("avatar").orEmpty())
            .put("is_ai", false)
            .put("content", content)
            .put("timestamp", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(Date(createdAt)))
            .put("turn_id", localId.toString())
            .put("revision", 1)
            .put("pending", true)
            .put("client_message_id", clientMessageId)
            .put("local_job_id", jobId)
            .put("upload_state", state)
            .put("upload_progress", progress)
            .put("upload_error", error)
            .put("attachments", attachments)
    }
}
