/*
 * Gets a username (prompting only when none is passed) and a point count, posts the top-up, then
 * reloads the admin data; cancelling or blank input exits silently.
 */
package top.aldavo.app.ui.admin

import org.json.JSONObject
import top.aldavo.app.core.Api
import top.aldavo.app.core.Dialogs
import top.aldavo.app.core.Ui

/** POST /api/admin/topup —— 给用户充值点数。 */
internal suspend fun AdminActivity.topupDialogFlow(username: String?) {
    val u = username ?: Dialogs.input(this, "为用户充值", "用户名", "", maxLength = 40)?.trim() ?: return
    if (u.isEmpty()) return
    val pstr = Dialogs.input(this, "充值点数", "点数（正整数）", "1000", maxLength = 9)?.trim() ?: return
    // Non-numeric or too-large input becomes 0, so "abc" is rejected by the check below, just as
    // "-5" is.
    val pts = pstr.toIntOrNull() ?: 0
    if (pts <= 0) { Ui.toast(this, "请输入有效点数"); return }
    try {
        Api.post("/api/admin/topup", JSONObject().put("username", u).put("points", pts))
        Ui.toast(this, "已为 $u 充值 $pts 点")
        // Reloads so the lists show the new balance.
        loadAll()
    } catch (e: Exception) { Ui.toast(this, e.message ?: "充值失败") }
}
