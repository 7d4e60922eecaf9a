/*
 * Deletes the block on a user, addressed by URL-encoded username, then shows a toast and reloads
 * the blocked list; on failure it only shows the error in a toast.
 */
package top.aldavo.app.ui.social

import java.net.URLEncoder

import top.aldavo.app.core.Api
import top.aldavo.app.core.Ui

class UnblockRequestAction(
    private val username: String,
    private val fragment: SocialFragment,
) : suspend () -> Unit {

    override suspend fun invoke() {
        try { Api.del("/api/users/" + URLEncoder.encode(username, "UTF-8") + "/block")
            Ui.toast(fragment.requireContext(), "已解除拉黑"); fragment.loadBlocked() }
        catch (e: Exception) { Ui.toast(fragment.requireContext(), e.message ?: "操作失败") }
    }
}
