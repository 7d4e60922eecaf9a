/*
 * Runs queued attachment uploads as an Android user-initiated data transfer job and keeps the
 * job's foreground notification in step with upload progress. onStartJob records the job's
 * parameters, then launches a coroutine that resumes uploads waiting for a network and drains the
 * upload queue, throttling notification updates along the way. params and running mark the one
 * live run. onStopJob and onDestroy clear these markers and stop active uploads. A finishing run
 * calls jobFinished only if it is still the live run, so a run that was stopped or replaced never
 * finishes the job.
 */
package top.aldavo.app.core

import android.app.Notification
import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Build
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch

class AttachmentTransferJobService : JobService() {
  /**
   * SupervisorJob keeps one run's failure from cancelling the scope, so later runs can still
   * launch in it.
   */
  private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  /**
   * Written on the main thread and read from the IO coroutine, hence volatile.
   */
  @Volatile private var params: JobParameters? = null

  @Volatile private var running: Job? = null

  override fun onStartJob(parameters: JobParameters): Boolean {
    UploadTransferScheduler.markUidtStarted()
    params = parameters
    runCatching { setTransferNotification(parameters, UploadNotification.build(this, null)) }
      .onFailure { error -> Log.w("UploadScheduler", "无法显示 UIDT 初始通知", error) }
    val task =
      serviceScope.launch(start = CoroutineStart.LAZY) {
        var keepRunning = true
        var lastNotificationAt = 0L
        var systemFailure: Throwable? = null
        // After an interruption, asks the queue whether work remains. A failure here is stored and
        // rethrown only at the very end.
        fun refreshKeepRunning() {
          runCatching { keepRunning = AttachmentUploadQueue.hasRunnableWork() }
            .onFailure { error -> systemFailure = error }
        }
        try {
          AttachmentUploadQueue.resumeWaitingNetwork()
          keepRunning =
            AttachmentUploadQueue.drain { snapshot ->
              val now = System.currentTimeMillis()
              // For example, callbacks at 0, 300 and 600 ms update the notification at 0 and 600
              // ms. A 100% snapshot always updates it.
              if (now - lastNotificationAt >= 500L || snapshot.progress >= 100) {
                lastNotificationAt = now
                runCatching {
                  setTransferNotification(
                    parameters,
                    UploadNotification.build(this@AttachmentTransferJobService, snapshot),
                  )
                }
                  .onFailure { error -> Log.w("UploadScheduler", "更新 UIDT 通知失败", error) }
              }
            }
        } catch (_: CancellationException) {
          refreshKeepRunning()
        } catch (error: Throwable) {
          Log.e("UploadScheduler", "UIDT 上传执行异常，任务会保留重试", error)
          refreshKeepRunning()
        }
        // Only finish the job if it was not stopped or replaced meanwhile.
        val current = currentCoroutineContext()[Job]
        if (params == parameters && running === current) {
          params = null
          running = null
          val rescheduleRequested = UploadTransferScheduler.markUidtStopped()
          // Asks for a reschedule if work remains or a reschedule was requested during the run.
          runCatching { jobFinished(parameters, keepRunning || rescheduleRequested) }
            .onFailure { error -> Log.w("UploadScheduler", "结束 UIDT 任务失败", error) }
        }
        systemFailure?.let { throw it }
      }
    // Started lazily so that `running` is set before the task compares against it.
    running = task
    task.start()
    return true
  }

  override fun onStopJob(parameters: JobParameters): Boolean {
    var rescheduleRequested = false
    // A stale parameters object leaves the current run's state untouched.
    if (params === parameters) {
      val current = running
      params = null
      running = null
      AttachmentUploadQueue.stopActiveForSystem()
      current?.cancel()
      rescheduleRequested = UploadTransferScheduler.markUidtStopped()
    }
    // Returning true asks the system to reschedule the job.
    return rescheduleRequested || AttachmentUploadQueue.hasRunnableWork()
  }

  override fun onDestroy() {
    AttachmentUploadQueue.stopActiveForSystem()
    UploadTransferScheduler.markUidtStopped()
    running?.cancel()
    running = null
    params = null
    serviceScope.cancel()
    super.onDestroy()
  }

  private fun setTransferNotification(parameters: JobParameters, notification: Notification) {
    // setNotification with a job-end policy needs API 34 or later.
    if (Build.VERSION.SDK_INT < 34) return
    // Skips runs that have already been stopped or replaced.
    if (params === parameters) {
      setNotification(
        parameters,
        UploadNotification.ID,
        notification,
        JobService.JOB_END_NOTIFICATION_POLICY_REMOVE,
      )
    }
  }
}
