/*
 * Stand-in backend (see StubServer.kt): rooms — create, join (password / invite), invite links.
 *
 * Entry rule for POST /api/rooms/{key}/join: the owner, room admins and anyone who has entered
 * before get in with {}; so does anyone on an open room (no password). On a password room a
 * newcomer needs either the password or a valid invite token (made by a manager through
 * POST /api/rooms/{id}/invites; a token stays valid and may be used by anyone holding the link).
 */
package top.aldavo.stubs

import org.json.JSONArray
import org.json.JSONObject

object Rooms : Area {
    override fun routes(r: Router) {
        // Accepts both bodies the app's create forms send (rooms.md §4 E10): the fuller one
        // (name, background, password, persona, room_mode, agent_*, auto_generate_role_assets)
        // and the inline one (room_background, user_persona, mode, auto_assets, model,
        // thinking_effort; no name or password).
        r.post("/api/rooms") { req ->
            val user = req.user()
            val b = req.body
            if (user.status == "banned") throw HttpError(403, "账号已被封禁，无法创建房间")
            val name = if (b.has("name")) b.optString("name").trim() else "${user.displayName}的房间"
            if (name.isEmpty()) throw HttpError(400, "请输入房间名称")
            val roles = (b.optJSONArray("roles") ?: JSONArray()).let { arr ->
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                    .filter { it.optString("name").isNotBlank() }
                    .map { RoomRole(it.optString("name").trim(), it.optString("persona").trim(), it.optBoolean("is_assistant")) }
            }
            val libraryIds = (b.optJSONArray("library_role_ids") ?: JSONArray()).let { arr ->
                (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
            }
            if (roles.isEmpty() && libraryIds.isEmpty()) throw HttpError(400, "至少添加一个 AI 角色")
            roles.groupBy { it.name }.filterValues { it.size > 1 }.keys.firstOrNull()?.let {
                throw HttpError(400, "角色名重复：$it")
            }
            val mode = text(b, "room_mode", "mode").lowercase().ifEmpty { "standard" }
            if (mode != "standard" && mode != "agent") throw HttpError(400, "未知的房间模式：$mode")
            val agentModel = text(b, "agent_model", "model")
            if (mode == "agent" && agentModel.isEmpty()) throw HttpError(400, "Agent 模式需要选择一个兼容模型")
            val budget = if (b.isNull("agent_daily_budget")) null else b.optLong("agent_daily_budget")
            if (budget != null && budget <= 0) throw HttpError(400, "每日预算必须大于 0")

            val room = Room(Store.newRoomId(), name, user.username)
            room.password = (b.opt("password") as? String)?.trim()?.ifEmpty { null }
            room.mode = mode
            room.roles += roles
            room.libraryRoleIds += libraryIds
            room.settings
                .put("background", text(b, "background", "room_background"))
                .put("persona", text(b, "persona", "user_persona"))
                .put("auto_generate_role_assets", b.optBoolean("auto_generate_role_assets", b.optBoolean("auto_assets")))
                .put("agent_model", if (mode == "agent") agentModel else JSONObject.NULL)
                .put("agent_reasoning_effort", text(b, "agent_reasoning_effort", "thinking_effort").ifEmpty { null } ?: JSONObject.NULL)
                .put("agent_reply_thinking", mode == "agent" && b.optBoolean("agent_reply_thinking"))
                .put("agent_daily_budget", if (mode == "agent" && budget != null) budget else JSONObject.NULL)
                .put("agent_terms_accepted", mode == "agent" && b.optBoolean("agent_terms_accepted"))
            room.members += user.username
            user.touchRoom(room.id)
            Store.rooms[room.id] = room
            Store.audit(user.username, "创建房间 ${room.id}（$name）")
            room.toJson(user.username)
        }

        r.post("/api/rooms/{key}/join") { req ->
            val user = req.user()
            val room = find(req.param("key")) ?: throw HttpError(404, "房间不存在")
            val invite = req.body.optString("invite").trim()
            val password = req.body.opt("password") as? String
            val admitted = room.password == null || user.username in room.members ||
                room.canManage(user.username) || (invite.isNotEmpty() && invite in room.invites)
            if (!admitted) when {
                password == null -> throw HttpError(403, if (invite.isEmpty()) "此房间需要密码" else "邀请链接已失效，请输入房间密码")
                password != room.password -> throw HttpError(403, "房间密码错误")
            }
            room.members += user.username
            room.visits++
            user.touchRoom(room.id)
            room.toJson(user.username).put("joined", true)
        }

        r.post("/api/rooms/{id}/invites") { req ->
            val user = req.user()
            val room = find(req.param("id")) ?: throw HttpError(404, "房间不存在")
            if (!room.canManage(user.username)) throw HttpError(403, "只有房主或房间管理员可以创建邀请链接")
            val token = Store.token(12)
            room.invites[token] = user.username
            JSONObject().put("path", "/chat/${room.id}?invite=$token").put("invite", token).put("room_id", room.id)
        }
    }

    /** A room by its id (ids are lower case; a typed upper-case id is accepted too). */
    fun find(key: String): Room? = Store.rooms[key.trim()] ?: Store.rooms[key.trim().lowercase()]

    /** The first of these keys that holds a non-blank string, trimmed; "" if none. */
    private fun text(b: JSONObject, vararg keys: String): String =
        keys.firstNotNullOfOrNull { k -> (b.opt(k) as? String)?.trim()?.takeIf { it.isNotEmpty() } } ?: ""
}
