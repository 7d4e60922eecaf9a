package top.aldavo.app.core

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * 下载队列的调度，与 UploadTransferScheduler 相同：Android 14 起交给系统 UIDT，
 * 低版本或 UIDT 被拒绝时用前台服务。
 */
object DownloadTransferScheduler {
    /** Its own fixed id, so it never replaces the upload job. */
    private const val UIDT_JOB_ID = 0x00414450

    private val uidtStateLock = Any()
    private var uidtRunning = false
    private var requestedWhileRunning = false

    fun markUidtStarted() = synchronized(uidtStateLock) { uidtRunning = true }

    /** 返回运行期间是否有新的调度请求；若有则调用方必须重新调度。 */
    fun markUidtStopped(): Boolean = synchronized(uidtStateLock) {
        uidtRunning = false
        requestedWhileRunning.also { requestedWhileRunning = false }
    }

    /** 仅在已登录且有可运行的下载任务时调度。 */
    fun schedule(context: Context) {
        if (!Session.isLoggedIn() || !AttachmentDownloadQueue.hasRunnableWork()) return
        val app = context.applicationContext
        if (Build.VERSION.SDK_INT >= 34) {
            synchronized(uidtStateLock) {
                if (uidtRunning) {
                    requestedWhileRunning = true
                    return
                }
            }
            val scheduled = runCatching {
                val job = JobInfo.Builder(UIDT_JOB_ID, ComponentName(app, AttachmentDownloadJobService::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setUserInitiated(true)
                    // Download bytes first; the queue's estimate is never below one byte.
                    .setEstimatedNetworkBytes(AttachmentDownloadQueue.estimatedRemainingBytes(), 0)
                    .build()
                app.getSystemService(JobScheduler::class.java).schedule(job) == JobScheduler.RESULT_SUCCESS
            }.getOrElse { err ->
                Log.w("DownloadScheduler", "UIDT 调度暂不可用，将尝试前台服务", err)
                false
            }
            if (scheduled) return
        }
        runCatching {
            ContextCompat.startForegroundService(app, Intent(app, AttachmentDownloadService::class.java))
        }.onFailure { Log.w("DownloadScheduler", "后台下载调度失败，保留任务等待重试", it) }
    }
}
