package top.aldavo.app.core

import android.content.Context
import org.json.JSONObject
import top.aldavo.app.ui.social.DmChatActivity

/**
 * 全局事件的默认处理：GlobalSse 的监听器都没有接手的事件到这里（主线程）。
 */
object GlobalEvents {
    fun handleDefault(context: Context, event: JSONObject) {
        val type = event.optString("type")
        // New direct messages and friend requests or changes move the badge counts.
        if (type == "dm_message" || type.startsWith("friend_")) Badges.refresh()
        if (type != "dm_message") return
        val peer = event.optString("peer")
        val message = event.optJSONObject("message") ?: return
        // No notification for the chat on screen, nor for my own message sent from another device.
        if (peer.isBlank() || peer == DmChatActivity.activePeer) return
        if (message.optString("speaker") == Session.username) return
        DmNotificationService.notify(context, peer, message)
    }
}
