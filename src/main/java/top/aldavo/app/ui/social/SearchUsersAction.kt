/*
 * Searches users by a query and renders one row per result in the "add" tab, each with at most one
 * action chosen from friendship state; empty results and failures render a single message row
 * instead.
 */
package top.aldavo.app.ui.social

import java.net.URLEncoder

import top.aldavo.app.core.Api

class SearchUsersAction(
    private val q: String,
    private val fragment: SocialFragment,
) : suspend () -> Unit {

    override suspend fun invoke() {
        try {
            val d = Api.get("/api/users/search?q=" + URLEncoder.encode(q, "UTF-8"))
            // A missing "users" array counts as an empty list, so it also produces the no-results
            // row.
            val users = Api.asObj(d).optJSONArray("users")
                ?.let { Api.objects(it) } ?: emptyList()
            if (users.isEmpty()) {
                fragment.render("", listOf(fragment.emptyRow("没有找到用户，换个关键词试试")), "add")
                return
            }
            val items = users.map { u ->
                val uname = u.optString("username")
                val name = u.optString("display_name").ifBlank { uname }
                // Checks run in order: friends and users with a sent request get no button, a
                // received request links to the requests tab, and anyone else gets an add-friend
                // button.
                val act: List<Pair<String, () -> Unit>> = when {
                    u.optBoolean("is_friend") -> emptyList()
                    u.optBoolean("request_sent") -> emptyList()
                    u.optBoolean("request_received") -> listOf("处理申请" to ViewRequestsAction(fragment))
                    else -> listOf("加好友" to SendFriendRequestAction(fragment, uname, name))
                }
                SocialFragment.Row(
                    kind = 2, username = uname, display = name,
                    avatar = u.optString("avatar").ifBlank { null },
                    online = u.optBoolean("online"),
                    actions = act,
                    sub = when {
                        // Friendship and sent-request state take precedence over presence, so an
                        // online friend shows the friend label; a user with a received request
                        // shows online or offline.
                        u.optBoolean("is_friend") -> "已是好友"
                        u.optBoolean("request_sent") -> "等待处理"
                        u.optBoolean("online") -> "在线"
                        else -> "离线"
                    },
                )
            }
            fragment.render("", items, "add")
        } catch (e: Exception) { fragment.render("", listOf(fragment.emptyRow(e.message ?: "搜索失败")), "add") }
    }
}
