/*
 * Runs a download job as a lazy IO-dispatcher child, registered in activeTasks under its jobId
 * while it runs.
 */
package top.aldavo.app.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.drainJob(
    job: AttachmentDownloadQueue.DownloadJob,
    onProgress: (AttachmentDownloadSnapshot) -> Unit
) {
    val task = async(Dispatchers.IO, start = CoroutineStart.LAZY) {
        drainTask(job, onProgress)
    }
    AttachmentDownloadQueue.activeTasks[job.jobId] = task
    // Started only after registration, so the task cannot finish before its map entry exists.
    task.start()
    try {
        task.await()
    } catch (err: CancellationException) {
        // A cancelled task is ignored as long as the draining coroutine itself is still running
        if (!isActive) throw err
    } finally {
        // The two-argument remove leaves alone any newer task stored under the same jobId.
        AttachmentDownloadQueue.activeTasks.remove(job.jobId, task)
    }
}
