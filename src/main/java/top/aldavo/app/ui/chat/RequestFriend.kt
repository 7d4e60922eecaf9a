/*
 * Asks for an optional note, then posts a friend request to the given username and toasts the
 * outcome.
 */
package top.aldavo.app.ui.chat

import org.json.JSONObject
import top.aldavo.app.core.Api
import top.aldavo.app.core.Dialogs
import top.aldavo.app.core.Ui

internal suspend fun ChatActivity.requestFriend(display: String, username: String) {
    // A null dialog result ends here without sending anything.
    val message = Dialogs.input(this, "添加 $display 为好友", "附言（可选）", maxLength = 100, confirmText = "发送申请") ?: return
    try {
        Api.post("/api/friends/requests", JSONObject().put("to", username).put("message", message))
        Ui.toast(this, "好友申请已发送")
    } catch (e: Exception) {
        Ui.toast(this, e.message ?: "发送失败")
    }
}
