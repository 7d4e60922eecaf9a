/*
 * Cancels a job by deleting each of its local files, then cancelling each file's pending upload,
 * then cleaning up its payload files and publishing the queue.
 */
package top.aldavo.app.core

import java.io.File

internal suspend fun cancelJobFiles(job: AttachmentUploadQueue.QueueJob) {
    job.files.forEach { File(it.path).delete() }
    job.files.forEach { AttachmentClient.cancelUpload(AttachmentUploadQueue.pending(it)) }
    AttachmentUploadQueue.cleanupPayloadFiles(job)
    AttachmentUploadQueue.publish()
}
