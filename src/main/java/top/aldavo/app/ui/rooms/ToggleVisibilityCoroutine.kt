/*
 * Posts a room's new visibility, toasts the result and reloads the room list on success.
 */
package top.aldavo.app.ui.rooms

import java.net.URLEncoder

import org.json.JSONObject

import top.aldavo.app.core.Api
import top.aldavo.app.core.Ui

internal suspend fun toggleVisibilityCoroutine(fragment: RoomsFragment, roomId: String, next: String) {
    try {
        // URL-encoding keeps slashes or spaces in the id from altering the path.
        Api.post("/api/rooms/" + URLEncoder.encode(roomId, "UTF-8") + "/visibility", JSONObject().put("visibility", next))
        Ui.toast(fragment.requireContext(), if (next == "public") "\u623f\u95f4\u5df2\u516c\u5f00" else "\u623f\u95f4\u5df2\u9690\u85cf")
        fragment.loadRooms(true)
    } catch (e: Exception) {
        // Any failure, including in loadRooms, toasts the exception message or a fixed fallback.
        Ui.toast(fragment.requireContext(), e.message ?: "\u8bbe\u7f6e\u5931\u8d25")
    }
}
