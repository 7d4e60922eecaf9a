package top.aldavo.app.core

import java.io.File

/**
 * A file staged in app-private storage and waiting to be sent. [size] is the number of bytes
 * actually copied, not what the provider reported.
 */
data class PendingAttachment(
    val file: File,
    val name: String,
    val mime: String,
    val size: Long,
) {
    /** The composer's label, e.g. "photo.jpg · 1.2 MB". */
    fun describe(): String = "$name · ${AttachmentClient.formatSize(size)}"
}
