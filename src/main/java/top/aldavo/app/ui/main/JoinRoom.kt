package top.aldavo.app.ui.main

import android.content.Context
import java.net.URLEncoder
import org.json.JSONObject
import top.aldavo.app.core.Api
import top.aldavo.app.core.ApiException
import top.aldavo.app.core.Dialogs
import top.aldavo.app.core.Ui
import top.aldavo.app.ui.chat.ChatActivity

/**
 * Joins a room by its key (with the link's invite, or the password when the server asks for one)
 * and opens it. MainActivity's links and room search use it, and so do the discover tab's public
 * rooms.
 */
internal suspend fun Context.joinRoom(roomKey: String, invite: String? = null) {
    // The key comes from user or link text and goes into the URL path, so it is encoded.
    val encoded = URLEncoder.encode(roomKey, "UTF-8")
    try {
        val body = JSONObject().apply {
            if (!invite.isNullOrBlank()) put("invite", invite)
        }
        val res = Api.post("/api/rooms/$encoded/join", body)
        val roomId = Api.asObj(res).optString("room_id")
        // If the response has no room_id, the key that was entered is used.
        ChatActivity.start(this, roomId.ifBlank { roomKey })
    } catch (e: ApiException) {
        // The password prompt appears only for a 403 whose message mentions a password. The retry
        // body sends only the password.
        if (e.status == 403 && e.message.orEmpty().contains("密码")) {
            val pw = Dialogs.input(this, "输入房间密码", "此房间需要密码", password = true, okText = "进入") ?: return
            try {
                val res = Api.post("/api/rooms/$encoded/join", JSONObject().put("password", pw))
                val roomId = Api.asObj(res).optString("room_id")
                ChatActivity.start(this, roomId.ifBlank { roomKey })
            } catch (e2: Exception) {
                Ui.toast(this, e2.message ?: "密码错误")
            }
        } else {
            val msg = if (e.status == 404) "房间不存在，请检查链接或 ID" else (e.message ?: "无法进入房间")
            Ui.toast(this, msg)
        }
    } catch (e: Exception) {
        Ui.toast(this, e.message ?: "无法进入房间")
    }
}
