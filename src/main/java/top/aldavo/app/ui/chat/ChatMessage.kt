/*
 * Holds one chat message as a mutable data class and builds it from a JSON object keyed in
 * snake_case. Missing keys fall back to empty strings, zero, false or an empty array. Blank
 * optional text becomes null. A companion helper also formats the current time as an ISO-8601
 * string.
 */
package top.aldavo.app.ui.chat

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * All fields are var, so a message can be updated in place. The data-class copy() is shallow, so a
 * copy shares the same attachments JSONArray instance. reasoningExpanded and the upload fields
 * carry client-side state alongside the server data.
 */
data class ChatMessage(
    var id: Long,
    var speaker: String,
    var displayName: String = "",
    var avatarPath: String? = null,
    var isAi: Boolean = false,
    var content: String = "",
    var reasoning: String? = null,
    var reasoningExpanded: Boolean = false,
    var thinkMs: Long = 0L,
    var timestamp: String = "",
    var turnId: String = "",
    var roleId: String = "",
    var hasVoice: Boolean = false,
    var generatedBy: String = "",
    var editedAt: String? = null,
    var summarized: Boolean = false,
    var pending: Boolean = false,
    var revision: Int = 1,
    var clientMessageId: String = "",
    var localJobId: String = "",
    var uploadState: String = "",
    var uploadProgress: Int = 0,
    var uploadError: String = "",
    var attachments: JSONArray = JSONArray(),
) {
    companion object {
        /**
         * Reads each field with opt* getters, so absent keys never throw. A blank display name
         * falls back to the speaker. Blank avatar, reasoning and edit time become null. Revision
         * defaults to 1 and reasoningExpanded always starts false. For example,
         * {"id":7,"speaker":"bob"} gives displayName "bob", turnId "7" and revision 1.
         */
        fun fromJson(o: JSONObject): ChatMessage = ChatMessage(
            id = o.optLong("id"),
            speaker = o.optString("speaker"),
            displayName = o.optString("display_name").ifBlank { o.optString("speaker") },
            avatarPath = o.optString("avatar").ifBlank { null },
            isAi = o.optBoolean("is_ai"),
            content = o.optString("content"),
            reasoning = o.optString("reasoning").ifBlank { null },
            reasoningExpanded = false,
            thinkMs = o.optLong("think_ms"),
            timestamp = o.optString("timestamp"),
            // Falls back to the message id when no turn id is present.
            turnId = o.optString("turn_id").ifBlank { o.optLong("id").toString() },
            roleId = o.optString("role_id"),
            hasVoice = o.optBoolean("has_voice"),
            generatedBy = o.optString("generated_by"),
            editedAt = o.optString("edited_at").ifBlank { null },
            summarized = o.optBoolean("summarized"),
            pending = o.optBoolean("pending"),
            revision = o.optInt("revision", 1),
            clientMessageId = o.optString("client_message_id"),
            localJobId = o.optString("local_job_id"),
            uploadState = o.optString("upload_state"),
            uploadProgress = o.optInt("upload_progress"),
            uploadError = o.optString("upload_error"),
            attachments = o.optJSONArray("attachments") ?: JSONArray(),
        )

        /** Current local wall-clock time as an ISO-8601 string with offset. */
        fun isoNow(): String =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(Date())
    }
}
