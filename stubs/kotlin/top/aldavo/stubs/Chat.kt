/*
 * Stand-in backend (see StubServer.kt): inside a chat room — its config, history pages, each
 * member's persona, who is online, typing, sending, editing / deleting / recalling messages,
 * regenerating the last AI reply, speech, role media (avatar and voice), and the room's event
 * stream GET /api/rooms/{id}/stream (channel "room:<id>"; other areas may publish to it through
 * Chat.publish, e.g. role_added / role_removed / profile_updated).
 *
 * Sending (POST /api/rooms/{id}/send, what the app's upload queue calls) stores the message and
 * echoes it as user_msg; its client_message_id makes a repeat return the stored message. Then
 * each AI role that should answer replies through the stand-in AI (ChatAi.kt), streamed as
 * ai_start, reasoning_token…, token…, ai_done (ai_error when it can't), and the turn ends with
 * chain_complete. Who answers: the enabled roles the message mentions as @Name, else the first
 * jev_speaker_count (setting, default 1) enabled roles that are not assistants. A human message's
 * turn_id is its own id, and the replies of that turn carry it as well.
 *
 * Points: outside agent rooms each reply costs its sender chat.reply_cost (default 1), taken when
 * the reply starts (without them it ends in ai_error), and sending needs a positive balance;
 * speech, avatar candidates and voices cost chat.speech_cost / chat.avatar_cost / chat.voice_cost.
 * A banned account can read but not send.
 *
 * History: GET messages?limit=N[&before_id=B] answers the newest N messages with id < B (oldest
 * first), has_more, next_before_id (the smallest id of the page), the room summary and
 * active_message_ids (replies still streaming, stored with pending = true). Every
 * chat.summary_every (default 20) finished messages, all but the newest two are summed up by the
 * stand-in AI (summarized = true) and summary_updated is sent.
 */
package top.aldavo.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors

object Chat : Area {
    private class Chain(val room: Room, val turnId: String, val user: String) {
        @Volatile var cancelled = false
    }

    /** A role's generated assets, by role id. */
    private class RoleMedia {
        var avatarPrompt = ""
        var voicePrompt = ""
        var previewText = ""
        var voicePreview = ""                              // path of the voice sample, "" = no voice
        val hasVoice: Boolean get() = voicePreview.isNotEmpty()
    }

    private val online = HashMap<String, MutableList<String>>()           // room id -> one name per open stream
    private val chains = LinkedHashMap<String, Chain>()                   // "<room id>/<turn id>" -> running replies
    private val summaries = HashMap<String, String>()                     // room id -> summary
    private val agentStatus = HashMap<String, String>()                   // room id -> status (agent rooms)
    private val media = HashMap<String, RoleMedia>()                      // role id -> assets
    private val roleAvatars = HashMap<String, String>()                   // role id -> chosen avatar path
    private val candidates = HashMap<String, Pair<String, List<String>>>() // avatar job id -> (role id, paths)
    private val files = HashMap<String, ByteArray>()                      // generated files under /media/chat/
    private val worker = Executors.newCachedThreadPool { r -> Thread(r, "stubs-chat").apply { isDaemon = true } }

    fun channel(roomId: String) = "room:$roomId"

    fun publish(roomId: String, event: JSONObject) = Hub.publish(channel(roomId), event)

    private val replyCost get() = Config.int("chat.reply_cost", 1)

    override fun routes(r: Router) {
        r.get("/api/rooms/{id}/config") { req ->
            val (user, room) = member(req)
            config(room, user)
        }

        r.get("/api/rooms/{id}/persona") { req ->
            val (user, room) = member(req)
            val persona = persona(room, user)
            JSONObject().put("persona", persona).put("has_persona", user.username in room.personas || persona.isNotBlank())
        }

        r.post("/api/rooms/{id}/persona") { req ->
            val (user, room) = member(req)
            val persona = req.body.optString("persona").trim()
            if (persona.length > 5000) throw HttpError(400, "人设最多 5000 个字符")
            room.personas[user.username] = persona
            JSONObject().put("persona", persona).put("has_persona", true)
        }

        r.get("/api/rooms/{id}/online") { req ->
            val (_, room) = member(req)
            JSONObject().put("users", onlineUsers(room))
        }

        r.get("/api/me/font-size") { req -> JSONObject().put("size", req.user().fontSize) }

        r.get("/api/me/bg-image") { req ->
            JSONObject().put("path", req.user().bgImage.ifEmpty { null } ?: JSONObject.NULL)
        }

        r.get("/api/rooms/{id}/messages") { req ->
            val (_, room) = member(req)
            val (page, hasMore) = Store.page(room.messages, req.query)
            JSONObject()
                .put("messages", JSONArray(page.map(::copy)))
                .put("has_more", hasMore)
                .put("next_before_id", page.firstOrNull()?.getLong("id") ?: JSONObject.NULL)
                .put("summary", summaries[room.id].orEmpty())
                .put("active_message_ids", JSONArray(room.messages.filter { it.optBoolean("pending") }.map { it.getLong("id") }))
        }

        r.post("/api/rooms/{id}/typing") { req ->
            val (user, room) = member(req)
            publish(room.id, JSONObject().put("type", "typing").put("username", user.username))
            null
        }

        r.post("/api/rooms/{id}/send") { req ->
            val (user, room) = member(req)
            if (user.status == "banned") throw HttpError(403, "账号已被封禁，无法发言")
            val body = req.body
            val clientId = body.optString("client_message_id")
            Store.sentBefore(room.messages, user.username, clientId)?.let { return@post JSONObject().put("message", copy(it)).put("message_id", it.getLong("id")) }
            if ((body.optJSONArray("attachment_ids")?.length() ?: 0) > 0) throw HttpError(400, "房间不支持附件")
            val content = body.optString("content").trim()
            if (content.isEmpty()) throw HttpError(400, "消息不能为空")
            if (content.length > 50000) throw HttpError(400, "消息最多 50000 个字符")
            if (room.mode != "agent" && user.points.total <= 0) throw HttpError(402, "积分不足，无法发送")
            val id = Store.nextId()
            val message = JSONObject()
                .put("id", id)
                .put("speaker", user.username)
                .put("display_name", user.displayName)
                .put("avatar", user.avatar)
                .put("is_ai", false)
                .put("content", content)
                .put("timestamp", Store.now())
                .put("turn_id", id.toString())
                .put("revision", 1)
                .put("client_message_id", clientId)
                .put("attachments", JSONArray())
            room.messages += message
            publish(room.id, JSONObject()
                .put("type", "user_msg")
                .put("message_id", id)
                .put("speaker", user.username)
                .put("display_name", user.displayName)
                .put("avatar", user.avatar)
                .put("content", content)
                .put("turn_id", id.toString())
                .put("revision", 1)
                .put("client_message_id", clientId)
                .put("attachments", JSONArray()))
            startChain(room, id.toString(), user, content)
            JSONObject().put("message", copy(message)).put("message_id", id)
        }

        r.put("/api/rooms/{id}/messages/{mid}") { req ->
            val (user, room) = member(req)
            val message = ownMessage(room, user, req.param("mid"))
            val content = req.body.optString("content").trim()
            if (content.isEmpty()) throw HttpError(400, "消息内容不能为空")
            if (content.length > 50000) throw HttpError(400, "消息最多 50000 个字符")
            message.put("content", content).put("edited_at", Store.now()).put("revision", message.optInt("revision", 1) + 1)
            publish(room.id, JSONObject().put("type", "message_updated").put("message", copy(message)))
            JSONObject().put("message", copy(message))
        }

        r.delete("/api/rooms/{id}/messages/{mid}") { req ->
            val (user, room) = member(req)
            val message = ownMessage(room, user, req.param("mid"))
            val ids = listOf(message.getLong("id"))
            remove(room, ids, "", user, "delete")
            JSONObject().put("deleted", JSONArray(ids))
        }

        r.post("/api/rooms/{id}/recall") { req ->
            val (user, room) = member(req)
            val id = req.body.optLong("message_id")
            val message = message(room, id.toString())
            if (message.optBoolean("is_ai") || message.optString("speaker") != user.username) throw HttpError(403, "只能撤回自己的消息")
            if (room.messages.lastOrNull { !it.optBoolean("is_ai") } !== message) throw HttpError(409, "只能撤回最后一条消息")
            // The turn goes with it: its replies, and those still being written.
            val turn = message.optString("turn_id")
            chains.remove("${room.id}/$turn")?.cancelled = true
            val ids = room.messages.filter { it === message || it.optBoolean("is_ai") && it.optString("turn_id") == turn }.map { it.getLong("id") }
            remove(room, ids, turn, user, "recall")
            JSONObject().put("deleted", JSONArray(ids)).put("message_id", id)
        }

        // The same rule as the app's regenerate button: the last message is a finished reply of
        // a turn that the caller started, and every reply at the end of that turn is theirs.
        r.post("/api/rooms/{id}/refresh_ai") { req ->
            val (user, room) = member(req)
            if (chains.values.any { it.room === room }) throw HttpError(409, "AI 正在生成中，请稍后")
            val last = room.messages.lastOrNull()?.takeIf { it.optBoolean("is_ai") }
                ?: throw HttpError(409, "没有可以重新生成的 AI 回复")
            val turn = last.optString("turn_id")
            val human = room.messages.firstOrNull { !it.optBoolean("is_ai") && it.getLong("id").toString() == turn }
            val replies = room.messages.takeLastWhile { it.optBoolean("is_ai") && it.optString("turn_id") == turn }
            if (human == null || human.optString("speaker") != user.username || replies.any { it.optString("generated_by") != user.username }) {
                throw HttpError(403, "只能重新生成自己触发的最新 AI 回复")
            }
            if (room.mode != "agent" && user.points.total <= 0) throw HttpError(402, "积分不足，无法重新生成")
            val ids = replies.map { it.getLong("id") }
            remove(room, ids, turn, user, "regenerate")
            startChain(room, turn, user, human.optString("content"))
            JSONObject().put("deleted", JSONArray(ids))
        }

        r.post("/api/rooms/{id}/messages/{mid}/speech") { req ->
            val (user, room) = member(req)
            val message = message(room, req.param("mid"))
            if (!message.optBoolean("is_ai") || message.optBoolean("pending")) throw HttpError(400, "只有已完成的 AI 消息可以播报")
            val voice = media[message.optString("role_id")]?.takeIf { it.hasVoice } ?: throw HttpError(400, "该角色还没有音色")
            charge(room, user, Config.int("chat.speech_cost", 1))
            val content = message.optString("content")
            val path = store("speech-${message.getLong("id")}-${message.optInt("revision", 1)}.wav",
                ChatMedia.toneWav(voice.voicePrompt, (0.5 + content.length / 40.0).coerceAtMost(4.0)))
            publish(room.id, JSONObject().put("type", "speech_ready").put("message_id", message.getLong("id")).put("audio", path))
            JSONObject().put("audio", path)
        }

        r.get("/api/rooms/{id}/roles/{role}/media") { req ->
            val (user, room) = member(req)
            val role = role(room, req.param("role"))
            val m = mediaOf(role)
            JSONObject()
                .put("role", roleJson(role)
                    .put("avatar_prompt", m.avatarPrompt)
                    .put("voice_prompt", m.voicePrompt)
                    .put("voice_preview_text", m.previewText)
                    .put("voice_preview", m.voicePreview))
                .put("can_edit", room.canManage(user.username))
                .put("costs", JSONObject()
                    .put("avatar_four", Config.int("chat.avatar_cost", 4))
                    .put("voice", Config.int("chat.voice_cost", 5)))
        }

        r.post("/api/rooms/{id}/roles/{role}/avatar-prompt") { req ->
            val (_, _, role) = editableRole(req)
            val prompt = ChatAi.avatarPrompt(role)
            mediaOf(role).avatarPrompt = prompt
            JSONObject().put("avatar_prompt", prompt)
        }

        r.post("/api/rooms/{id}/roles/{role}/avatar-candidates") { req ->
            val (user, room, role) = editableRole(req)
            val prompt = req.body.optString("prompt").trim()
            if (prompt.isEmpty()) throw HttpError(400, "请先填写头像设计文案")
            charge(room, user, Config.int("chat.avatar_cost", 4))
            mediaOf(role).avatarPrompt = prompt
            val job = Store.token(8)
            val seed = if (req.body.optBoolean("prompt_optimizer")) "$prompt，细节丰富" else prompt
            val paths = (0 until 4).map { store("avatar-$job-$it.png", ChatMedia.avatarPng("$seed#$it")) }
            candidates[job] = role.id to paths
            JSONObject().put("job_id", job).put("images", JSONArray(paths.map { JSONObject().put("url", it) }))
        }

        r.post("/api/rooms/{id}/roles/{role}/avatar-select") { req ->
            val (_, room, role) = editableRole(req)
            val (roleId, paths) = candidates[req.body.optString("job_id")]?.takeIf { it.first == role.id }
                ?: throw HttpError(404, "候选头像已失效，请重新生成")
            val path = paths.getOrNull(req.body.optInt("index", -1)) ?: throw HttpError(400, "没有这张候选头像")
            roleAvatars[roleId] = path
            publish(room.id, JSONObject().put("type", "role_assets_updated").put("role_id", roleId))
            JSONObject().put("avatar", path)
        }

        r.post("/api/rooms/{id}/roles/{role}/voice-prompt") { req ->
            val (_, _, role) = editableRole(req)
            val m = mediaOf(role)
            m.voicePrompt = ChatAi.voicePrompt(role)
            m.previewText = ChatAi.previewText(role)
            JSONObject().put("voice_prompt", m.voicePrompt).put("preview_text", m.previewText)
        }

        r.post("/api/rooms/{id}/roles/{role}/voice") { req ->
            val (user, room, role) = editableRole(req)
            val prompt = req.body.optString("voice_prompt").trim()
            val preview = req.body.optString("preview_text").trim()
            if (prompt.isEmpty() || preview.isEmpty()) throw HttpError(400, "请填写音色文案和试听文本")
            charge(room, user, Config.int("chat.voice_cost", 5))
            val m = mediaOf(role)
            m.voicePrompt = prompt
            m.previewText = preview
            m.voicePreview = store("voice-${role.id}-${Store.nextId()}.wav", ChatMedia.toneWav(prompt, 1.0))
            publish(room.id, JSONObject().put("type", "role_assets_updated").put("role_id", role.id))
            JSONObject().put("preview", m.voicePreview).put("has_voice", true)
        }

        // Generated files are public, like other static files.
        r.get("/media/chat/{file}") { req ->
            val name = req.param("file")
            val bytes = files[name] ?: throw HttpError(404, "Not Found")
            req.sendBytes(bytes, if (name.endsWith(".png")) "image/png" else "audio/wav")
        }

        r.get("/api/rooms/{id}/stream", locked = false) { req ->
            val (user, room) = synchronized(Store) {
                member(req).also { (u, rm) -> online.getOrPut(rm.id) { mutableListOf() } += u.username }
            }
            // Sent once this stream has subscribed, so that the newcomer gets the list too.
            worker.execute {
                Thread.sleep(100)
                synchronized(Store) { publish(room.id, JSONObject().put("type", "online_users").put("users", onlineUsers(room))) }
            }
            try {
                req.streamEvents(channel(room.id))
            } finally {
                synchronized(Store) {
                    online[room.id]?.remove(user.username)
                    publish(room.id, JSONObject().put("type", "online_users").put("users", onlineUsers(room)))
                }
            }
        }
    }

    /** The signed-in user and the room, who must have entered it (POST join) or manage it. */
    private fun member(req: Req): Pair<User, Room> {
        val user = req.user()
        val room = Rooms.room(req)
        if (user.username !in room.members && !room.canManage(user.username)) throw HttpError(403, "请先加入房间")
        return user to room
    }

    private fun config(room: Room, user: User): JSONObject {
        val s = room.settings
        return JSONObject()
            .put("room_id", room.id)
            .put("name", room.name)
            .put("room_mode", room.mode)
            .put("visibility", room.visibility)
            .put("can_manage", room.canManage(user.username))
            .put("can_change_password", user.username == room.owner)
            .put("background", s.optString("background"))
            .put("wallpaper", s.optString("wallpaper"))
            .put("persona", persona(room, user))
            .put("auto_generate_role_assets", s.optBoolean("auto_generate_role_assets"))
            .put("roles", JSONArray(room.roles.map(::roleJson)))
            .put("agent_model", s.opt("agent_model") ?: JSONObject.NULL)
            .put("agent_reasoning_effort", s.opt("agent_reasoning_effort") ?: JSONObject.NULL)
            .put("agent_reply_thinking", s.optBoolean("agent_reply_thinking"))
            .put("agent_daily_budget", s.opt("agent_daily_budget") ?: JSONObject.NULL)
            .put("agent_status", if (room.mode == "agent") agentStatus[room.id] ?: "sleeping" else "")
            .put("agent_spent_today", 0)
            .put("jev_enabled", room.mode != "agent")
            .put("jev_points_per_call", if (room.mode == "agent") 0 else replyCost)
            .put("jev_speaker_count", s.optInt("jev_speaker_count", 1))
    }

    /** [user]'s persona in [room]: their own, else the room's for its owner, else "". */
    private fun persona(room: Room, user: User): String =
        room.personas[user.username] ?: if (user.username == room.owner) room.settings.optString("persona") else ""

    private fun roleJson(role: RoomRole): JSONObject = role.toJson()
        .put("role_id", role.id)
        .put("avatar", roleAvatars[role.id].orEmpty())
        .put("has_voice", media[role.id]?.hasVoice == true)

    private fun mediaOf(role: RoomRole) = media.getOrPut(role.id) { RoleMedia() }

    private fun role(room: Room, id: String): RoomRole =
        room.roles.firstOrNull { it.id == id } ?: throw HttpError(404, "角色不存在")

    private fun editableRole(req: Req): Triple<User, Room, RoomRole> {
        val (user, room) = member(req)
        val role = role(room, req.param("role"))
        if (!room.canManage(user.username)) throw HttpError(403, "只有房主或房间管理员可以修改角色的头像和音色")
        return Triple(user, room, role)
    }

    /** The message of [room] with this [id], or 404. */
    private fun message(room: Room, id: String): JSONObject =
        room.messages.firstOrNull { it.getLong("id").toString() == id } ?: throw HttpError(404, "消息不存在")

    /** A human message of [user]'s, or a reply they triggered, that is not still being written. */
    private fun ownMessage(room: Room, user: User, id: String): JSONObject {
        val message = message(room, id)
        val owner = if (message.optBoolean("is_ai")) message.optString("generated_by") else message.optString("speaker")
        if (owner != user.username) throw HttpError(403, "只能修改自己的消息")
        if (message.optBoolean("pending")) throw HttpError(409, "AI 正在生成中，请稍后")
        return message
    }

    private fun remove(room: Room, ids: List<Long>, clearTurn: String, user: User, action: String) {
        room.messages.removeAll { it.getLong("id") in ids }
        publish(room.id, JSONObject()
            .put("type", "messages_removed")
            .put("ids", JSONArray(ids))
            .put("clear_turn_id", clearTurn)
            .put("initiated_by", user.username)
            .put("action", action))
    }

    /** Takes [cost] points, free ones first, as a billing line (Admin.kt); nothing is charged in agent rooms. */
    private fun charge(room: Room, user: User, cost: Int) {
        if (room.mode == "agent") return
        val p = user.points
        if (p.total < cost) throw HttpError(402, "积分不足（需要 $cost 积分）")
        var left = cost
        val fromFree = minOf(left, p.free); p.free -= fromFree; left -= fromFree
        val fromMonthly = minOf(left, p.monthly); p.monthly -= fromMonthly; left -= fromMonthly
        p.balance -= left
        user.billing += JSONObject().put("timestamp", Store.now()).put("model", user.model).put("points_charged", cost)
    }

    private fun onlineUsers(room: Room): JSONArray = JSONArray(online[room.id].orEmpty().distinct().map {
        JSONObject().put("username", it).put("display_name", Store.users[it]?.displayName ?: it)
    })

    /** A copy to send, so that the reply thread's later changes don't race the serialisation. */
    private fun copy(message: JSONObject) = JSONObject(message.toString())

    /** The roles that answer [content]. */
    private fun respondents(room: Room, content: String): List<RoomRole> {
        val enabled = room.roles.filter { !it.disabled }
        val mentioned = enabled.filter { content.contains("@${it.name}") }.sortedBy { content.indexOf("@${it.name}") }
        if (mentioned.isNotEmpty()) return mentioned
        return enabled.filter { !it.isAssistant }.take(room.settings.optInt("jev_speaker_count", 1).coerceAtLeast(1))
    }

    private fun startChain(room: Room, turnId: String, user: User, content: String) {
        val roles = respondents(room, content)
        val chain = Chain(room, turnId, user.username)
        chains["${room.id}/$turnId"] = chain
        if (room.mode == "agent") agentStatus[room.id] = "running"
        val persona = room.personas[user.username].orEmpty()
        worker.execute { runChain(chain, roles) { role -> ChatAi.reply(role, user.displayName, persona, content) } }
    }

    private fun runChain(chain: Chain, roles: List<RoomRole>, answer: (RoomRole) -> ChatAi.Reply) {
        val room = chain.room
        val pause = Config.int("chat.token_ms", 15).toLong()
        try {
            for (role in roles) {
                val reply = answer(role)
                val message = synchronized(Store) { if (chain.cancelled) null else beginReply(chain, role) } ?: break
                if (message.optBoolean("failed")) continue
                val id = message.getLong("id")
                val started = System.currentTimeMillis()
                for ((key, text) in listOf("reasoning" to reply.reasoning, "content" to reply.content)) {
                    for (piece in ChatAi.chunks(text)) {
                        Thread.sleep(pause)
                        synchronized(Store) {
                            if (chain.cancelled) return
                            message.put(key, message.optString(key) + piece)
                            publish(room.id, JSONObject()
                                .put("type", if (key == "reasoning") "reasoning_token" else "token")
                                .put("message_id", id)
                                .put("content", piece)
                                .put("turn_id", chain.turnId)
                                .put("speaker", role.name)
                                .put("generated_by", chain.user))
                        }
                    }
                }
                synchronized(Store) {
                    if (chain.cancelled) return
                    message.put("pending", false).put("think_ms", System.currentTimeMillis() - started).put("timestamp", Store.now())
                    publish(room.id, JSONObject()
                        .put("type", "ai_done")
                        .put("message_id", id)
                        .put("speaker", role.name)
                        .put("avatar", message.optString("avatar"))
                        .put("content", message.optString("content"))
                        .put("reasoning", message.optString("reasoning"))
                        .put("think_ms", message.optLong("think_ms"))
                        .put("turn_id", chain.turnId)
                        .put("role_id", role.id)
                        .put("has_voice", message.optBoolean("has_voice"))
                        .put("generated_by", chain.user)
                        .put("revision", 1))
                }
            }
        } catch (_: InterruptedException) {
        } finally {
            synchronized(Store) {
                chains.remove("${room.id}/${chain.turnId}", chain)
                if (room.mode == "agent" && chains.values.none { it.room === room }) agentStatus[room.id] = "idle"
                publish(room.id, JSONObject().put("type", "chain_complete").put("turn_id", chain.turnId))
                if (!chain.cancelled) summarize(room)
            }
        }
    }

    /**
     * Stores the pending reply and sends ai_start; when its sender can't pay for it, takes it
     * back with ai_error and returns it marked "failed".
     */
    private fun beginReply(chain: Chain, role: RoomRole): JSONObject {
        val room = chain.room
        val id = Store.nextId()
        val message = JSONObject()
            .put("id", id)
            .put("speaker", role.name)
            .put("display_name", role.name)
            .put("avatar", roleAvatars[role.id].orEmpty())
            .put("is_ai", true)
            .put("content", "")
            .put("reasoning", "")
            .put("think_ms", 0)
            .put("timestamp", Store.now())
            .put("turn_id", chain.turnId)
            .put("role_id", role.id)
            .put("has_voice", media[role.id]?.hasVoice == true)
            .put("generated_by", chain.user)
            .put("pending", true)
            .put("revision", 1)
            .put("attachments", JSONArray())
        room.messages += message
        publish(room.id, JSONObject()
            .put("type", "ai_start")
            .put("turn_id", chain.turnId)
            .put("message_id", id)
            .put("speaker", role.name)
            .put("generated_by", chain.user))
        val user = Store.users[chain.user]
        val error = when {
            user == null -> "用户不存在"
            else -> try { charge(room, user, replyCost); null } catch (e: HttpError) { e.detail }
        }
        if (error != null) {
            room.messages.remove(message)
            publish(room.id, JSONObject()
                .put("type", "ai_error")
                .put("message", "${role.name} 无法回复：$error")
                .put("message_id", id)
                .put("turn_id", chain.turnId)
                .put("speaker", role.name))
            return JSONObject().put("failed", true)
        }
        return message
    }

    private fun summarize(room: Room) {
        val every = Config.int("chat.summary_every", 20)
        val finished = room.messages.filter { !it.optBoolean("pending") }
        val fresh = finished.dropLast(2).filter { !it.optBoolean("summarized") }
        if (finished.size < every || fresh.size < every - 2) return
        fresh.forEach { it.put("summarized", true) }
        val summary = ChatAi.summary(finished.dropLast(2))
        summaries[room.id] = summary
        publish(room.id, JSONObject().put("type", "summary_updated").put("summary", summary))
    }

    private fun store(name: String, bytes: ByteArray): String {
        files[name] = bytes
        return "/media/chat/$name"
    }
}
