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
import java.time.temporal.ChronoUnit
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
    var fontSize = 16                                  // chat text size (GET /api/me/font-size)
    var bgImage = ""                                   // own chat background path, "" = none
    var cardTier = ""                                  // monthly card tier ("19" / "59" / "99"), "" = none
    var cardExpiresAt = ""                             // when the monthly card ends (ISO)
    val billing = mutableListOf<JSONObject>()          // points charged (Chat.kt): {timestamp, model, points_charged}, oldest first

    fun checkPassword(password: String) = MessageDigest.isEqual(hash(password).toByteArray(), passwordHash.toByteArray())
    fun setPassword(password: String) { passwordHash = hash(password) }
    private fun hash(password: String): String =
        hexDigest("SHA-256", (salt + password).toByteArray())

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
        .put("monthly_card", if (cardTier.isEmpty() || cardExpiresAt < Store.now()) JSONObject.NULL
            else JSONObject().put("tier", cardTier).put("expires_at", cardExpiresAt))

    /** Starts a monthly card of [tier], or extends a running one by 30 days, and adds its weekly points. */
    fun grantMonthlyCard(tier: String) {
        val now = Instant.now()
        val running = cardExpiresAt.takeIf { it > Store.now() }?.let { Instant.parse(it) }
        cardTier = tier
        cardExpiresAt = Store.format((running ?: now).plus(30, ChronoUnit.DAYS))
        points.monthly += Store.cardTiers[tier] ?: 0
    }
}

class RoomRole(var name: String, var persona: String, var isAssistant: Boolean, var disabled: Boolean = false) {
    val id: String = Store.token(6)                 // role_id; stays the same when the role is renamed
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
    val personas = HashMap<String, String>()        // username -> that member's persona in this room
    var originType = "created"                      // "created" | "purchased" (a market copy, Market.kt)
    var sourceListingId = ""                        // the listing a purchased copy came from
    var listingId = ""                              // the market listing made from this room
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
        .put("origin_type", originType)
        .put("source_listing_id", sourceListingId)
        .put("market_listing_id", listingId)
        .put("has_password", password != null)
        .put("visits", visits)
        .put("created_at", createdAt)
        .put("can_manage", viewer != null && canManage(viewer))
        .put("managed_as", viewer?.let { managedAs(it) } ?: "member")
}

/**
 * A role in [owner]'s character library (Rooms.kt). sourceType "owned_room" = a role of a room
 * the owner made (sourceRoomId); one containing "purchas" or "market" is bought and read-only.
 */
class LibraryRole(val id: String, val owner: String, var name: String, var persona: String,
                  val sourceType: String, val sourceRoomId: String? = null) {
    val createdAt = Store.now()
    var lastUsedAt = ""                             // set when a new room takes the role

    val readOnly: Boolean get() = sourceType.contains("purchas") || sourceType.contains("market")

    fun toJson(): JSONObject = JSONObject()
        .put("library_role_id", id)
        .put("name", name)
        .put("persona", persona)
        .put("source_type", sourceType)
        .put("source_room_id", sourceRoomId ?: JSONObject.NULL)
        .put("created_at", createdAt)
        .put("last_used_at", lastUsedAt)
}

/** A card code the admin console generated (in [batch]); used once, by [usedBy]. */
class Card(val code: String, val type: String, val batch: String) {
    val createdAt = Store.now()
    var usedBy: String? = null
    var usedAt = ""
}

/** A kind of card: [points] for the balance, or a monthly card of [tier]. */
class CardType(val label: String, val points: Int = 0, val tier: String = "")

object Store {
    val users = LinkedHashMap<String, User>()
    val sessions = HashMap<String, String>()                      // session cookie -> username
    val rooms = LinkedHashMap<String, Room>()
    val library = LinkedHashMap<String, LibraryRole>()            // library_role_id -> role (Rooms.kt)
    val cards = LinkedHashMap<String, Card>()                     // card code -> card (POST /api/redeem)
    /** Monthly card tiers (yuan) -> points added each week (GET /api/pricing). */
    val cardTiers = linkedMapOf("19" to 300, "59" to 1000, "99" to 2000)
    /** The kinds of card codes by type code: points for the balance, or a monthly card. */
    val cardTypes = linkedMapOf(
        "points_100" to CardType("100 积分充值卡", points = 100),
        "points_500" to CardType("500 积分充值卡", points = 500),
        "monthly_19" to CardType("19 元月卡", tier = "19"),
        "monthly_59" to CardType("59 元月卡", tier = "59"),
        "monthly_99" to CardType("99 元月卡", tier = "99"),
    )
    val dms = HashMap<String, MutableList<JSONObject>>()          // dmKey(a, b) -> messages, oldest first
    val audit = mutableListOf<String>()                           // preformatted lines, oldest first
    var release: Release? = null                                  // what /api/app/update offers (Updates.kt)

    private val random = SecureRandom()
    private var lastId = 0L
    private val iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

    fun nextId(): Long = ++lastId

    /** ISO-8601 UTC with milliseconds, e.g. 2025-01-31T08:15:00.000Z (sorts as text). */
    fun now(): String = iso.format(Instant.now())

    fun format(time: Instant): String = iso.format(time)

    fun token(bytes: Int = 24): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also { random.nextBytes(it) })

    /** [length] random characters of [alphabet]. */
    fun randomChars(alphabet: String, length: Int): String = String(CharArray(length) { alphabet[random.nextInt(alphabet.length)] })

    /** A value from [make] that is not [taken] yet (made again until it is free). */
    fun fresh(taken: (String) -> Boolean, make: () -> String): String {
        while (true) {
            val value = make()
            if (!taken(value)) return value
        }
    }

    /** A fresh 8-character room id (lower-case letters and digits, no look-alikes). */
    fun newRoomId(): String = fresh({ it in rooms }) { randomChars("abcdefghjkmnpqrstuvwxyz23456789", 8) }

    /** The user named [username], or 404. */
    fun user(username: String): User = users[username] ?: throw HttpError(404, "用户不存在")

    /**
     * A page of [messages] (oldest first) by the query's limit (default 50, 1 to 100): the newest
     * ones below its before_id, or, when [after] is given, the oldest ones above it; and whether
     * more lie beyond the page.
     */
    fun page(messages: List<JSONObject>, query: Map<String, String>, after: Long? = null): Pair<List<JSONObject>, Boolean> {
        val limit = (query["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 100)
        val before = query["before_id"]?.toLongOrNull()
        val range = if (after != null) messages.filter { it.optLong("id") > after }
            else messages.filter { before == null || it.optLong("id") < before }
        val page = if (after != null) range.take(limit) else range.takeLast(limit)
        return page to (range.size > page.size)
    }

    /** The message of [messages] that [username] already sent with this client_message_id, if any. */
    fun sentBefore(messages: List<JSONObject>, username: String, clientId: String): JSONObject? =
        messages.firstOrNull {
            clientId.isNotEmpty() && it.optString("speaker") == username && it.optString("client_message_id") == clientId
        }

    fun dmKey(a: String, b: String) = if (a < b) "$a\n$b" else "$b\n$a"

    /** The other user of the conversation [key] (a dmKey), or null if [username] is not in it. */
    fun dmPeer(key: String, username: String): String? {
        val pair = key.split('\n')
        return if (username !in pair) null else if (pair[0] == username) pair[1] else pair[0]
    }

    /** The [messages] of [user]'s conversation with [peer] that are newer than what the user has read. */
    fun dmUnread(user: User, peer: String, messages: List<JSONObject>): Int {
        val read = user.dmReadUpTo[peer] ?: 0L
        return messages.count { it.optString("speaker") != user.username && it.optLong("id") > read }
    }

    /** DM messages to [user] that are newer than what the user has read, over all peers. */
    fun dmUnread(user: User): Int = dms.entries.sumOf { (key, messages) ->
        dmPeer(key, user.username)?.let { dmUnread(user, it, messages) } ?: 0
    }

    fun audit(actor: String, action: String) {
        audit += "${now()} $actor $action"
    }
}
