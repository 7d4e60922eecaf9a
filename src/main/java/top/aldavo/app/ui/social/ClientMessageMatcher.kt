/*
 * Matches map entries whose JSON value has client_message_id equal to clientId; a missing field
 * compares as an empty string.
 */
package top.aldavo.app.ui.social

import org.json.JSONObject

class ClientMessageMatcher(private val clientId: String) : (Map.Entry<Long, JSONObject>) -> Boolean {
    override fun invoke(e: Map.Entry<Long, JSONObject>) =
        e.value.optString("client_message_id") == clientId
}
