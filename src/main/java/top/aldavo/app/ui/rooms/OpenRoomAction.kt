/*
 * Suspends on network posts and a dialog, so it must run in a coroutine. Every failure ends in a
 * toast, and the chat screen opens only after a join succeeds.
 */
package top.aldavo.app.ui.rooms

import java.net.URLEncoder

import org.json.JSONObject

import top.aldavo.app.core.Api
import top.aldavo.app.core.ApiException
import top.aldavo.app.core.Dialogs
import top.aldavo.app.core.Ui
import top.aldavo.app.ui.chat.ChatActivity

/** 进入房间 —— 先不带密码 join；若因密码被拒则弹框输入密码后重试。 */
internal class OpenRoomAction(
    private val key: String,
    private val fragment: RoomsFragment,
) {
    suspend fun run() {
        try {
            val encoded = URLEncoder.encode(key, "UTF-8")
            Api.post("/api/rooms/$encoded/join", JSONObject())
            ChatActivity.start(fragment.requireContext(), key)
        } catch (e: Exception) {
            // Only a 403 whose message contains the password word counts as a password rejection;
            // a null message becomes empty, so the check fails.
            if (e is ApiException && e.status == 403 && (e.message ?: "").contains("密码")) {
                // If the prompt yields null, run returns without joining or showing a toast.
                val pwd = Dialogs.input(fragment.requireContext(), "输入房间密码", password = true,
                    positiveText = "进入") ?: return
                try {
                    val encoded = URLEncoder.encode(key, "UTF-8")
                    Api.post("/api/rooms/$encoded/join", JSONObject().put("password", pwd))
                    ChatActivity.start(fragment.requireContext(), key)
                } catch (e2: Exception) { Ui.toast(fragment.requireContext(), e2.message ?: "密码错误") }
            } else Ui.toast(fragment.requireContext(), e.message ?: "无法进入房间")
        }
    }
}
