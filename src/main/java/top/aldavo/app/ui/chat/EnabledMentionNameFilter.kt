/*
 * Keeps a role unless its "disabled" field is true; a missing field counts as enabled.
 */
package top.aldavo.app.ui.chat

import org.json.JSONObject

internal object EnabledMentionNameFilter : (JSONObject) -> Boolean {
    override fun invoke(role: JSONObject): Boolean {
        return !role.optBoolean("disabled")
    }
}
