/*
 * When invoked, withdraws this friend request by passing its "id" field to the fragment's request
 * handler.
 */
package top.aldavo.app.ui.social

import org.json.JSONObject

class CancelRequestAction(
    private val fragment: SocialFragment,
    private val request: JSONObject,
) : () -> Unit {
    override fun invoke() {
        fragment.handleRequest(request.optString("id"), "cancel")
    }
}
