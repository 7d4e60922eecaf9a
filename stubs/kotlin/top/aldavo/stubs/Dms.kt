/*
 * Stand-in backend (see StubServer.kt): direct messages — sending (POST /api/dms/{peer}/send, what
 * the app's upload queue calls), the conversation list (GET /api/dms), a conversation's messages
 * in pages (GET /api/dms/{peer}/messages) and read marks (POST /api/dms/{peer}/read, which
 * /api/social/badges' dm_unread follows through User.dmReadUpTo).
 *
 * Between strangers (not friends, see Friends.kt) each may send one message until the other
 * replies; [state] tells the conversation as one side sees it. A block stops the blocked user's
 * messages.
 *
 * A message is stored in Store.dms and goes to both users' global streams as
 * {"type": "dm_message", "peer": <the other user>, "message": ...}. The sender's
 * client_message_id makes a send idempotent: repeating it returns the message already stored.
 */
package top.aldavo.stubs

import org.json.JSONArray
import org.json.JSONObject

object Dms : Area {
    override fun routes(r: Router) {
        r.post("/api/dms/{peer}/send") { req ->
            val user = req.user()
            val peer = Store.user(req.param("peer"))
            if (peer.username == user.username) throw HttpError(400, "不能和自己私信")
            val body = req.body
            val clientId = body.optString("client_message_id")
            val messages = Store.dms.getOrPut(Store.dmKey(user.username, peer.username)) { mutableListOf() }
            Store.sentBefore(messages, user.username, clientId)?.let { return@post JSONObject().put("message", it).put("message_id", it.optLong("id")) }
            if (Friends.blocks(peer.username, user.username)) throw HttpError(409, "对方已拒收你的私信")
            if (Friends.blocks(user.username, peer.username)) throw HttpError(409, "你已拉黑对方，请先解除拉黑")
            if (state(user.username, peer.username) == "locked") throw HttpError(409, "对方回复前只能发送 1 条消息")
            val ids = body.optJSONArray("attachment_ids").strings()
            if (ids.size > 10) throw HttpError(400, "每条消息最多发送 10 个附件")
            val uploads = ids.map { id ->
                Attachments.uploads[id]?.takeIf { it.owner == user.username && it.messageId == null }
                    ?: throw HttpError(400, "附件不存在或已发送")
            }
            val content = body.optString("content").trim()
            if (content.isEmpty() && uploads.isEmpty()) throw HttpError(400, "消息不能为空")
            val message = JSONObject()
                .put("id", Store.nextId())
                .put("speaker", user.username)
                .put("display_name", user.displayName)
                .put("avatar", user.avatar)
                .put("content", content)
                .put("timestamp", Store.now())
                .put("attachments", JSONArray(uploads.map { it.toJson() }))
                .put("client_message_id", clientId)
            uploads.forEach { it.messageId = message.getLong("id"); it.viewers += peer.username }
            messages += message
            Hub.toUsers(listOf(peer.username), JSONObject().put("type", "dm_message").put("peer", user.username).put("message", message))
            Hub.toUsers(listOf(user.username), JSONObject().put("type", "dm_message").put("peer", peer.username).put("message", message))
            JSONObject().put("message", message).put("message_id", message.getLong("id"))
        }

        // Newest conversation first.
        r.get("/api/dms") { req ->
            val user = req.user()
            val conversations = Store.dms.mapNotNull { (key, messages) ->
                val peerName = Store.dmPeer(key, user.username)
                if (peerName == null || messages.isEmpty()) return@mapNotNull null
                val peer = Store.users[peerName]
                JSONObject()
                    .put("peer", peerName)
                    .put("display_name", peer?.displayName ?: peerName)
                    .put("avatar", peer?.avatar.orEmpty())
                    .put("online", Hub.isOnline(peerName))
                    .put("is_friend", peerName in user.friends)
                    .put("state", state(user.username, peerName))
                    .put("last_message", messages.last())
                    .put("unread", Store.dmUnread(user, peerName, messages))
            }.sortedByDescending { it.getJSONObject("last_message").optString("timestamp") }
            JSONObject().put("conversations", JSONArray(conversations))
        }

        // The latest page; before_id: the newest page below it; after_id: the oldest page above it.
        // Pages are oldest first; has_more says whether more lie beyond the page.
        r.get("/api/dms/{peer}/messages") { req ->
            val user = req.user()
            val peer = Store.user(req.param("peer"))
            if (peer.username == user.username) throw HttpError(400, "不能和自己私信")
            val all = Store.dms[Store.dmKey(user.username, peer.username)].orEmpty()
            val after = req.query["after_id"]?.toLongOrNull()
            val (page, hasMore) = Store.page(all, req.query, after)
            JSONObject()
                .put("is_friend", peer.username in user.friends)
                .put("state", state(user.username, peer.username))
                .put("peer_online", Hub.isOnline(peer.username))
                .put("peer_profile", JSONObject().put("display_name", peer.displayName).put("avatar", peer.avatar))
                .put("messages", JSONArray(page))
                .put("has_more", hasMore)
                .put("next_after_id", page.lastOrNull()?.optLong("id") ?: after ?: 0L)
        }

        r.post("/api/dms/{peer}/read") { req ->
            val user = req.user()
            val peer = Store.user(req.param("peer"))
            Store.dms[Store.dmKey(user.username, peer.username)]?.lastOrNull()?.let { user.dmReadUpTo[peer.username] = it.getLong("id") }
            JSONObject().put("ok", true)
        }
    }

    /**
     * The conversation as [viewer] sees it: "friend"; else "unlocked" once both have written,
     * "locked" after the viewer's message until the peer replies, "incoming" when only the peer
     * has written (the viewer's reply unlocks it), "first" before anyone has.
     */
    fun state(viewer: String, peer: String): String {
        if (Store.users[viewer]?.friends?.contains(peer) == true) return "friend"
        val messages = Store.dms[Store.dmKey(viewer, peer)].orEmpty()
        val mine = messages.any { it.optString("speaker") == viewer }
        val theirs = messages.any { it.optString("speaker") == peer }
        return when {
            mine && theirs -> "unlocked"
            mine -> "locked"
            theirs -> "incoming"
            else -> "first"
        }
    }

    /** Everyone [username] has a conversation with. */
    fun peersOf(username: String): List<String> =
        Store.dms.keys.mapNotNull { Store.dmPeer(it, username) }
}
