/*
 * Maps a model key from the loaded JSON to an AgentModel. It returns null for underscore-prefixed
 * keys, non-object values, or models without both thinking flags true.
 */
package top.aldavo.app.ui.rooms

import top.aldavo.app.ui.rooms.RoomFormDialog.AgentModel

internal class RoomFormDialogAgentModelFilter(private val data: org.json.JSONObject) : (String) -> AgentModel? {
    override fun invoke(key: String): top.aldavo.app.ui.rooms.RoomFormDialog.AgentModel? {
        if (key.startsWith("_")) return null
        // optJSONObject yields null when the value is missing or not an object, so such keys are
        // dropped rather than failing.
        val meta = data.optJSONObject(key) ?: return null
        if (!meta.optBoolean("supports_thinking") || !meta.optBoolean("supports_non_thinking")) return null
        return AgentModel(key, meta)
    }
}
