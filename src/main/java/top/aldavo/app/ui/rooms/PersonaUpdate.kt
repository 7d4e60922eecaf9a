/*
 * Posts the form's persona text, trimmed of surrounding whitespace, to the room's persona
 * endpoint.
 */
package top.aldavo.app.ui.rooms

import org.json.JSONObject
import top.aldavo.app.core.Api
import top.aldavo.app.databinding.DialogRoomFormBinding

internal suspend fun personaUpdate(enc: String, b: DialogRoomFormBinding) = Api.post("/api/rooms/$enc/persona", JSONObject()
    .put("persona", b.personaInput.text.toString().trim()))
