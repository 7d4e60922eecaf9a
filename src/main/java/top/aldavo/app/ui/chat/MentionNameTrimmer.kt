/*
 * Maps a role object to its trimmed "name", giving an empty string when the name is missing.
 */
package top.aldavo.app.ui.chat

import org.json.JSONObject

internal object MentionNameTrimmer : (JSONObject) -> String {
    override fun invoke(role: JSONObject): String {
        return role.optString("name").trim()
    }
}
