/*
 * Stand-in backend (see StubServer.kt): rooms — create, join (password / invite), invite links;
 * the Rooms tab's lists (my rooms, lobby), visibility, delete; room settings (update_config,
 * agent settings, roles, worldbook, password, visitors and their admin flag, wallpaper); the
 * model catalog and each user's character library. The settings form reads the room's config
 * and the player's persona through Chat.kt's GET /config and /persona.
 *
 * Entry rule for POST /api/rooms/{key}/join: the owner, room admins and anyone who has entered
 * since the password was last set get in with {}; so does anyone on an open room (no password).
 * On a password room a newcomer needs either the password or a valid invite token (made by a
 * manager through POST /api/rooms/{id}/invites; a token stays valid and may be used by anyone
 * holding the link).
 *
 * Who may do what: settings, roles, worldbook, visitors, visibility and wallpaper take a room
 * manager (owner or admin); the password and deleting the room take the owner. Typed roles of a
 * new room (and roles added later in its settings) join the creator's character library as
 * "owned_room"; removing such a library role takes it out of that room (disabled, so its history
 * stays). The worldbook PUT must carry the version it was read at (409 otherwise).
 */
package top.aldavo.stubs

import org.json.JSONArray
import org.json.JSONObject

object Rooms : Area {
    private class Worldbook(var entries: JSONArray = JSONArray(), var version: Int = 0)

    private val worldbooks = HashMap<String, Worldbook>()              // room id -> its worldbook
    private val wallpapers = HashMap<String, ByteArray>()              // file name -> JPEG bytes
    private val admissions = HashMap<String, HashSet<String>>()        // room id -> who entered since the password was set
    private const val MAX_WALLPAPER_BYTES = 5 * 1024 * 1024

    /** GET /api/models: id -> {display, input_pt, output_pt, supports_thinking, supports_non_thinking, effort_values}. */
    val models: JSONObject
        get() = JSONObject()
            .put(Config.str("default_model", "stand-in"), model("替身模型", 1, 2, true, true, "low", "medium", "high"))
            .put("stand-in-auto", model("替身自动思考", 1, 2, true, true))
            .put("stand-in-lite", model("替身轻量", 1, 1, false, true))

    private fun model(display: String, input: Int, output: Int, thinking: Boolean, nonThinking: Boolean, vararg efforts: String) =
        JSONObject().put("display", display).put("input_pt", input).put("output_pt", output)
            .put("supports_thinking", thinking).put("supports_non_thinking", nonThinking)
            .put("effort_values", JSONArray(efforts.toList()))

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
            val roles = b.optJSONArray("roles").objects()
                .filter { it.optString("name").isNotBlank() }
                .map { RoomRole(it.optString("name").trim(), it.optString("persona").trim(), it.optBoolean("is_assistant")) }
            val libraryIds = b.optJSONArray("library_role_ids").strings().filter { it.isNotBlank() }
            if (roles.isEmpty() && libraryIds.isEmpty()) throw HttpError(400, "至少添加一个 AI 角色")
            val picked = libraryIds.map { id ->
                Store.library[id]?.takeIf { it.owner == user.username } ?: throw HttpError(400, "角色库中没有该角色")
            }
            (roles.map { it.name } + picked.map { it.name }).groupBy { it }.filterValues { it.size > 1 }.keys.firstOrNull()?.let {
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
            room.roles += picked.map { RoomRole(it.name, it.persona, false) }
            room.libraryRoleIds += libraryIds
            picked.forEach { it.lastUsedAt = Store.now() }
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
            roles.forEach { addToLibrary(user.username, it, room) }
            Store.audit(user.username, "创建房间 ${room.id}（$name）")
            room.toJson(user.username)
        }

        r.post("/api/rooms/{key}/join") { req ->
            val user = req.user()
            val room = room(req.param("key"))
            val invite = req.body.optString("invite").trim()
            val password = req.body.opt("password") as? String
            val admitted = room.password == null || user.username in admissions.getOrPut(room.id) { HashSet() } ||
                room.canManage(user.username) || (invite.isNotEmpty() && invite in room.invites)
            if (!admitted) when {
                password == null -> throw HttpError(403, if (invite.isEmpty()) "此房间需要密码" else "邀请链接已失效，请输入房间密码")
                password != room.password -> throw HttpError(403, "房间密码错误")
            }
            room.members += user.username
            admissions.getOrPut(room.id) { HashSet() } += user.username
            room.visits++
            user.touchRoom(room.id)
            room.toJson(user.username).put("joined", true)
        }

        r.post("/api/rooms/{id}/invites") { req ->
            val user = req.user()
            val room = room(req)
            if (!room.canManage(user.username)) throw HttpError(403, "只有房主或房间管理员可以创建邀请链接")
            val token = Store.token(12)
            room.invites[token] = user.username
            JSONObject().put("path", "/chat/${room.id}?invite=$token").put("invite", token).put("room_id", room.id)
        }

        // The Rooms tab: rooms I own or manage (newest first), and the lobby's counts and my
        // recently entered rooms (most recent first).
        r.get("/api/my-rooms") { req ->
            val user = req.user()
            JSONArray(Store.rooms.values.filter { it.canManage(user.username) }.reversed().map { row(it, user) })
        }

        r.get("/api/lobby") { req ->
            val user = req.user()
            val mine = Store.rooms.values.filter { it.canManage(user.username) }.reversed()
            JSONObject()
                .put("my_rooms", JSONArray(mine.map {
                    JSONObject().put("room_id", it.id).put("online_count", onlineCount(it)).put("visits", it.visits)
                }))
                .put("visited", JSONArray(user.visitedRooms.reversed().mapNotNull { Store.rooms[it] }.map { row(it, user) }))
        }

        r.post("/api/rooms/{id}/visibility") { req ->
            val (_, room) = managed(req)
            val visibility = req.body.optString("visibility")
            if (visibility != "public" && visibility != "hidden") throw HttpError(400, "未知的可见性：$visibility")
            room.visibility = visibility
            JSONObject().put("visibility", visibility)
        }

        r.delete("/api/rooms/{id}") { req ->
            val user = req.user()
            val room = room(req)
            if (user.username != room.owner) throw HttpError(403, "只有房主可以删除房间")
            Store.rooms.remove(room.id)
            worldbooks.remove(room.id)
            admissions.remove(room.id)
            room.settings.optString("wallpaper").substringAfterLast('/').let { wallpapers.remove(it) }
            Store.audit(user.username, "删除房间 ${room.id}（${room.name}）")
            JSONObject().put("deleted", room.id)
        }

        // Settings.
        r.post("/api/rooms/{id}/update_config") { req ->
            val (_, room) = managed(req)
            val b = req.body
            if (b.has("background")) room.settings.put("background", b.optString("background").trim())
            if (b.has("auto_generate_role_assets")) room.settings.put("auto_generate_role_assets", b.optBoolean("auto_generate_role_assets"))
            if (b.has("jev_speaker_count")) {
                val max = room.roles.count { !it.disabled && !it.isAssistant }
                val count = (b.opt("jev_speaker_count") as? Number)?.toInt()
                if (count == null || count !in 0..max) throw HttpError(400, "自动回应的角色数须在 0 到 $max 之间")
                room.settings.put("jev_speaker_count", count)
            }
            null
        }

        r.post("/api/rooms/{id}/agent-settings") { req ->
            val (_, room) = managed(req)
            if (room.mode != "agent") throw HttpError(400, "只有 Agent 房间可以设置 Agent")
            val b = req.body
            val modelId = b.optString("agent_model").trim()
            val model = models.optJSONObject(modelId)
                ?.takeIf { it.optBoolean("supports_thinking") && it.optBoolean("supports_non_thinking") }
                ?: throw HttpError(400, "Agent 模型不可用：$modelId")
            val efforts = model.optJSONArray("effort_values").strings()
            // An effort the model doesn't offer is dropped (the model then decides).
            val effort = (b.opt("agent_reasoning_effort") as? String)?.takeIf { it in efforts }
            val budget = if (b.isNull("agent_daily_budget")) null else (b.opt("agent_daily_budget") as? Number)?.toLong()
            if (!b.isNull("agent_daily_budget") && (budget == null || budget <= 0)) throw HttpError(400, "每日预算必须大于 0")
            room.settings
                .put("agent_model", modelId)
                .put("agent_reasoning_effort", effort ?: JSONObject.NULL)
                .put("agent_reply_thinking", b.optBoolean("agent_reply_thinking"))
                .put("agent_daily_budget", budget ?: JSONObject.NULL)
            null
        }

        r.post("/api/rooms/{id}/roles") { req ->
            val (_, room) = managed(req)
            val b = req.body
            val name = b.optString("name").trim()
            if (name.isEmpty()) throw HttpError(400, "角色名不能为空")
            val persona = b.optString("persona").trim()
            // Agent rooms have no assistant roles.
            val assistant = room.mode != "agent" && b.optBoolean("is_assistant")
            val role = room.roles.firstOrNull { it.name == name }
            if (role == null || role.disabled) Chat.publish(room.id, JSONObject().put("type", "role_added").put("name", name))
            if (role != null) {
                role.persona = persona; role.isAssistant = assistant; role.disabled = false
            } else {
                RoomRole(name, persona, assistant).also { room.roles += it; addToLibrary(room.owner, it, room) }
            }
            JSONObject().put("roles", JSONArray(room.roles.map { it.toJson() }))
        }

        r.delete("/api/rooms/{id}/roles/{name}") { req ->
            val (_, room) = managed(req)
            val role = room.roles.firstOrNull { it.name == req.param("name") } ?: throw HttpError(404, "角色不存在")
            if (!role.disabled && room.roles.count { !it.disabled } == 1) throw HttpError(400, "至少保留一个 AI 角色")
            room.roles.remove(role)
            Chat.publish(room.id, JSONObject().put("type", "role_removed").put("name", role.name))
            JSONObject().put("roles", JSONArray(room.roles.map { it.toJson() }))
        }

        r.get("/api/rooms/{id}/worldbook") { req ->
            val (_, room) = managed(req)
            val book = worldbooks.getOrPut(room.id) { Worldbook() }
            JSONObject().put("entries", book.entries).put("version", book.version)
        }

        r.put("/api/rooms/{id}/worldbook") { req ->
            val (_, room) = managed(req)
            val book = worldbooks.getOrPut(room.id) { Worldbook() }
            val entries = req.body.optJSONArray("entries") ?: throw HttpError(400, "世界书必须是 JSON 数组")
            if ((0 until entries.length()).any { entries.optJSONObject(it) == null }) throw HttpError(400, "世界书的每一项都必须是 JSON 对象")
            if (req.body.optInt("version", -1) != book.version) throw HttpError(409, "世界书已被他人修改，请重新打开设置后再保存")
            book.entries = entries
            book.version++
            JSONObject().put("entries", book.entries).put("version", book.version)
        }

        r.put("/api/rooms/{id}/password") { req ->
            val user = req.user()
            val room = room(req)
            if (user.username != room.owner) throw HttpError(403, "只有房主可以修改房间密码")
            val password = req.body.opt("password")
            room.password = when {
                password == null || password == JSONObject.NULL -> null
                password is String && password.isNotBlank() -> password.trim()
                else -> throw HttpError(400, "密码不能为空")
            }
            // A new password has to be given again by everyone but the managers.
            admissions.remove(room.id)
            JSONObject().put("has_password", room.password != null)
        }

        r.get("/api/rooms/{id}/visitors") { req ->
            val (_, room) = managed(req)
            // Everyone who has entered besides the owner, the most recent first.
            JSONObject().put("people", JSONArray(room.members.filter { it != room.owner }.reversed().map { name ->
                JSONObject().put("username", name)
                    .put("display_name", Store.users[name]?.displayName ?: name)
                    .put("is_admin", name in room.admins)
            }))
        }

        r.put("/api/rooms/{id}/visitors/{username}/admin") { req ->
            val (user, room) = managed(req)
            val name = req.param("username")
            if (name == room.owner || name !in room.members) throw HttpError(404, "该用户没有进入过这个房间")
            if (req.body.optBoolean("enabled")) room.admins += name else room.admins -= name
            Store.audit(user.username, "房间 ${room.id}：$name ${if (name in room.admins) "设为" else "取消"}管理员")
            JSONObject().put("username", name).put("is_admin", name in room.admins)
        }

        // Unlocked so the image is read outside the Store lock. The app sends the file as the
        // part "file" (settings) or "wallpaper" (the earlier settings form).
        r.post("/api/rooms/{id}/wallpaper", locked = false) { req ->
            synchronized(Store) { managed(req) }
            val bytes = wallpaperPart(req)
            if (bytes.isEmpty()) throw HttpError(400, "缺少壁纸文件")
            if (bytes.size > MAX_WALLPAPER_BYTES) throw HttpError(413, "壁纸不能超过 5 MB")
            synchronized(Store) {
                val room = room(req)
                room.settings.optString("wallpaper").substringAfterLast('/').let { wallpapers.remove(it) }
                val file = Store.token(9) + ".jpg"
                wallpapers[file] = bytes
                room.settings.put("wallpaper", "/uploads/wallpapers/$file")
                JSONObject().put("wallpaper", "/uploads/wallpapers/$file")
            }
        }

        r.delete("/api/rooms/{id}/wallpaper") { req ->
            val (_, room) = managed(req)
            val path = room.settings.optString("wallpaper")
            if (path.isEmpty()) throw HttpError(404, "房间没有自定义壁纸")
            wallpapers.remove(path.substringAfterLast('/'))
            room.settings.remove("wallpaper")
            JSONObject().put("wallpaper", JSONObject.NULL)
        }

        // Public, as image loaders fetch it without the session cookie.
        r.get("/uploads/wallpapers/{file}") { req ->
            req.sendBytes(wallpapers[req.param("file")] ?: throw HttpError(404, "Not Found"), "image/jpeg")
        }

        r.get("/api/models") { _ -> models }

        // The character library: the caller's own roles, the most recently used first.
        r.get("/api/character-library") { req ->
            val user = req.user()
            JSONArray(Store.library.values.filter { it.owner == user.username }
                .sortedByDescending { it.lastUsedAt.ifEmpty { it.createdAt } }.map { it.toJson() })
        }

        // PUT (name, persona, ...) and POST ({persona}) both edit a role's persona.
        val editLibraryRole: (Req) -> Any? = { req ->
            val role = ownLibraryRole(req)
            if (role.readOnly) throw HttpError(403, "已购角色不可修改")
            req.body.optString("name").trim().takeIf { it.isNotEmpty() }?.let { role.name = it }
            role.persona = req.body.optString("persona").trim()
            role.toJson()
        }
        r.put("/api/character-library/{id}", h = editLibraryRole)
        r.post("/api/character-library/{id}", h = editLibraryRole)

        r.delete("/api/character-library/{id}") { req ->
            val role = ownLibraryRole(req)
            if (role.readOnly) throw HttpError(403, "已购角色不可删除")
            Store.library.remove(role.id)
            // The role leaves the room it came from; its messages stay.
            role.sourceRoomId?.let { Store.rooms[it] }?.let { room ->
                room.roles.firstOrNull { it.name == role.name && !it.disabled }?.let {
                    it.disabled = true
                    Chat.publish(room.id, JSONObject().put("type", "role_removed").put("name", it.name))
                }
            }
            JSONObject().put("deleted", role.id)
        }
    }

    /** The room [key] names (see [find]), or 404. */
    fun room(key: String): Room = find(key) ?: throw HttpError(404, "房间不存在")

    /** The room of the path's {id}, or 404. */
    fun room(req: Req): Room = room(req.param("id"))

    /** The caller and the room, for a room manager (owner or admin). */
    private fun managed(req: Req): Pair<User, Room> {
        val user = req.user()
        val room = room(req)
        if (!room.canManage(user.username)) throw HttpError(403, "只有房主或房间管理员可以修改房间设置")
        return user to room
    }

    private fun ownLibraryRole(req: Req): LibraryRole {
        val user = req.user()
        return Store.library[req.param("id")]?.takeIf { it.owner == user.username } ?: throw HttpError(404, "角色库中没有该角色")
    }

    private fun addToLibrary(owner: String, role: RoomRole, room: Room) {
        val entry = LibraryRole(Store.token(9), owner, role.name, role.persona, "owned_room", room.id)
        Store.library[entry.id] = entry
    }

    /** Members signed in right now (the stand-in has no per-room presence). */
    fun onlineCount(room: Room): Int = room.members.count { Hub.isOnline(it) }

    /** A row of the Rooms tab's lists. */
    private fun row(room: Room, user: User): JSONObject = room.toJson(user.username).put("online_count", onlineCount(room))

    /** The bytes of the part "file" or "wallpaper" of a multipart/form-data body. */
    private fun wallpaperPart(req: Req): ByteArray =
        req.multipart().let { it["file"] ?: it["wallpaper"] }?.bytes ?: throw HttpError(400, "缺少壁纸文件")

    /** A room by its id (ids are lower case; a typed upper-case id is accepted too). */
    fun find(key: String): Room? = Store.rooms[key.trim()] ?: Store.rooms[key.trim().lowercase()]

    /** The first of these keys that holds a non-blank string, trimmed; "" if none. */
    private fun text(b: JSONObject, vararg keys: String): String =
        keys.firstNotNullOfOrNull { k -> (b.opt(k) as? String)?.trim()?.takeIf { it.isNotEmpty() } } ?: ""
}
