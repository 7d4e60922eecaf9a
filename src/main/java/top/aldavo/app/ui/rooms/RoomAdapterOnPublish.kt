/*
 * A callback that takes a JSONObject and discards it without effect.
 */
package top.aldavo.app.ui.rooms

import org.json.JSONObject

object RoomAdapterOnPublish : (JSONObject) -> Unit {
    override fun invoke(it: JSONObject) = Unit
}
