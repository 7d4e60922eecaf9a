/*
 * Stand-in backend (see StubServer.kt): the admin console (AdminActivity) — stats, the users with
 * their detail, role and status changes, top-ups, monthly cards, card types and batches, generating
 * and exporting card codes, and the audit log. Only accounts with role "admin" reach these (others
 * get 403); who is admin at registration comes from the setting `admins`.
 *
 * Everything is read from the real state: points, cards and monthly cards are the ones the other
 * areas use (a generated code is redeemed once through POST /api/redeem, Profile.kt; a banned
 * account can't send in rooms, Chat.kt). A user's detail has no DashScope key and no machine codes
 * here, so those come back empty. Each change is an audit line (Store.audit).
 */
package top.aldavo.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

object Admin : Area {
    private const val MAX_TOPUP = 1_000_000
    private const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    /** A batch of generated cards; its cards are those in Store.cards with this batch name. */
    private class Batch(val name: String, val type: String, val note: String, val by: String) {
        val createdAt = Store.now()
    }

    private val batches = LinkedHashMap<String, Batch>()
    private val topups = HashMap<String, Int>()            // username -> points topped up by admins
    private val stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC)

    override fun routes(r: Router) {
        r.get("/api/admin/stats") { req ->
            admin(req)
            val users = Store.users.values
            JSONObject()
                .put("total_users", users.size)
                .put("total_topup", users.sumOf { toppedUp(it) })
                .put("total_balance", users.sumOf { it.points.balance })
                .put("active_rooms", Store.rooms.size)
        }

        // Every account, newest first (the app shows the first 200).
        r.get("/api/admin/users") { req ->
            admin(req)
            JSONArray(Store.users.values.reversed().map { it.meJson() })
        }

        r.get("/api/admin/users/{username}") { req ->
            admin(req)
            val user = target(req.param("username"))
            user.meJson()
                .put("total_topup", toppedUp(user))
                .put("billing", JSONArray(user.billing))
                .put("billing_count", user.billing.size)
                .put("dashscope_api_key_masked", "")
                .put("machines", JSONArray())
        }

        r.post("/api/admin/users/role") { req ->
            val me = admin(req)
            val user = target(req.body.optString("username"))
            val role = req.body.optString("role")
            if (role != "admin" && role != "user") throw HttpError(400, "角色只能是 admin 或 user")
            if (user.username == me.username) throw HttpError(400, "不能修改自己的角色")
            user.role = role
            Store.audit(me.username, "将 ${user.username} 的角色改为 $role")
            JSONObject().put("username", user.username).put("role", role)
        }

        r.post("/api/admin/users/status") { req ->
            val me = admin(req)
            val user = target(req.body.optString("username"))
            val status = req.body.optString("status")
            if (status != "active" && status != "banned") throw HttpError(400, "状态只能是 active 或 banned")
            user.status = status
            Store.audit(me.username, "${if (status == "banned") "封禁" else "解封"} ${user.username}")
            JSONObject().put("username", user.username).put("status", status)
        }

        // AdminActivity sends the points as "amount", TopupDialogFlow.kt as "points".
        r.post("/api/admin/topup") { req ->
            val me = admin(req)
            val user = target(req.body.optString("username"))
            val amount = req.body.optInt("amount", req.body.optInt("points", 0))
            if (amount !in 1..MAX_TOPUP) throw HttpError(400, "充值点数需在 1-$MAX_TOPUP 之间")
            user.points.balance += amount
            topups[user.username] = (topups[user.username] ?: 0) + amount
            Store.audit(me.username, "为 ${user.username} 充值 $amount 点")
            JSONObject().put("username", user.username).put("points", user.points.toJson())
        }

        // The same card a redeemed monthly card code gives (User.grantMonthlyCard).
        r.post("/api/admin/monthly-card") { req ->
            val me = admin(req)
            val user = target(req.body.optString("username"))
            val tier = req.body.optString("tier").trim()
            if (tier !in Store.cardTiers) throw HttpError(400, "档位无效")
            user.grantMonthlyCard(tier)
            Store.audit(me.username, "为 ${user.username} 发放 $tier 元月卡（至 ${user.cardExpiresAt.take(10)}）")
            JSONObject().put("username", user.username).put("monthly_card", user.meJson().get("monthly_card"))
        }

        r.get("/api/admin/cards/batches") { req ->
            admin(req)
            val types = JSONObject()
            Store.cardTypes.forEach { (code, t) ->
                types.put(code, JSONObject().put("label", t.label).put("points", t.points).put("tier", t.tier))
            }
            val out = JSONObject()
            batches.values.forEach { b ->
                val cards = cardsOf(b.name)
                val used = cards.count { it.usedBy != null }
                out.put(b.name, JSONObject().put("type", b.type).put("count", cards.size).put("used", used)
                    .put("unused", cards.size - used).put("note", b.note).put("created_by", b.by).put("created_at", b.createdAt))
            }
            JSONObject().put("types", types).put("batches", out)
        }

        // A new batch of [count] unique codes; its name starts with the time, so newer names sort later.
        r.post("/api/admin/cards/generate") { req ->
            val me = admin(req)
            val type = req.body.optString("type")
            val cardType = Store.cardTypes[type] ?: throw HttpError(400, "未知的卡券类型：$type")
            val count = req.body.optInt("count", 0)
            if (count !in 1..1000) throw HttpError(400, "数量需在 1-1000 之间")
            val note = req.body.optString("note").trim()
            val base = "${stamp.format(Instant.now())}-$type"
            var name = base
            var n = 2
            while (name in batches) name = "$base-${n++}"
            batches[name] = Batch(name, type, note, me.username)
            repeat(count) { newCode().let { Store.cards[it] = Card(it, type, name) } }
            Store.audit(me.username, "生成卡密 $name（${cardType.label} × $count${if (note.isEmpty()) "" else "，备注：$note"}）")
            JSONObject().put("batch", name).put("count", count).put("type", type)
        }

        // A batch's codes; "id" is the card's number in its batch.
        r.get("/api/admin/cards") { req ->
            val me = admin(req)
            val name = req.query["batch"].orEmpty()
            if (name !in batches) throw HttpError(404, "批次不存在")
            val cards = cardsOf(name)
            Store.audit(me.username, "导出卡密 $name（${cards.size} 张）")
            JSONObject().put("batch", name).put("cards", JSONArray(cards.mapIndexed { i, c ->
                JSONObject().put("id", i + 1).put("code", c.code).put("type", c.type)
                    .put("used_by", c.usedBy ?: JSONObject.NULL).put("used_at", c.usedAt)
            }))
        }

        // The newest [limit] lines, newest first.
        r.get("/api/admin/audit-logs") { req ->
            admin(req)
            val limit = (req.query["limit"]?.toIntOrNull() ?: 200).coerceIn(1, 1000)
            JSONObject().put("logs", JSONArray(Store.audit.takeLast(limit).reversed()))
        }
    }

    /** The signed-in admin, or 403. */
    private fun admin(req: Req): User {
        val user = req.user()
        if (user.role != "admin") throw HttpError(403, "无权限访问管理后台")
        return user
    }

    private fun target(username: String): User =
        Store.users[username.trim()] ?: throw HttpError(404, "用户不存在：$username")

    private fun cardsOf(batch: String): List<Card> = Store.cards.values.filter { it.batch == batch }

    /** Points topped up by admins plus the points cards the user redeemed. */
    private fun toppedUp(user: User): Int = (topups[user.username] ?: 0) +
        Store.cards.values.filter { it.usedBy == user.username }.sumOf { Store.cardTypes[it.type]?.points ?: 0 }

    /** A code no card has yet, e.g. "K7QX-M2PA-9DHT-RW4E". */
    private fun newCode(): String =
        Store.fresh({ it in Store.cards }) { (1..4).joinToString("-") { Store.randomChars(CODE_ALPHABET, 4) } }
}
