/*
 * Removes files dropped from a queued job, deleting each file and its .upload.json and .ready.json
 * companions and cancelling its upload.
 */
package top.aldavo.app.core

import java.io.File
import top.aldavo.app.core.AttachmentUploadQueue.QueueFile
import top.aldavo.app.core.AttachmentUploadQueue.QueueJob
import top.aldavo.app.core.AttachmentUploadQueue.jobDirectory
import top.aldavo.app.core.AttachmentUploadQueue.pending

internal suspend fun retryRemovedFiles(removedFiles: List<QueueFile>, job: QueueJob): Boolean {
    removedFiles.forEach { file ->
        File(file.path).delete()
        AttachmentClient.cancelUpload(pending(file))
        File(file.path + ".upload.json").delete()
        File(file.path + ".ready.json").delete()
    }
    // File.delete on a directory succeeds only when it is empty, so false means entries remain in
    // "files".
    return File(jobDirectory(job.account, job.jobId), "files").delete()
}
