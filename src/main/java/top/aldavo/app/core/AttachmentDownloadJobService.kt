/*
 * Runs queued attachment downloads as a UIDT job and mirrors their progress in the job's
 * notification. onStartJob starts a coroutine that drains AttachmentDownloadQueue and then reports
 * back with jobFinished, while onStopJob and onDestroy stop the queue and cancel that coroutine.
 * activeParameters and activeJob identify the current run. Whichever path clears them first tells
 * DownloadTransferScheduler that the run has stopped, and that path alone decides whether the job
 * is rescheduled.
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
import kotlinx.coroutines.launch

class AttachmentDownloadJobService : JobService() {
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var activeParameters: JobParameters? = null

    @Volatile
    private var activeJob: Job? = null

    override fun onStartJob(parameters: JobParameters): Boolean {
        DownloadTransferScheduler.markUidtStarted()
        activeParameters = parameters
        runCatching {
            setTransferNotification(parameters, DownloadNotification.build(this, snapshot = null))
        }.onFailure {
            Log.w("DownloadScheduler", "无法显示 UIDT 初始通知", it)
        }
        // The coroutine starts lazily so that activeJob is assigned before the body runs; a run
        // that finished at once would otherwise fail the identity check below and never call
        // jobFinished.
        val job = serviceScope.launch(start = CoroutineStart.LAZY) {
            // Assume work remains until the queue reports otherwise
            var hasRemaining = true
            var stopFailure: Throwable? = null
            var lastNotificationAt = 0L
            try {
                AttachmentDownloadQueue.resumeWaitingNetwork()
                hasRemaining = AttachmentDownloadQueue.drain { snapshot ->
                    val now = System.currentTimeMillis()
                    // Progress updates are throttled to one per 500 ms, except at 100 percent.
                    // With updates arriving at 0, 300 and 520 ms, the notification is set at 0 and
                    // 520 only.
                    val shouldUpdate = snapshot.isActive &&
                        (now - lastNotificationAt >= 500L || snapshot.progress >= 100)
                    if (shouldUpdate) {
                        lastNotificationAt = now
                        runCatching {
                            setTransferNotification(
                                parameters,
                                DownloadNotification.build(this@AttachmentDownloadJobService, snapshot)
                            )
                        }
                    } else if (!snapshot.isActive) {
                        DownloadNotification.postTerminal(this@AttachmentDownloadJobService, snapshot)
                    }
                }
            } catch (e: CancellationException) {
                try {
                    hasRemaining = AttachmentDownloadQueue.hasRunnableWork()
                } catch (throwable: Throwable) {
                    stopFailure = throwable
                }
            } catch (e: Throwable) {
                Log.e("DownloadScheduler", "UIDT 下载执行异常，任务会保留", e)
                try {
                    hasRemaining = AttachmentDownloadQueue.hasRunnableWork()
                } catch (throwable: Throwable) {
                    stopFailure = throwable
                }
            }
            val finishedJob = coroutineContext[Job]
            // This block runs only if onStopJob has not already cleared the state for this run, so
            // the run is reported as stopped once.
            if (activeParameters === parameters && activeJob === finishedJob) {
                activeParameters = null
                activeJob = null
                val rescheduleRequested = DownloadTransferScheduler.markUidtStopped()
                try {
                    // True asks the system to reschedule, either because work remains or because
                    // the scheduler requested it while this run was active.
                    jobFinished(parameters, hasRemaining || rescheduleRequested)
                } catch (throwable: Throwable) {
                    // Failures while finishing the job are ignored
                }
            }
            // A failed queue check is rethrown only after the job is finished; the SupervisorJob
            // keeps the scope usable for later runs.
            stopFailure?.let { throw it }
        }
        activeJob = job
        job.start()
        // Returning true tells the system that work continues on the coroutine until jobFinished.
        return true
    }

    override fun onStopJob(parameters: JobParameters): Boolean {
        val rescheduleRequested: Boolean
        if (activeParameters === parameters) {
            activeParameters = null
            AttachmentDownloadQueue.stopActiveForSystem()
            activeJob?.cancel()
            activeJob = null
            rescheduleRequested = DownloadTransferScheduler.markUidtStopped()
        } else {
            rescheduleRequested = false
        }
        // True asks the system to retry the job later.
        return rescheduleRequested || AttachmentDownloadQueue.hasRunnableWork()
    }

    override fun onDestroy() {
        AttachmentDownloadQueue.stopActiveForSystem()
        DownloadTransferScheduler.markUidtStopped()
        activeJob?.cancel()
        activeJob = null
        activeParameters = null
        serviceScope.cancel()
        super.onDestroy()
    }

    private fun setTransferNotification(
        params: JobParameters,
        notification: Notification
    ) {
        // setNotification is used only on API 34 and above, and only for the current run, so a
        // stale run cannot replace the notification.
        if (Build.VERSION.SDK_INT < 34 || activeParameters !== params) {
            return
        }
        setNotification(
            params,
            DownloadNotification.ID,
            notification,
            JOB_END_NOTIFICATION_POLICY_REMOVE
        )
    }
}
