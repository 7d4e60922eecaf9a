/*
 * Stand-in backend (see StubServer.kt): its in-memory model. Nothing is persisted; a restart
 * starts empty. Handlers run under `synchronized(Store)` (Router), so plain collections are used.
 * Later areas add fields here (or their own collections) as they need them.
 */
package top.aldavo.stubs

import org.json.JSONObject
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64

class Points(var free: Int, var monthly: Int = 0, var balance: Int = 0) {
    val total: Int get() = free + monthly + balance
    fun toJson(): JSONObject =
        JSONObject().put("free", free).put("monthly", monthly).put("balance", balance).put("total", total)
}

class User(val username: String, password: String, var role: String, startPoints: Int) {
    private val salt = Store.token(12)
    private var passwordHash = hash(password)
    var displayName = username
    var avatar = ""                 // a public path, "" = none (the app then shows the initial)
    var status = "active"           // "active" | "banned"
    val points = Points(startPoints)
    var model = Config.str("default_model", "stand-in")
    var thinking = Config.str("default_thinking", "off")
    var reasoningEffort = Config.str("default_reasoning_effort", "medium")
    val createdAt = Store.now()
    val friends = LinkedHashSet<String>()
    val friendRequests = LinkedHashSet<String>()       // usernames asking to become this user's friend
    val dmReadUpTo = HashMap<String, Long>()           // peer -> id of the last DM message read
    val visitedRooms = LinkedHashSet<String>()         // room ids, most recent last

    fun checkPassword(password: String) = MessageDigest.isEqual(hash(password).toByteArray(), passwordHash.toByteArray())
    fun setPassword(password: String) { passwordHash = hash(password) }
    private fun hash(password: String): String =
        MessageDigest.getInstance("SHA-256").digest((salt + password).toByteArray()).joinToString("") { "%02x".format(it) }

    fun touchRoom(roomId: String) { visitedRooms.remove(roomId); visitedRooms.add(roomId) }

    /** The shape of GET /api/me. */
    fun meJson(): JSONObject = JSONObject()
        .put("username", username)
        .put("display_name", displayName)
        .put("avatar", avatar)
        .put("role", role)
        .put("status", status)
        .put("points", points.toJson())
        .put("model", model)
        .put("thinking", thinking)
        .put("reasoning_effort", reasoningEffort)
        .put("created_at", createdAt)
}

class RoomRole(var name: String, var persona: String, var isAssistant: Boolean, var disabled: Boolean = false) {
    fun toJson(): JSONObject = JSONObject().put("name", name).put("persona", persona)
        .put("is_assistant", isAssistant).put("disabled", disabled)
}

class Room(val id: String, var name: String, val owner: String) {
    var password: String? = null                    // null = open room
    var visibility = "hidden"                       // "public" | "hidden"
    var mode = "standard"                           // "standard" | "agent"
    val settings = JSONObject()                     // background, persona, agent_*, auto_generate_role_assets
    val roles = mutableListOf<RoomRole>()
    val libraryRoleIds = mutableListOf<String>()
    val admins = LinkedHashSet<String>()            // room managers besides the owner
    val members = LinkedHashSet<String>()           // everyone who has entered (owner included)
    val invites = LinkedHashMap<String, String>()   // invite token -> username who made it
    val messages = mutableListOf<JSONObject>()      // oldest first; ids from Store.nextId()
    var visits = 0
    val createdAt = Store.now()

    fun canManage(username: String) = username == owner || username in admins
    fun managedAs(username: String) = when {
        username == owner -> "owner"
        username in admins -> "admin"
        else -> "member"
    }

    /** The room row the app's lists read. */
    fun toJson(viewer: String?): JSONObject = JSONObject()
        .put("room_id", id)
        .put("name", name)
        .put("display_name", name)
        .put("owner", owner)
        .put("creator", owner)
        .put("visibility", visibility)
        .put("room_mode", mode)
        .put("origin_type", "created")
        .put("has_password", password != null)
        .put("visits", visits)
        .put("created_at", createdAt)
        .put("can_manage", viewer != null && canManage(viewer))
        .put("managed_as", viewer?.let { managedAs(it) } ?: "member")
}

object Store {
    val users = LinkedHashMap<String, User>()
    val sessions = HashMap<String, String>()                      // session cookie -> username
    val rooms = LinkedHashMap<String, Room>()
    val dms = HashMap<String, MutableList<JSONObject>>()          // dmKey(a, b) -> messages, oldest first
    val audit = mutableListOf<String>()                           // preformatted lines, oldest first
    var release: Release? = null                                  // what /api/app/update offers (Updates.kt)

    private val random = SecureRandom()
    private var lastId = 0L
    private val iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

    fun nextId(): Long = ++lastId

    /** ISO-8601 UTC with milliseconds, e.g. 2025-01-31T08:15:00.000Z (sorts as text). */
    fun now(): String = iso.format(Instant.now())

    fun token(bytes: Int = 24): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also { random.nextBytes(it) })

    /** A fresh 8-character room id (lower-case letters and digits, no look-alikes). */
    fun newRoomId(): String {
        val alphabet = "abcdefghjkmnpqrstuvwxyz23456789"
        while (true) {
            val id = String(CharArray(8) { alphabet[random.nextInt(alphabet.length)] })
            if (id !in rooms) return id
        }
    }

    fun dmKey(a: String, b: String) = if (a < b) "$a\n$b" else "$b\n$a"

    /** DM messages to [user] that are newer than what the user has read, over all peers. */
    fun dmUnread(user: User): Int = dms.entries.sumOf { (key, messages) ->
        val pair = key.split('\n')
        if (user.username !in pair) 0 else {
            val peer = if (pair[0] == user.username) pair[1] else pair[0]
            val read = user.dmReadUpTo[peer] ?: 0L
            messages.count { it.optString("speaker") != user.username && it.optLong("id") > read }
        }
    }

    fun audit(actor: String, action: String) {
        audit += "${now()} $actor $action"
    }
}
