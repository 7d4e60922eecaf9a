/*
 * Immutable view of one download job given to progress callbacks. Its state string decides whether
 * the job counts as active or retryable.
 */
package top.aldavo.app.core

data class AttachmentDownloadSnapshot(
    val jobId: String,
    val account: String,
    val attachmentId: String,
    val name: String,
    val mime: String,
    val mode: String,
    val state: String,
    val progress: Int,
    val error: String,
    val localPath: String,
    val resultUri: String,
    val createdAt: Long,
) {
    /**
     * waiting_network counts as active, so the service treats it as still in progress.
     */
    val isActive: Boolean get() = state in setOf("queued", "downloading", "saving", "waiting_network")
    val canRetry: Boolean get() = state == "failed"
}
