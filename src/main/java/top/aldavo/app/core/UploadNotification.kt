/*
 * Builds the attachment-upload notification from an optional job snapshot; a null snapshot shows a
 * generic preparing state with an indeterminate bar. Every build first ensures the low-importance
 * channel exists. Tapping opens the DM or room chat named by targetId, or the main screen
 * otherwise. While the job is active, a cancel action broadcasts its job id to
 * AttachmentUploadCancelReceiver.
 */
package top.aldavo.app.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import top.aldavo.app.R
import top.aldavo.app.ui.chat.ChatActivity
import top.aldavo.app.ui.main.MainActivity
import top.aldavo.app.ui.social.DmChatActivity

/** Shared attachment-upload notification builder. */
internal object UploadNotification {
    const val ID = 3042
    const val CHANNEL = "attachment_uploads"
    const val ACTION_CANCEL = "top.aldavo.app.CANCEL_ATTACHMENT_UPLOAD"
    const val EXTRA_JOB_ID = "job_id"

    fun channel(context: Context) {
        // Channels exist only from API 26. Repeat calls for an existing id do not create
        // duplicates.
        if (Build.VERSION.SDK_INT < 26) return
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "文件上传", NotificationManager.IMPORTANCE_LOW).apply {
                description = "显示私信和房间附件的上传进度"
            },
        )
    }

    fun build(context: Context, snapshot: AttachmentJobSnapshot?): Notification {
        channel(context)
        // A null snapshot or an unknown targetKind falls to MainActivity.
        val target = when (snapshot?.targetKind) {
            "dm" -> Intent(context, DmChatActivity::class.java)
                .putExtra("peer", snapshot.targetId)
            "room" -> Intent(context, ChatActivity::class.java)
                .putExtra("room_key", snapshot.targetId)
            else -> Intent(context, MainActivity::class.java)
        }.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The request code comes from the job id, so different jobs get separate PendingIntents
        // and FLAG_UPDATE_CURRENT does not overwrite another job's extras. A null snapshot yields
        // code 0.
        val content = PendingIntent.getActivity(
            context, snapshot?.jobId.hashCode(), target,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Silent, alert-once settings keep repeated progress rebuilds from sounding or vibrating.
        // For progress 42 the text reads "42% · " plus targetId.
        val builder = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_upload)
            .setContentTitle(
                when (snapshot?.state) {
                    "sending" -> "正在发送消息"
                    "waiting_network" -> "等待网络后继续上传"
                    else -> "正在上传附件"
                },
            )
            .setContentText(snapshot?.let { "${it.progress}% · ${it.targetId}" } ?: "正在准备")
            .setContentIntent(content)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setOngoing(snapshot == null || snapshot.isActive)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
        // While waiting for the network, or with no snapshot, the bar is indeterminate. Otherwise
        // it is determinate on 0..100.
        if (snapshot != null && snapshot.state != "waiting_network") {
            builder.setProgress(100, snapshot.progress, false)
        } else {
            builder.setProgress(0, 0, true)
        }
        // Only active jobs get a cancel button. Inactive snapshots are also not ongoing, so the
        // user can dismiss them.
        if (snapshot?.isActive == true) {
            val cancel = Intent(context, AttachmentUploadCancelReceiver::class.java)
                .setAction(ACTION_CANCEL)
                .putExtra(EXTRA_JOB_ID, snapshot.jobId)
            // This reuses the job-id request code. As a broadcast rather than an activity
            // PendingIntent, it does not collide with the content intent.
            val cancelIntent = PendingIntent.getBroadcast(
                context, snapshot.jobId.hashCode(), cancel,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "取消", cancelIntent)
        }
        return builder.build()
    }
}
