/*
 * Stand-in backend (see StubServer.kt): the profile tab's own endpoints — redeeming a card code,
 * the display name (told as profile_updated to the rooms the user is in, their friends and DM
 * peers), the chat font size and background image (their GETs are in Chat.kt), the model settings,
 * and the pricing table (Rooms.kt's model catalog and the monthly card tiers' weekly points).
 *
 * Card codes live in Store.cards (the admin console makes them) and each is used once: a points
 * card adds to the balance; a monthly card starts (or extends) that tier's card, whose weekly
 * points go to the monthly points when it starts (the stand-in does not refill them weekly).
 */
package top.aldavo.stubs

import org.json.JSONObject

object Profile : Area {
    private val EFFORTS = listOf("low", "medium", "high")

    override fun routes(r: Router) {
        r.post("/api/redeem") { req ->
            val user = req.user()
            val code = req.body.optString("code").trim()
            if (code.isEmpty()) throw HttpError(400, "请输入兑换码")
            val card = Store.cards[code] ?: throw HttpError(404, "兑换码无效")
            if (card.usedBy != null) throw HttpError(409, "兑换码已被使用")
            val type = Store.cardTypes[card.type] ?: throw HttpError(404, "兑换码无效")
            card.usedBy = user.username
            card.usedAt = Store.now()
            val message = if (type.tier.isNotEmpty()) {
                user.grantMonthlyCard(type.tier)
                "已开通 ${type.tier} 元月卡，本周 ${Store.cardTiers[type.tier]} 积分已到账"
            } else {
                user.points.balance += type.points
                "已充值 ${type.points} 积分"
            }
            Store.audit(user.username, "兑换卡密（${type.label}）")
            JSONObject().put("message", message).put("points", user.points.total)
        }

        r.post("/api/me/display-name") { req ->
            val user = req.user()
            val name = req.body.optString("display_name").trim()
            if (name.isEmpty()) throw HttpError(400, "名字不能为空")
            user.displayName = name
            val event = JSONObject().put("type", "profile_updated").put("username", user.username)
                .put("display_name", name).put("avatar", user.avatar)
            Store.rooms.values.filter { user.username in it.members }.forEach { Chat.publish(it.id, event) }
            Hub.toUsers(user.friends + Dms.peersOf(user.username), event)
            JSONObject().put("display_name", name)
        }

        r.post("/api/me/font-size") { req ->
            val user = req.user()
            val size = req.body.optInt("size", -1)
            if (size !in 12..24) throw HttpError(400, "字号需在 12-24 之间")
            user.fontSize = size
            JSONObject().put("size", size)
        }

        // A model that can't think saves thinking "off", one that always thinks saves "on"; the
        // reply says which was saved.
        r.post("/api/me/model") { req ->
            val user = req.user()
            val b = req.body
            val model = b.optString("model").trim()
            val info = Rooms.models.optJSONObject(model) ?: throw HttpError(400, "未知的模型：$model")
            val thinking = b.optString("thinking", user.thinking)
            if (thinking != "on" && thinking != "off") throw HttpError(400, "思考只能是开启或关闭")
            val effort = b.optString("reasoning_effort", user.reasoningEffort)
            if (effort !in EFFORTS) throw HttpError(400, "未知的思考强度：$effort")
            user.model = model
            user.thinking = when {
                !info.optBoolean("supports_thinking") -> "off"
                !info.optBoolean("supports_non_thinking") -> "on"
                else -> thinking
            }
            user.reasoningEffort = effort
            JSONObject().put("model", model).put("thinking", user.thinking).put("reasoning_effort", effort)
        }

        // Unlocked so the image is read outside the Store lock.
        r.post("/api/me/bg-image", locked = false) { req ->
            val user = synchronized(Store) { req.user() }
            val path = Market.saveImage(Market.imagePart(req))
            synchronized(Store) {
                Market.dropImage(user.bgImage)
                user.bgImage = path
            }
            JSONObject().put("path", path)
        }

        r.delete("/api/me/bg-image") { req ->
            val user = req.user()
            Market.dropImage(user.bgImage)
            user.bgImage = ""
            JSONObject().put("path", JSONObject.NULL)
        }

        r.get("/api/pricing") { req ->
            req.user()
            JSONObject().put("models", Rooms.models).put("cards", JSONObject(Store.cardTiers as Map<*, *>))
        }
    }
}
