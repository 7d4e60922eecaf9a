/*
 * Uploads a job's files, clears its active-task entry, and commits ready jobs once the job has
 * reached ready_to_send.
 */
package top.aldavo.app.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Semaphore

internal suspend fun CoroutineScope.runDrainTask(
    job: AttachmentUploadQueue.QueueJob,
    fileSlots: Semaphore,
    onProgress: (AttachmentJobSnapshot) -> Unit,
    identityAccount: String,
) {
    AttachmentUploadQueue.uploadJobFiles(job, fileSlots, onProgress)
    // The entry is removed only while it still holds this coroutine's own Job, so a task
    // registered later under the same id is kept.
    if (AttachmentUploadQueue.activeTasks[job.jobId] === coroutineContext[Job]) {
        AttachmentUploadQueue.activeTasks.remove(job.jobId)
    }
    // The state is read after the upload, so it reflects the upload's result.
    if (job.state == "ready_to_send") {
        AttachmentUploadQueue.commitReadyJobs(identityAccount, onProgress)
    }
}
