/*
 * After a confirm dialog, posts the new status for the URL-encoded username, then reloads
 * everything; failures show as a toast.
 */
package top.aldavo.app.ui.admin

import java.net.URLEncoder

import org.json.JSONObject

import top.aldavo.app.core.Api
import top.aldavo.app.core.Dialogs
import top.aldavo.app.core.Ui

/** 设置用户状态。 */
private suspend fun AdminActivity.setStatus(status: String, username: String) {
    // Only "banned" is worded as a ban; every other status reads as unban in both dialog and
    // toast.
    val act = if (status == "banned") "封禁" else "解封"
    val ok = Dialogs.confirm(this, "设置状态", "确认${act} $username？", "确认", "取消")
    if (!ok) return
    try {
        val json = JSONObject().put("status", status)
        Api.post("/api/admin/users/" + URLEncoder.encode(username, "UTF-8") + "/status", json)
        Ui.toast(this, "已${act} $username")
        loadAll()
    } catch (e: Exception) {
        Ui.toast(this, e.message ?: "操作失败")
    }
}
