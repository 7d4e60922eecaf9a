/*
 * Sends an uploaded job as a child task on the IO dispatcher, registers it under the job id, and
 * waits for it. If only the send task is cancelled, the job returns from sending to ready_to_send.
 * If the caller itself is cancelled, the cancellation is rethrown.
 */
package top.aldavo.app.core

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.commitReadyJob(
    job: AttachmentUploadQueue.QueueJob,
    onProgress: (AttachmentJobSnapshot) -> Unit,
) {
    // The task starts lazily, so it is registered in activeTasks before any of its body runs.
    val sendTask = async(Dispatchers.IO, start = CoroutineStart.LAZY) {
        AttachmentUploadQueue.sendUploadedJob(job, onProgress)
    }
    AttachmentUploadQueue.activeTasks[job.jobId] = sendTask
    sendTask.start()
    try {
        sendTask.await()
    } catch (cancelled: CancellationException) {
        // Only the send task was cancelled: put the job back as ready to send.
        if (currentCoroutineContext().isActive) {
            AttachmentUploadQueue.updateIf(job, setOf("sending"), "ready_to_send", "")
        } else {
            throw cancelled
        }
    } finally {
        // The two-argument remove only drops the entry if it still maps to this task, so a newer
        // task under the same id stays.
        AttachmentUploadQueue.activeTasks.remove(job.jobId, sendTask)
    }
}
