package top.aldavo.app.core

/**
 * Breaks sequence ties by job id, so the order stays deterministic.
 */
private val Comparator<AttachmentUploadQueue.QueueJob>.thenByJobId: Comparator<AttachmentUploadQueue.QueueJob>
    get() = thenBy { it.jobId }
