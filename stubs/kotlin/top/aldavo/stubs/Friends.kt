/*
 * Stand-in backend (see StubServer.kt): friends — the friend list with who is online, user search,
 * friend requests (sent with a note; accepted, rejected or cancelled), removing a friend, blocking
 * and the blocked list; and presence: a user's first open /api/stream makes them online and the
 * last one closing offline (Hub calls [presence]), told to their friends and DM peers.
 *
 * A friendship is User.friends on both sides. A pending request lives in [requests], and its sender
 * is in the receiver's User.friendRequests (what /api/social/badges counts). Each change goes to the
 * users it concerns on /api/stream: friend_request to the receiver, friend_accepted /
 * friend_rejected to the sender, friend_cancelled to the receiver, friend_update to whoever's
 * friend list or conversation state changed.
 */
package top.aldavo.stubs

import org.json.JSONArray
import org.json.JSONObject

object Friends : Area {
    class Request(val id: String, val from: String, val to: String, val message: String) {
        val createdAt = Store.now()
    }

    /** Pending requests by id; one leaves when it is accepted, rejected or cancelled. */
    val requests = LinkedHashMap<String, Request>()
    /** username -> the usernames that user has blocked. */
    private val blocked = HashMap<String, LinkedHashSet<String>>()

    fun blocks(blocker: String, other: String) = blocked[blocker]?.contains(other) == true

    private fun pending(from: String, to: String) = requests.values.firstOrNull { it.from == from && it.to == to }

    private fun card(u: User) = JSONObject().put("username", u.username).put("display_name", u.displayName).put("avatar", u.avatar)

    private fun event(type: String, username: String? = null) =
        JSONObject().put("type", type).also { if (username != null) it.put("username", username) }

    private fun close(request: Request) {
        requests.remove(request.id)
        Store.users[request.to]?.friendRequests?.remove(request.from)
    }

    private fun unfriend(a: User, b: User) {
        a.friends.remove(b.username)
        b.friends.remove(a.username)
    }

    override fun routes(r: Router) {
        r.get("/api/friends") { req ->
            val user = req.user()
            val names = blocked[user.username].orEmpty()
            JSONObject()
                .put("friends", JSONArray(user.friends.mapNotNull { Store.users[it] }.map { card(it).put("online", Hub.isOnline(it.username)) }))
                .put("blocked_profiles", JSONArray(names.mapNotNull { Store.users[it] }.map { card(it) }))
                .put("blocked", JSONArray(names.toList()))
        }

        // Name or display name containing q (any case); the caller is left out.
        r.get("/api/users/search") { req ->
            val user = req.user()
            val q = req.query["q"].orEmpty().trim()
            if (q.isEmpty()) throw HttpError(400, "请输入名字")
            val found = Store.users.values.filter {
                it.username != user.username && (it.username.contains(q, ignoreCase = true) || it.displayName.contains(q, ignoreCase = true))
            }.take(20)
            JSONObject().put("users", JSONArray(found.map { u ->
                card(u).put("online", Hub.isOnline(u.username))
                    .put("is_friend", u.username in user.friends)
                    .put("request_sent", pending(user.username, u.username) != null)
                    .put("request_received", pending(u.username, user.username) != null)
            }))
        }

        r.get("/api/friends/requests") { req ->
            val user = req.user()
            fun side(rq: Request, key: String, name: String) = Store.users[name].let { u ->
                JSONObject().put("id", rq.id).put(key, name).put("created_at", rq.createdAt)
                    .put("${key}_display_name", u?.displayName ?: name).put("${key}_avatar", u?.avatar.orEmpty())
            }
            JSONObject()
                .put("incoming", JSONArray(requests.values.filter { it.to == user.username }.map { side(it, "from", it.from).put("message", it.message) }))
                .put("outgoing", JSONArray(requests.values.filter { it.from == user.username }.map { side(it, "to", it.to) }))
        }

        r.post("/api/friends/requests") { req ->
            val user = req.user()
            val to = Store.user(req.body.optString("to").trim())
            val message = req.body.optString("message").trim()
            when {
                to.username == user.username -> throw HttpError(400, "不能添加自己为好友")
                message.length > 100 -> throw HttpError(400, "附言最多 100 个字")
                to.username in user.friends -> throw HttpError(409, "你们已经是好友了")
                blocks(user.username, to.username) -> throw HttpError(409, "你已拉黑对方，请先解除拉黑")
                blocks(to.username, user.username) -> throw HttpError(409, "对方不接受你的好友申请")
                pending(user.username, to.username) != null -> throw HttpError(409, "已发送过申请，等待对方处理")
                pending(to.username, user.username) != null -> throw HttpError(409, "对方已向你发出申请，请在申请列表中处理")
            }
            val request = Request(Store.token(8), user.username, to.username, message)
            requests[request.id] = request
            to.friendRequests += user.username
            Hub.toUsers(listOf(to.username), event("friend_request", user.username).put("id", request.id))
            JSONObject().put("id", request.id)
        }

        // accept / reject: the receiver; cancel: the sender.
        r.post("/api/friends/requests/{id}/{action}") { req ->
            val user = req.user()
            val action = req.param("action")
            if (action !in setOf("accept", "reject", "cancel")) throw HttpError(404, "Not Found")
            val request = requests[req.param("id")] ?: throw HttpError(404, "申请不存在或已处理")
            if (action == "cancel" && request.from != user.username) throw HttpError(403, "只能撤回你发出的申请")
            if (action != "cancel" && request.to != user.username) throw HttpError(403, "只能处理发给你的申请")
            close(request)
            when (action) {
                "accept" -> {
                    user.friends += request.from
                    Store.users[request.from]?.friends?.add(user.username)
                    Hub.toUsers(listOf(request.from), event("friend_accepted", user.username))
                    Hub.toUsers(listOf(user.username), event("friend_update"))
                }
                "reject" -> Hub.toUsers(listOf(request.from), event("friend_rejected", user.username))
                else -> Hub.toUsers(listOf(request.to), event("friend_cancelled", user.username))
            }
            JSONObject().put("ok", true)
        }

        r.delete("/api/friends/{username}") { req ->
            val user = req.user()
            val other = Store.users[req.param("username")]?.takeIf { it.username in user.friends }
                ?: throw HttpError(404, "对方不是你的好友")
            unfriend(user, other)
            Hub.toUsers(listOf(user.username, other.username), event("friend_update"))
            JSONObject().put("ok", true)
        }

        // Blocking ends the friendship and drops the requests between the two; the blocked user
        // can then send neither DMs (Dms.kt) nor requests.
        r.post("/api/users/{username}/block") { req ->
            val user = req.user()
            val other = Store.user(req.param("username"))
            if (other.username == user.username) throw HttpError(400, "不能拉黑自己")
            blocked.getOrPut(user.username) { LinkedHashSet() } += other.username
            val wereFriends = other.username in user.friends
            unfriend(user, other)
            requests.values.filter { setOf(it.from, it.to) == setOf(user.username, other.username) }.forEach(::close)
            Hub.toUsers(if (wereFriends) listOf(user.username, other.username) else listOf(user.username), event("friend_update"))
            JSONObject().put("ok", true)
        }

        r.delete("/api/users/{username}/block") { req ->
            val user = req.user()
            if (blocked[user.username]?.remove(req.param("username")) != true) throw HttpError(404, "对方不在黑名单中")
            Hub.toUsers(listOf(user.username), event("friend_update"))
            JSONObject().put("ok", true)
        }
    }

    /** From Hub: [username] came online or went offline; their friends and DM peers are told. */
    fun presence(username: String, online: Boolean) {
        val concerned = synchronized(Store) { Store.users[username]?.friends.orEmpty() + Dms.peersOf(username) }
        Hub.toUsers(concerned, JSONObject().put("type", "presence").put("username", username).put("online", online))
    }
}
