/*
 * Starts one lazy IO task per upload job, records it in the queue's active-task map before
 * starting it, then awaits the tasks in list order. If a task is cancelled on its own, its job
 * returns to a resumable state. Cancellation of the awaiting coroutine is rethrown.
 */
package top.aldavo.app.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Semaphore

internal suspend fun CoroutineScope.awaitUploadTasks(
  uploadJobs: List<AttachmentUploadQueue.QueueJob>,
  fileSlots: Semaphore,
  onProgress: (AttachmentJobSnapshot) -> Unit,
  account: String,
) {
  val tasks = uploadJobs.associateWith { job ->
    async(Dispatchers.IO, CoroutineStart.LAZY) {
      runDrainTask(job, fileSlots, onProgress, account)
    }.also {
      AttachmentUploadQueue.activeTasks[job.jobId] = it
      it.start()
    }
  }
  tasks.forEach { (job, task) ->
    try {
      task.await()
    } catch (error: CancellationException) {
      // Only the task itself was cancelled while this coroutine is still running: put the job back into a resumable state.
      if (!currentCoroutineContext().isActive) throw error
      AttachmentUploadQueue.updateIf(
        job,
        AttachmentUploadQueue.recoverableInFlightStates,
        AttachmentUploadQueue.resumeState(job),
        "",
      )
    } finally {
      // The two-argument remove leaves a newer task registered under the same jobId untouched.
      AttachmentUploadQueue.activeTasks.remove(job.jobId, task)
    }
  }
}
