package top.aldavo.app.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject
import top.aldavo.app.ui.social.DmChatActivity

/**
 * 私信通知：GlobalEvents 把没有打开的会话里收到的私信交给 [notify]。
 * 不是 Android Service：消息来自 GlobalSse 的 /api/stream，[start] 只建好通知渠道。
 */
object DmNotificationService {
    const val CHANNEL = "dm_messages"

    fun start(context: Context) {
        if (Build.VERSION.SDK_INT < 26) return
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "私信", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "收到新私信时提醒"
            },
        )
    }

    /** One notification per peer: a newer message replaces the older one. */
    fun notify(context: Context, peer: String, message: JSONObject) {
        val manager = NotificationManagerCompat.from(context)
        // Without the notification permission (API 33+) nothing would be shown anyway.
        if (!manager.areNotificationsEnabled()) return
        val open = PendingIntent.getActivity(
            context, peer.hashCode(),
            Intent(context, DmChatActivity::class.java).putExtra(DmChatActivity.EXTRA_PEER, peer),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val hasAttachments = (message.optJSONArray("attachments")?.length() ?: 0) > 0
        val text = message.optString("content").ifBlank { if (hasAttachments) "[附件]" else "新消息" }
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle(message.optString("display_name").ifBlank { peer })
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(open)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        manager.notify(CHANNEL, peer.hashCode(), notification)
    }
}
