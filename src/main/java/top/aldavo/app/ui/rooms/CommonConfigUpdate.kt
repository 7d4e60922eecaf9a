/*
 * Posts the room's shared config from the form: the background text, trimmed, and whether role
 * assets are generated automatically.
 */
package top.aldavo.app.ui.rooms

import org.json.JSONObject
import top.aldavo.app.core.Api
import top.aldavo.app.databinding.DialogRoomFormBinding

internal suspend fun commonConfigUpdate(enc: String, b: DialogRoomFormBinding) = Api.post("/api/rooms/$enc/update_config", JSONObject()
    .put("background", b.backgroundInput.text.toString().trim())
    .put("auto_generate_role_assets", b.autoAssetsCheck.isChecked))
