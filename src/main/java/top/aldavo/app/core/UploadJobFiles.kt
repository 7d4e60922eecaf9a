/*
 * Uploads a job's files concurrently on the IO dispatcher, with the semaphore limiting how many
 * run at once and skipping files already uploaded. Sent bytes go into liveBytes per file, and
 * publishes are throttled. Each result is saved under diskLock only while the job is still
 * uploading, and then published.
 */
package top.aldavo.app.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.withPermit
import top.aldavo.app.core.AttachmentUploadQueue.QueueJob
import top.aldavo.app.core.AttachmentUploadQueue.diskLock
import top.aldavo.app.core.AttachmentUploadQueue.lastPublishedAt
import top.aldavo.app.core.AttachmentUploadQueue.liveBytes
import top.aldavo.app.core.AttachmentUploadQueue.pending
import top.aldavo.app.core.AttachmentUploadQueue.persist
import top.aldavo.app.core.AttachmentUploadQueue.progressKey
import top.aldavo.app.core.AttachmentUploadQueue.publish

internal suspend fun uploadJobFiles(
    scope: kotlinx.coroutines.CoroutineScope,
    job: QueueJob,
    fileSlots: kotlinx.coroutines.sync.Semaphore,
    onProgress: (AttachmentJobSnapshot) -> Unit,
) {
    // All deferreds are created before any is awaited, so uploads start together, and awaiting in
    // list order rethrows the first failure met.
    job.files.mapIndexed { index, file ->
        scope.async(Dispatchers.IO) {
            fileSlots.withPermit {
                if (file.uploaded != null) return@withPermit
                // The second argument joins the client message id and the file index, so the third
                // file of message m1 gets "m1:2".
                val uploaded = AttachmentClient.uploadOne(
                    pending(file),
                    "${job.clientMessageId}:$index",
                ) {
                        _,
                        sent,
                        _ ->
                    liveBytes[progressKey(job, file)] = sent
                    val now = System.currentTimeMillis()
                    val last = lastPublishedAt[progressKey(job, file)] ?: 0L
                    // Publish at most every 100 ms, but always once the file is fully sent
                    if (sent >= file.size || now - last >= 100L) {
                        lastPublishedAt[progressKey(job, file)] = now
                        publish(job, onProgress)
                    }
                }
                val persisted = synchronized(diskLock) {
                    // If the job left the uploading state during the upload, the result is dropped
                    // and nothing is persisted or published.
                    if (job.state != "uploading") return@synchronized false
                    file.uploaded = uploaded
                    liveBytes[progressKey(job, file)] = file.size
                    persist(job)
                    true
                }
                if (persisted) publish(job, onProgress)
            }
        }
    }.forEach { it.await() }
}
