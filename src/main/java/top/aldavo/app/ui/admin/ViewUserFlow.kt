/*
 * Fetches one user's admin record and builds a multi-line summary of role, status, points,
 * top-ups, registration, monthly card and recent billing. It shows the summary in a dialog with a
 * single close button; any failure shows a toast instead.
 */
package top.aldavo.app.ui.admin

import java.net.URLEncoder
import org.json.JSONObject
import top.aldavo.app.core.Api
import top.aldavo.app.core.Dialogs
import top.aldavo.app.core.Ui

/** GET /api/admin/users/{username} —— 查看用户详情：点数构成、充值、计费记录、月卡。 */
internal suspend fun AdminActivity.viewUserFlow(username: String) {
    try {
        // The name is URL-encoded so characters such as '/' cannot split the path.
        val me = Api.asObj(Api.get("/api/admin/users/${URLEncoder.encode(username, "UTF-8")}"))
        val pts = me.optJSONObject("points") ?: JSONObject()
        // Missing fields count as 0; for example, free 100, monthly 0 and balance 50 give 150.
        val total = pts.optInt("free") + pts.optInt("monthly") + pts.optInt("balance")

        val bills = me.optJSONArray("billing")?.let { Api.objects(it) } ?: emptyList()
        // Keeps only the last 10 bills, one line each; an empty list shows a placeholder.
        val merged = bills.takeLast(10).joinToString("\n", transform = BillingTextFormatter).ifEmpty { "无记录" }

        val sb = StringBuilder()
        sb.append("角色: ${me.optString("role")} | 状态: ${me.optString("status")}").append("\n")
        sb.append("点数: 免费${pts.optInt("free")} + 月卡${pts.optInt("monthly")} + 余额${pts.optInt("balance")} = $total").append("\n")
        sb.append("累计充值: ${me.optInt("total_topup")}点").append("\n")
        sb.append("计费次数: ${me.optInt("billing_count")}").append("\n")
        sb.append("注册时间: ${formatCreated(me.optString("created_at"))}").append("\n")
        // Added only when a card object exists; the expiry is cut to its first 10 characters.
        me.optJSONObject("monthly_card")?.let { card ->
            sb.append("月卡: ${card.optString("tier")}元，到期 ${card.optString("expires_at").take(10)}").append("\n")
        }
        sb.append("\n最近计费:\n$merged")

        Dialogs.confirm(this, "用户详情: $username", sb.toString(), "关闭", null)
    } catch (e: Exception) { Ui.toast(this, e.message ?: "加载失败") }
}
