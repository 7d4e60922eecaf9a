/*
 * Posts an accept, cancel or reject action for one friend request, then shows a toast and
 * refreshes the request list and badges.
 */
package top.aldavo.app.ui.social

import java.net.URLEncoder
import org.json.JSONObject

import top.aldavo.app.core.Api
import top.aldavo.app.core.Badges
import top.aldavo.app.core.Ui

class HandleRequestAction(
    private val id: String,
    private val action: String,
    private val fragment: SocialFragment,
) : suspend () -> Unit {

    override suspend fun invoke() {
        try {
            // The id is URL-encoded so it stays a single path segment, and the action is appended
            // as the final segment.
            Api.post("/api/friends/requests/" + URLEncoder.encode(id, "UTF-8") + "/$action", JSONObject())
            val msg = when (action) { "accept" -> "已添加好友"; "cancel" -> "已撤回申请"; else -> "已拒绝" }
            Ui.toast(fragment.requireContext(), msg)
            // The reload and badge refresh run only after the post succeeds; a failure skips them
            // and shows only a toast.
            fragment.loadRequests()
            Badges.refresh()
        } catch (e: Exception) { Ui.toast(fragment.requireContext(), e.message ?: "操作失败") }
    }
}
