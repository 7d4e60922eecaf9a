/*
 * After a confirm dialog, posts the new role for the URL-encoded username, then reloads
 * everything; failures show as a toast.
 */
package top.aldavo.app.ui.admin

import java.net.URLEncoder

import org.json.JSONObject

import top.aldavo.app.core.Api
import top.aldavo.app.core.Dialogs
import top.aldavo.app.core.Ui

/** 设置用户角色。 */
private suspend fun AdminActivity.setRole(role: String, username: String) {
    // Any role other than "admin" is worded as an ordinary user.
    val who = if (role == "admin") "管理员" else "普通用户"
    val ok = Dialogs.confirm(this, "设置角色", "确认将 $username 设为$who？", "确认", "取消")
    // Cancelling sends no request.
    if (!ok) return
    try {
        val json = JSONObject().put("role", role)
        Api.post("/api/admin/users/" + URLEncoder.encode(username, "UTF-8") + "/role", json)
        Ui.toast(this, "已更新角色")
        loadAll()
    } catch (e: Exception) {
        Ui.toast(this, e.message ?: "操作失败")
    }
}
