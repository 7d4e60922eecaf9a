/*
 * Stand-in backend (see StubServer.kt): the market — the index the discover tab reads
 * (GET /api/market/listings?sort=recommended|hottest|latest|public&tag=&q=; "public" lists public
 * rooms instead of listings), tags, a listing's detail, purchase, the publishing drafts with their
 * cover and wallpaper uploads, publishing and unpublishing, and the profile's market center
 * (GET /api/market/center) with restoring a bought room.
 *
 * Publishing: the first draft of a room (POST /api/market/drafts) also makes its listing, in status
 * "draft"; the room carries it as market_listing_id from then on, so reopening the room's publish
 * screen reopens the draft (GET /api/market/listings/{id}/edit). Publishing a draft
 * (POST /api/market/drafts/{id}/publish) checks it, copies it into the listing and takes a snapshot
 * of the room's roles and settings: that snapshot is what buyers get. The stand-in has no review:
 * a submitted draft is published at once (status "published"). A new draft for a live listing
 * leaves the listing as it is until that draft is published. A listing with product_type
 * "character" sells one role of the room (role_name); the app's form always sends a room.
 *
 * Purchase (POST /api/market/listings/{id}/purchase {idempotency_key, expected_price_points}): the
 * price comes from the monthly points first, then the balance; free points never count. Short of
 * it: 402 and nothing changes. Charging and delivering happen together under the Store lock: a room
 * becomes the buyer's own copy (origin_type "purchased") with the listing's opening message as its
 * first message; a character joins the buyer's character library, read-only. The same key from the
 * same buyer answers the first result again without charging; a listing is bought once per buyer.
 * A bought room whose copy was deleted is made again free of charge (POST .../orders/{id}/restore).
 * Sellers are not paid by the stand-in.
 *
 * Uploaded images (market covers and wallpapers here, chat backgrounds in Profile.kt) are public
 * under /uploads/images/, as image loaders fetch them without the session cookie.
 */
package top.aldavo.stubs

import org.json.JSONArray
import org.json.JSONObject

/** A listing: [content] is what the market shows (the draft payload's fields, checked). */
class Listing(val id: String, val seller: String, var content: JSONObject) {
    var status = "draft"                            // "draft" | "published" | "unpublished"
    var snapshot = JSONObject()                     // what a buyer gets, taken when published
    var sales = 0
    var views = 0
    val createdAt = Store.now()
    var publishedAt = ""

    val title: String get() = content.optString("title")
    val price: Int get() = content.optInt("price_points")
    val productType: String get() = content.optString("product_type", "room")
    val tags: List<String> get() = content.optJSONArray("tags").strings()
}

class Draft(val id: String, val listingId: String, val seller: String, var content: JSONObject)

class Order(val id: String, val buyer: String, val listingId: String, val key: String, val price: Int,
            val fromMonthly: Int, val fromBalance: Int) {
    var roomId = ""                                 // the buyer's copy (rooms)
    var libraryRoleId = ""                          // the buyer's library role (characters)
    val createdAt = Store.now()
}

object Market : Area {
    val listings = LinkedHashMap<String, Listing>()
    private val drafts = LinkedHashMap<String, Draft>()
    val orders = LinkedHashMap<String, Order>()
    private val images = HashMap<String, ByteArray>()          // file name -> image bytes
    private const val MAX_IMAGE_BYTES = 5 * 1024 * 1024
    private const val MAX_TAGS = 5
    private val TAG = Regex("""^[\w\u4e00-\u9fff-]{2,12}$""")

    /** Tags offered before any listing uses its own (market.tags in stubs.properties overrides them). */
    private val baseTags: List<String>
        get() = Config.list("market.tags").ifEmpty { listOf("恋爱", "冒险", "悬疑", "日常", "奇幻", "科幻", "校园", "治愈") }

    override fun routes(r: Router) {
        r.get("/api/market/listings") { req ->
            val user = req.user()
            val q = req.query["q"].orEmpty().trim().lowercase()
            val sort = req.query["sort"].orEmpty().ifEmpty { "recommended" }
            if (sort == "public") return@get JSONObject().put("items", JSONArray(publicRooms(q).map { publicRoom(it, user) }))
            val tag = req.query["tag"].orEmpty().trim()
            var items = listings.values.filter { it.status == "published" }
                .filter { tag.isEmpty() || tag in it.tags }
                .filter { q.isEmpty() || matches(it, q) }
                .sortedByDescending { it.publishedAt }
            items = when (sort) {
                "latest" -> items
                "hottest" -> items.sortedWith(compareByDescending<Listing> { it.sales }.thenByDescending { it.views })
                "recommended" -> items.sortedByDescending { it.sales * 10 + it.views }
                else -> throw HttpError(400, "未知的排序：$sort")
            }
            JSONObject().put("items", JSONArray(items.map { card(it) }))
        }

        // The base tags, then the tags of published listings by how often they are used.
        r.get("/api/market/tags") { req ->
            req.user()
            val used = listings.values.filter { it.status == "published" }.flatMap { it.tags }
                .groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.map { it.key }
            JSONObject().put("tags", JSONArray((baseTags + used).distinct().map { JSONObject().put("name", it) }))
        }

        r.get("/api/market/listings/{id}") { req ->
            val user = req.user()
            val listing = visible(req.param("id"), user)
            if (listing.seller != user.username) listing.views++
            JSONObject().put("listing", detail(listing, user))
        }

        // What the publish screen edits: the listing's open draft, else the listing itself.
        r.get("/api/market/listings/{id}/edit") { req ->
            val user = req.user()
            val listing = own(req.param("id"), user)
            val draft = drafts.values.firstOrNull { it.listingId == listing.id }
            JSONObject().put("draft", draft?.let { draftJson(it) } ?: editJson(listing))
        }

        r.post("/api/market/listings/{id}/purchase") { req -> purchase(req) }

        r.post("/api/market/listings/{id}/unpublish") { req ->
            val user = req.user()
            val listing = own(req.param("id"), user)
            if (listing.status != "published") throw HttpError(409, "作品未上架")
            listing.status = "unpublished"
            Store.audit(user.username, "下架作品 ${listing.id}（${listing.title}）")
            JSONObject().put("listing", editJson(listing))
        }

        r.post("/api/market/drafts") { req ->
            val user = req.user()
            val content = payload(req.body, user)
            val listingId = req.body.optString("listing_id").trim()
            val listing = if (listingId.isNotEmpty()) own(listingId, user) else {
                Listing("l" + Store.token(8), user.username, content).also { listings[it.id] = it }
            }
            // One open draft per listing: a second POST replaces the first.
            drafts.values.removeIf { it.listingId == listing.id }
            val draft = Draft("d" + Store.token(8), listing.id, user.username, content)
            drafts[draft.id] = draft
            Store.rooms[content.optString("source_room_id")]?.listingId = listing.id
            JSONObject().put("draft", draftJson(draft))
        }

        r.put("/api/market/drafts/{id}") { req ->
            val user = req.user()
            val draft = ownDraft(req.param("id"), user)
            draft.content = payload(req.body, user)
            Store.rooms[draft.content.optString("source_room_id")]?.listingId = draft.listingId
            JSONObject().put("draft", draftJson(draft))
        }

        r.post("/api/market/drafts/{id}/publish") { req ->
            val user = req.user()
            val draft = ownDraft(req.param("id"), user)
            val content = draft.content
            val room = Store.rooms[content.optString("source_room_id")] ?: throw HttpError(404, "来源房间已删除，无法发布")
            publishable(content, room)
            val listing = listings.getValue(draft.listingId)
            listing.content = content
            listing.snapshot = snapshot(room, content)
            listing.status = "published"
            if (listing.publishedAt.isEmpty()) listing.publishedAt = Store.now()
            drafts.remove(draft.id)
            Store.audit(user.username, "发布作品 ${listing.id}（${listing.title}）")
            JSONObject().put("listing", JSONObject().put("listing_id", listing.id).put("id", listing.id).put("status", listing.status))
        }

        // Unlocked so the image is read outside the Store lock.
        for (kind in listOf("cover", "background")) {
            r.post("/api/market/uploads/$kind", locked = false) { req ->
                synchronized(Store) { req.user() }
                val path = saveImage(imagePart(req))
                JSONObject().put("url", path).put("path", path)
            }
        }

        r.get("/uploads/images/{file}") { req ->
            val name = req.param("file")
            req.sendBytes(images[name] ?: throw HttpError(404, "Not Found"), if (name.endsWith(".png")) "image/png" else "image/jpeg")
        }

        r.get("/api/market/center") { req -> center(req.user()) }

        r.post("/api/market/orders/{id}/restore") { req ->
            val user = req.user()
            val order = orders[req.param("id")]?.takeIf { it.buyer == user.username } ?: throw HttpError(404, "订单不存在")
            val listing = listings.getValue(order.listingId)
            if (listing.productType == "character") throw HttpError(409, "角色已在你的角色库中")
            val existing = Store.rooms[order.roomId]
            val room = existing ?: copyRoom(listing, user).also { order.roomId = it.id }
            if (existing == null) Store.audit(user.username, "恢复已购房间 ${room.id}（订单 ${order.id}）")
            JSONObject().put("room", room.toJson(user.username)).put("charged", 0)
        }
    }

    private fun purchase(req: Req): JSONObject {
        val user = req.user()
        val listingId = req.param("id")
        val key = req.body.optString("idempotency_key").trim()
        if (key.isEmpty()) throw HttpError(400, "缺少幂等键")
        // A repeated request (the reply was lost) gets the first result, and is not charged again.
        orders.values.firstOrNull { it.buyer == user.username && it.key == key && it.listingId == listingId }?.let { return orderResult(it, user) }
        val listing = listings[listingId]?.takeIf { it.status == "published" } ?: throw HttpError(404, "作品不存在或已下架")
        if (listing.seller == user.username) throw HttpError(409, "不能购买自己的作品")
        if (orders.values.any { it.buyer == user.username && it.listingId == listing.id }) throw HttpError(409, "你已拥有该作品")
        val price = listing.price
        if (req.body.has("expected_price_points") && req.body.optInt("expected_price_points", -1) != price) {
            throw HttpError(409, "作品价格已变为 $price 积分，请刷新后重试")
        }
        val points = user.points
        if (points.monthly + points.balance < price) {
            throw HttpError(402, "余额不足：需要 $price 积分，月卡与充值余额共 ${points.monthly + points.balance}（免费额度不能购买作品）")
        }
        val fromMonthly = minOf(points.monthly, price)
        val order = Order("o" + Store.token(8), user.username, listing.id, key, price, fromMonthly, price - fromMonthly)
        if (listing.productType == "character") {
            val role = listing.snapshot.optJSONObject("character") ?: JSONObject()
            val entry = LibraryRole(Store.token(9), user.username, role.optString("name"), role.optString("persona"), "market_purchase")
            Store.library[entry.id] = entry
            order.libraryRoleId = entry.id
        } else {
            order.roomId = copyRoom(listing, user).id
        }
        points.monthly -= order.fromMonthly
        points.balance -= order.fromBalance
        orders[order.id] = order
        listing.sales++
        Store.audit(user.username, "购买作品 ${listing.id}（${listing.title}），月卡 ${order.fromMonthly} + 充值 ${order.fromBalance}")
        return orderResult(order, user)
    }

    private fun orderResult(order: Order, user: User): JSONObject {
        val type = listings.getValue(order.listingId).productType
        return JSONObject()
            .put("order_id", order.id)
            .put("status", "delivered")
            .put("product_type", type)
            .put("delivery", JSONObject().put("type", type))
            .put("cloned_room_id", order.roomId)
            .put("library_role_id", order.libraryRoleId)
            .put("charged", JSONObject().put("monthly", order.fromMonthly).put("balance", order.fromBalance))
            .put("points", user.points.toJson())
    }

    /** The buyer's own copy of a listed room, from the snapshot taken when it was published. */
    private fun copyRoom(listing: Listing, buyer: User): Room {
        val snap = listing.snapshot
        val content = listing.content
        val room = Room(Store.newRoomId(), listing.title, buyer.username)
        room.mode = snap.optString("room_mode", "standard")
        room.originType = "purchased"
        room.sourceListingId = listing.id
        val settings = snap.optJSONObject("settings") ?: JSONObject()
        settings.keys().forEach { room.settings.put(it, settings.get(it)) }
        content.optString("background").takeIf { it.isNotEmpty() }?.let { room.settings.put("background", it) }
        content.optString("room_wallpaper_url").takeIf { it.isNotEmpty() }?.let { room.settings.put("wallpaper", it) }
        for (role in snap.optJSONArray("roles").objects()) {
            room.roles += RoomRole(role.optString("name"), role.optString("persona"), role.optBoolean("is_assistant"))
        }
        content.optJSONObject("opening_message")?.let { opening ->
            val id = Store.nextId()
            val speaker = opening.optString("role_name")
            room.messages += JSONObject()
                .put("id", id)
                .put("speaker", speaker)
                .put("display_name", speaker)
                .put("avatar", "")
                .put("is_ai", true)
                .put("content", opening.optString("content"))
                .put("timestamp", Store.now())
                .put("turn_id", id.toString())
                .put("revision", 1)
                .put("role_id", room.roles.firstOrNull { it.name == speaker }?.id ?: "")
        }
        room.members += buyer.username
        buyer.touchRoom(room.id)
        Store.rooms[room.id] = room
        return room
    }

    /** What buyers get: the room's enabled roles and settings (not its owner's persona or wallpaper). */
    private fun snapshot(room: Room, content: JSONObject): JSONObject {
        val settings = JSONObject(room.settings.toString())
        settings.remove("persona")
        settings.remove("wallpaper")
        val roles = room.roles.filter { !it.disabled }
        val snap = JSONObject().put("room_mode", room.mode).put("settings", settings)
            .put("roles", JSONArray(roles.map { it.toJson() }))
        if (content.optString("product_type") == "character") {
            val role = roles.first { it.name == content.optString("role_name") }
            snap.put("character", JSONObject().put("name", role.name).put("persona", role.persona))
        }
        return snap
    }

    /**
     * The draft payload, checked and kept in one shape. A draft may still be incomplete; what a
     * listing needs to go live is checked by [publishable].
     */
    private fun payload(b: JSONObject, user: User): JSONObject {
        val roomId = b.optString("source_room_id").trim()
        val room = Rooms.room(roomId)
        if (room.owner != user.username || room.originType == "purchased") throw HttpError(403, "只能发布自己的原创房间")
        val type = b.optString("product_type").ifEmpty { "room" }
        if (type != "room" && type != "character") throw HttpError(400, "未知的作品类型：$type")
        val roleName = b.optString("role_name").trim()
        if (type == "character" && room.roles.none { it.name == roleName && !it.disabled }) throw HttpError(400, "请选择房间中的一个 AI 角色")
        val tags = b.optJSONArray("tags").strings().map { it.trim() }.distinct()
        tags.firstOrNull { !TAG.matches(it) }?.let { throw HttpError(400, "标签需为 2-12 位中文、字母、数字、下划线或短横线：$it") }
        if (tags.size > MAX_TAGS) throw HttpError(400, "最多选择 $MAX_TAGS 个标签")
        val price = b.optInt("price_points", -1)
        if (price !in 0..999999) throw HttpError(400, "价格需为 0-999999 的整数")
        val opening = b.optJSONObject("opening_message")?.let {
            JSONObject().put("role_name", it.optString("role_name").trim()).put("content", it.optString("content").trim())
        }
        return JSONObject()
            .put("source_room_id", room.id)
            .put("product_type", type)
            .put("role_name", if (type == "character") roleName else "")
            .put("title", b.optString("title").trim())
            .put("summary", b.optString("summary").trim())
            .put("description", b.optString("description").trim())
            .put("tags", JSONArray(tags))
            .put("cover_url", b.optString("cover_url").trim())
            .put("room_wallpaper_url", b.optString("room_wallpaper_url").trim())
            .put("background", b.optString("background").trim())
            .put("opening_message", opening ?: JSONObject.NULL)
            .put("price_points", price)
    }

    /** The publish screen's checks, made again before a listing goes live. */
    private fun publishable(c: JSONObject, room: Room) {
        when {
            c.optString("title").length < 2 -> throw HttpError(400, "市场标题至少需要 2 个字符")
            c.optString("summary").length < 5 -> throw HttpError(400, "请填写至少 5 个字符的短简介")
            (c.optJSONArray("tags")?.length() ?: 0) == 0 -> throw HttpError(400, "请至少选择 1 个标签")
            c.optString("cover_url").isEmpty() -> throw HttpError(400, "请上传市场封面")
            c.optString("product_type") == "character" && room.roles.none { it.name == c.optString("role_name") && !it.disabled } ->
                throw HttpError(400, "请选择房间中的一个 AI 角色")
        }
        val opening = c.optJSONObject("opening_message") ?: return
        if (room.roles.none { it.name == opening.optString("role_name") && !it.disabled }) throw HttpError(400, "开场消息的 AI 角色不在房间中")
        if (opening.optString("content").isEmpty()) throw HttpError(400, "请填写开场 AI 消息")
    }

    /** A listing as the index shows it. */
    private fun card(l: Listing): JSONObject = JSONObject()
        .put("listing_id", l.id)
        .put("id", l.id)
        .put("product_type", l.productType)
        .put("title", l.title)
        .put("summary", l.content.optString("summary"))
        .put("cover_url", l.content.optString("cover_url"))
        .put("publisher", l.seller)
        .put("price_points", l.price)
        .put("tag_names", JSONArray(l.tags))
        .put("sales_count", l.sales)
        .put("view_count", l.views)
        .put("status", l.status)
        .put("published_at", l.publishedAt)

    /** The detail page: the card, what buyers get, and what the caller owns of it. */
    private fun detail(l: Listing, user: User): JSONObject {
        val order = orders.values.firstOrNull { it.buyer == user.username && it.listingId == l.id }
        val snap = l.snapshot
        val d = card(l)
            .put("description", l.content.optString("description"))
            .put("background_excerpt", l.content.optString("background").ifEmpty {
                snap.optJSONObject("settings")?.optString("background").orEmpty()
            }.take(200))
            .put("opening_message", l.content.opt("opening_message"))
            .put("role_previews", JSONArray(snap.optJSONArray("roles").objects().map {
                JSONObject().put("name", it.optString("name")).put("teaser", it.optString("persona").take(60))
            }))
            .put("is_seller", l.seller == user.username)
            .put("is_owned", order != null)
            .put("owned_room_id", order?.roomId?.takeIf { it in Store.rooms } ?: "")
        snap.optJSONObject("character")?.let { d.put("character", it) }
        return d
    }

    /** What the publish screen loads: the listing's own fields, for its seller only. */
    private fun editJson(l: Listing): JSONObject = JSONObject(l.content.toString())
        .put("listing_id", l.id)
        .put("id", l.id)
        .put("status", l.status)
        .put("tag_names", JSONArray(l.tags))

    private fun draftJson(d: Draft): JSONObject = JSONObject(d.content.toString())
        .put("draft_id", d.id)
        .put("listing_id", d.listingId)
        .put("status", "draft")
        .put("tag_names", d.content.optJSONArray("tags") ?: JSONArray())

    /** GET /api/market/center: counts, the caller's listings with their sales, and their purchases. */
    private fun center(user: User): JSONObject {
        val mine = listings.values.filter { it.seller == user.username }.reversed()
        val bought = orders.values.filter { it.buyer == user.username }.reversed()
        return JSONObject()
            .put("stats", JSONObject()
                .put("rooms", Store.rooms.values.count { it.owner == user.username })
                .put("published", mine.count { it.publishedAt.isNotEmpty() })
                .put("listed", mine.count { it.status == "published" })
                .put("sold", mine.sumOf { it.sales })
                .put("purchased", bought.size))
            .put("published", JSONArray(mine.map { card(it) }))
            .put("purchases", JSONArray(bought.map { o ->
                val l = listings.getValue(o.listingId)
                JSONObject()
                    .put("order_id", o.id)
                    .put("listing_id", l.id)
                    .put("title", l.title)
                    .put("product_type", l.productType)
                    .put("price_points", o.price)
                    // Blank once the copy is gone: the app then offers to restore it.
                    .put("room_id", o.roomId.takeIf { it in Store.rooms } ?: "")
                    .put("status", "delivered")
                    .put("created_at", o.createdAt)
            }))
    }

    private fun matches(l: Listing, q: String): Boolean =
        listOf(l.title, l.content.optString("summary"), l.seller).any { it.lowercase().contains(q) } ||
            l.tags.any { it.lowercase().contains(q) }

    /** Public rooms (not bought copies), the most visited first. */
    private fun publicRooms(q: String): List<Room> = Store.rooms.values
        .filter { it.visibility == "public" && it.originType != "purchased" }
        .filter { q.isEmpty() || it.name.lowercase().contains(q) || it.owner.lowercase().contains(q) }
        .sortedByDescending { it.visits }

    private fun publicRoom(room: Room, user: User): JSONObject = room.toJson(user.username)
        .put("kind", "public_room")
        .put("summary", room.settings.optString("background").take(60))
        .put("cover_url", room.settings.optString("wallpaper"))
        .put("online_count", Rooms.onlineCount(room))

    /** A published listing for anyone; a draft or an unpublished one only for its seller. */
    private fun visible(id: String, user: User): Listing =
        listings[id]?.takeIf { it.status == "published" || it.seller == user.username } ?: throw HttpError(404, "作品不存在或已下架")

    private fun own(id: String, user: User): Listing {
        val listing = listings[id] ?: throw HttpError(404, "作品不存在")
        if (listing.seller != user.username) throw HttpError(403, "只能管理自己发布的作品")
        return listing
    }

    private fun ownDraft(id: String, user: User): Draft =
        drafts[id]?.takeIf { it.seller == user.username } ?: throw HttpError(404, "草稿不存在或已发布")

    /** Keeps an uploaded image (the app sends JPEG) and answers its public path. */
    fun saveImage(bytes: ByteArray): String {
        if (bytes.isEmpty()) throw HttpError(400, "缺少图片文件")
        if (bytes.size > MAX_IMAGE_BYTES) throw HttpError(413, "图片不能超过 5 MB")
        val png = bytes.size > 4 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte()
        val name = Store.token(9) + if (png) ".png" else ".jpg"
        synchronized(Store) { images[name] = bytes }
        return "/uploads/images/$name"
    }

    /** Drops an image saved by [saveImage], given its path. */
    fun dropImage(path: String) {
        images.remove(path.substringAfterLast('/'))
    }

    /** The bytes of the part "file" of a multipart/form-data body. */
    fun imagePart(req: Req): ByteArray = req.multipart()["file"]?.bytes ?: throw HttpError(400, "缺少图片文件")
}
