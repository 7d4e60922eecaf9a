/*
 * Click action for an order: a blank room id makes the fragment restore the order by its order_id
 * field, and any other id opens that chat room.
 */
package top.aldavo.app.ui.profile

import org.json.JSONObject
import top.aldavo.app.ui.chat.ChatActivity

internal class OpenRoomAction(
    private val rid: String,
    private val fragment: ProfileFragment,
    private val order: JSONObject,
) : () -> Unit {
    override fun invoke() {
        if (rid.isBlank()) fragment.restoreOrder(order.optString("order_id"))
        else ChatActivity.start(fragment.requireContext(), rid)
    }
}
