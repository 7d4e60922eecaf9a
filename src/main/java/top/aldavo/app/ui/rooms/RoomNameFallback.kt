/*
 * Gives the room's name from the config's "name" field, and uses roomId instead when that field is
 * missing or blank.
 */
package top.aldavo.app.ui.rooms

import org.json.JSONObject

internal class RoomNameFallback(
    private val cfg: JSONObject,
    private val roomId: String
) : () -> String {
    override fun invoke(): String = cfg.optString("name").ifBlank { roomId }
}
