package top.aldavo.app.core

import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Android 14 起将传输调度交给系统 UIDT。
 * 低版本仍用前台服务，因此构造 Android 14 API 前必须先确认 SDK_INT >= 34。
 * Scheduling again with the same fixed [uidtJobId] replaces any pending job rather than adding a
 * second one; uploads and downloads each have their own.
 */
open class TransferScheduler(
    private val uidtJobId: Int,
    private val jobService: Class<out JobService>,
    private val service: Class<out Service>,
    private val logTag: String,
    /** 上传 or 下载, for the log. */
    private val kind: String,
    private val hasRunnableWork: () -> Boolean,
    private val estimatedRemainingBytes: () -> Long,
    /** Sets the job's estimate of the bytes it downloads and uploads. */
    private val estimate: JobInfo.Builder.(Long) -> JobInfo.Builder,
) {
    private val uidtStateLock = Any()
    private var uidtRunning = false
    private var requestedWhileRunning = false

    fun markUidtStarted() = synchronized(uidtStateLock) { uidtRunning = true }

    /** 返回运行期间是否有新的调度请求；若有则调用方必须重新调度。 */
    fun markUidtStopped(): Boolean = synchronized(uidtStateLock) {
        uidtRunning = false
        // The flag is read and cleared under the lock, so each request made during a run is
        // reported once.
        requestedWhileRunning.also { requestedWhileRunning = false }
    }

    /** 仅在已登录且有可运行的任务时调度。 */
    fun schedule(context: Context) {
        if (!Session.isLoggedIn() || !hasRunnableWork()) return
        val app = context.applicationContext
        if (Build.VERSION.SDK_INT >= 34) {
            synchronized(uidtStateLock) {
                if (uidtRunning) {
                    // 运行中只记录这次请求，由 markUidtStopped 的调用方重新调度。
                    requestedWhileRunning = true
                    return
                }
            }
            // The lock covers only the running check. It is not held while scheduling.
            val scheduled = runCatching {
                val scheduler = app.getSystemService(JobScheduler::class.java)
                // The estimate passed to the job is always at least one byte.
                val remainingBytes = estimatedRemainingBytes().coerceAtLeast(1)
                val job = JobInfo.Builder(
                    uidtJobId,
                    ComponentName(app, jobService),
                )
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setUserInitiated(true)
                    .estimate(remainingBytes)
                    .build()
                scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS
            }.getOrElse { err ->
                Log.w(logTag, "UIDT 调度暂不可用，将尝试前台服务", err)
                false
            }
            // A failed or rejected UIDT schedule falls through to the foreground service.
            if (scheduled) return
        }
        // Reached below SDK 34 or when UIDT scheduling failed. A failure here is only logged, and
        // queued tasks stay in place.
        runCatching {
            ContextCompat.startForegroundService(
                app,
                Intent(app, service),
            )
        }.onFailure { Log.w(logTag, "后台${kind}调度失败，保留任务等待重试", it) }
    }
}
