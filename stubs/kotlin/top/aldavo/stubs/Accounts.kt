/*
 * Stand-in backend (see StubServer.kt): accounts and the cookie session — register, login,
 * logout, /api/me, /api/me/points, /api/social/badges, and the global event stream /api/stream.
 */
package top.aldavo.stubs

import org.json.JSONObject

object Accounts : Area {
    private const val MAX_AGE = 30 * 24 * 3600

    override fun routes(r: Router) {
        // The same rules as RegisterActivity's checks (the username trimmed, the password verbatim).
        r.post("/api/register") { req ->
            val username = req.body.optString("username").trim()
            val password = req.body.optString("password")
            when {
                username.isEmpty() || password.isEmpty() -> throw HttpError(400, "请输入名字和密码")
                password.length < 6 -> throw HttpError(400, "密码至少需要6个字符")
                username.length > 32 -> throw HttpError(400, "名字最多 32 个字符")
                username.any { it.isISOControl() } -> throw HttpError(400, "名字含有不可用的字符")
                Store.users.keys.any { it.equals(username, ignoreCase = true) } -> throw HttpError(409, "该名字已被注册")
            }
            val role = if (username in Config.list("admins")) "admin" else "user"
            val user = User(username, password, role, Config.int("new_account_points", 100))
            Store.users[username] = user
            Store.audit(username, "注册账号（$role）")
            startSession(req, user)
            user.meJson()
        }

        r.post("/api/login") { req ->
            val username = req.body.optString("username").trim()
            val password = req.body.optString("password")
            if (username.isEmpty() || password.isEmpty()) throw HttpError(400, "请输入名字和密码")
            val user = Store.users[username]
            if (user == null || !user.checkPassword(password)) throw HttpError(401, "用户名或密码错误")
            startSession(req, user)
            user.meJson()
        }

        // Works signed out too (an expired session is simply cleared again).
        r.post("/api/logout") { req ->
            endSession(req)
            req.addHeader("Set-Cookie", "$SESSION_COOKIE=; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Secure; HttpOnly")
            JSONObject().put("ok", true)
        }

        r.get("/api/me") { req -> req.user().meJson() }

        r.get("/api/me/points") { req -> req.user().points.toJson() }

        r.get("/api/social/badges") { req ->
            val user = req.user()
            JSONObject().put("friend_requests", user.friendRequests.size).put("dm_unread", Store.dmUnread(user))
        }

        // The global stream: every event Hub.toUsers sends to the signed-in user.
        r.get("/api/stream", locked = false) { req ->
            val user = synchronized(Store) { req.user() }
            req.streamEvents(Hub.userChannel(user.username))
        }
    }

    /** Ends the session the request's cookie names, if any (its streams close). */
    private fun endSession(req: Req) {
        req.sessionToken?.let { Store.sessions.remove(it); Hub.closeSession(it) }
    }

    private fun startSession(req: Req, user: User) {
        endSession(req)
        val token = Store.token()
        Store.sessions[token] = user.username
        req.addHeader("Set-Cookie", "$SESSION_COOKIE=$token; Path=/; Max-Age=$MAX_AGE; Secure; HttpOnly; SameSite=Lax")
    }
}
