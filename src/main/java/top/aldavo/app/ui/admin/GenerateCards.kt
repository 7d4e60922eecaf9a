/*
 * Sends the chosen type, count and note to the generate endpoint, toasts the batch and count the
 * server returns, clears the note field, then reloads cards and audit.
 */
package top.aldavo.app.ui.admin

import org.json.JSONObject

import top.aldavo.app.core.Api
import top.aldavo.app.core.Ui

/** 生成卡密并显示批次。 */
internal suspend fun AdminActivity.generateCards(type: String, count: Int, note: String) {
    try {
        try {
            val json = JSONObject().put("type", type).put("count", count).put("note", note)
            val obj = Api.asObj(Api.post("/api/admin/cards/generate", json))
            Ui.toast(this, "已生成批次 ${obj.optString("batch")}（${obj.optInt("count")} 张）")
            binding.cardNote.setText("")
            loadCards()
            loadAudit()
        } catch (e: Exception) {
            Ui.toast(this, e.message ?: "生成失败")
        }
    } finally {
        // This runs on success and on failure, so the generate button always comes back enabled.
        binding.generateCardsButton.isEnabled = true
    }
}
