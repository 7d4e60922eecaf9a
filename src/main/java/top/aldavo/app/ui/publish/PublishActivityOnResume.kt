/*
 * Fetches a listing's edit data by its URL-encoded id and fills the form from it; failures go to
 * the status line and a toast.
 */
package top.aldavo.app.ui.publish

import java.net.URLEncoder
import top.aldavo.app.core.Api
import top.aldavo.app.core.Ui

internal suspend fun PublishActivity.loadEditDraft(editId: String) {
    try {
        val r = Api.asObj(Api.get("/api/market/listings/${URLEncoder.encode(editId, "UTF-8")}/edit"))
        // Uses the first object found among draft, listing and item, else the whole reply.
        hydrateDraft(r.optJSONObject("draft") ?: r.optJSONObject("listing") ?: r.optJSONObject("item") ?: r)
        if (roomIds.isNotEmpty()) loadRooms()
    } catch (e: Exception) {
        setStatus(e.message ?: "发布内容载入失败")
        Ui.toast(this, e.message ?: "发布内容载入失败")
    }
}
