/*
 * Throttles the foreground upload notification: each progress snapshot rebuilds and reposts it, at
 * most once every 500 ms unless progress reaches 100. The throttle timestamp lives on the service,
 * so listeners created for separate drains share one window.
 */
package top.aldavo.app.core

import android.app.NotificationManager
import android.util.Log
import kotlinx.coroutines.CoroutineScope

internal class AttachmentProgressListener(
    private val service: AttachmentUploadService,
    private val scope: CoroutineScope,
) : (AttachmentJobSnapshot) -> Unit {
    /**
     * 按节流频率用上传进度更新前台通知。
     */

    override fun invoke(snapshot: AttachmentJobSnapshot) {
        val now = System.currentTimeMillis()
        // 通知最多每 500ms 更新一次；进度到 100 时立即更新。
        if (now - service.lastNotificationAt < 500L && snapshot.progress < 100) return
        // The time is recorded before notify, so a failed notify still starts a new 500 ms window.
        service.lastNotificationAt = now
        runCatching {
            service.getSystemService(NotificationManager::class.java)
                .notify(UploadNotification.ID, UploadNotification.build(service, snapshot))
        }.onFailure { e -> Log.w(TAG, "更新前台上传通知失败", e) }
    }
    private companion object { const val TAG = "UploadScheduler" }
}
