/*
 * Asks the server to restore an order without charging again. It then opens the room the server
 * returns, or reloads the market center if no room comes back.
 */
package top.aldavo.app.ui.profile

import java.net.URLEncoder
import top.aldavo.app.core.Api
import top.aldavo.app.core.Ui
import top.aldavo.app.ui.chat.ChatActivity

internal suspend fun ProfileFragment.restoreOrder(orderId: String) {
    try {
        // The order id is URL-encoded because it becomes a path segment, so "a/b" is sent as
        // "a%2Fb".
        val d = Api.asObj(Api.post("/api/market/orders/" + URLEncoder.encode(orderId, "UTF-8") + "/restore"))
        val rid = d.optJSONObject("room")?.optString("room_id").orEmpty()
        Ui.toast(requireContext(), "房间已恢复，未再次扣款")
        if (rid.isNotBlank()) ChatActivity.start(requireContext(), rid) else loadMarketCenter()
    } catch (e: Exception) {
        rethrowIfCancellation(e)
        Ui.toast(requireContext(), e.message ?: "恢复失败")
    }
}
