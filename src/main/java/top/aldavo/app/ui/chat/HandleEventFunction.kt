/*
 * Function object that passes each event type and JSON payload straight to the activity's
 * handleEvent.
 */
package top.aldavo.app.ui.chat

import org.json.JSONObject

internal class HandleEventFunction(private val receiver: ChatActivity) : (String, JSONObject) -> Unit {
    override operator fun invoke(type: String, payload: JSONObject) = receiver.handleEvent(type, payload)
}
