/*
 * Shows one marketplace listing (a room or a character) and drives its single action button
 * through loading, purchase and follow-up. onCreate calls load, which fetches the listing and the
 * user's points. It then hands the listing to render to fill the views and to computeAction, which
 * stores a mode in action. onAction dispatches on that mode, and purchase posts the buy request,
 * then rewrites action, ownedRoomId and the button from the response. render must run before
 * computeAction, because computeAction and purchase both read the productType that render sets.
 */
package top.aldavo.app.ui.discover

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONObject
import top.aldavo.app.R
import top.aldavo.app.core.Api
import top.aldavo.app.core.ApiException
import top.aldavo.app.core.Dialogs
import top.aldavo.app.core.MotionSystem
import top.aldavo.app.core.Session
import top.aldavo.app.core.SkinActivity
import top.aldavo.app.core.Ui
import top.aldavo.app.core.skinColor
import top.aldavo.app.databinding.ActivityMarketDetailBinding
import top.aldavo.app.ui.chat.ChatActivity
import top.aldavo.app.ui.publish.PublishActivity

class MarketDetailActivity : SkinActivity() {
    private lateinit var binding: ActivityMarketDetailBinding
    /**
     * Stays null until load succeeds; onAction returns at once while it is null, so taps before
     * the listing arrives do nothing.
     */
    private var listing: JSONObject? = null
    /**
     * Holds the /api/me/points response; "monthly" and "balance" are read with optInt, so an empty
     * object counts as 0 of each.
     */
    private var points: JSONObject = JSONObject()
    /**
     * Written by computeAction, purchase and load's failure branch, and read only by onAction;
     * "loading" has no branch there, so it acts as a no-op.
     */
    private var action: String = "loading" // loading | purchase | recharge | open | manage | close | owned_character
    /**
     * Room the user already owns for this listing, from computeAction or from a purchase response;
     * "open" only starts a chat when it is not blank.
     */
    private var ownedRoomId: String = ""
    /**
     * Either "room" or "character", as normalised by listingProductType; it stays "room" until
     * render runs.
     */
    private var productType: String = "room"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMarketDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.backButton.setOnClickListener { finish() }
        binding.purchaseButton.setOnClickListener { onAction() }
        load()
    }

    /**
     * Without the extra it returns silently, leaving the button in its initial state; the id is
     * URL-encoded so any characters are safe in the path segment.
     */
    private fun load() {
        val listingId = intent.getStringExtra(EXTRA_LISTING_ID) ?: return
        lifecycleScope.launch {
            try {
                val rawListing = Api.asObj(Api.get("/api/market/listings/" + URLEncoder.encode(listingId, "UTF-8")))
                // The server may wrap the listing under "listing" or "item"; otherwise the whole
                // response is treated as the listing.
                val liveListing = rawListing.optJSONObject("listing") ?: rawListing.optJSONObject("item") ?: rawListing
                // A failed points request is swallowed, so points keeps its previous value (an
                // empty object on first load) and the page still renders.
                try {
                    points = Api.asObj(Api.get("/api/me/points"))
                } catch (e: Exception) {
                    // 拿不到积分时保留当前积分继续，不因此整页报错
                }
                // Assigned only after both requests, so onAction can act on it only once rendering
                // and the action decision are about to run.
                listing = liveListing
                render(liveListing)
                // Runs after render because it needs productType.
                computeAction(liveListing)
            } catch (e: Exception) {
                // Any failure in the listing request or in rendering ends here and switches the
                // button to "close".
                Ui.toast(this@MarketDetailActivity, e.message ?: "作品详情加载失败")
                binding.priceLabel.text = "暂不可用"
                binding.balanceCaption.text = "请稍后重试"
                binding.purchaseButton.text = "返回推荐"
                binding.purchaseButton.isEnabled = true
                action = "close"
            }
        }
    }

    /**
     * Each section tries alternate key names in turn. Optional boxes are only ever made visible
     * here, never hidden, and only when their content is non-blank.
     */
    private fun render(d: JSONObject) {
        productType = listingProductType(d)
        val isCharacter = productType == "character"
        binding.detailScreenTitle.text = if (isCharacter) "角色详情" else "房间详情"
        binding.detailRolesHeading.text = if (isCharacter) "角色信息" else "登场角色"
        val title = d.optString("title").ifBlank { if (isCharacter) "未命名角色" else "未命名房间" }
        binding.detailTitle.text = title
        binding.detailCoverInitial.text = title.firstOrNull()?.toString() ?: "房"
        // 封面：有地址才显示并加载
        Api.absoluteUrl(d.optString("cover_url").ifBlank { null })?.let { url ->
            MotionSystem.transitionVisibility(binding.detailCover, show = true)
            Glide.with(this).load(url).centerCrop().into(binding.detailCover)
        }
        // 作者 + 销量/浏览
        val stats = d.optJSONObject("metrics")
        // The top-level count wins, then metrics, then 0; e.g. no "sales_count" but metrics
        // {"sales_count":7} gives 7.
        val sales = d.optInt("sales_count", stats?.optInt("sales_count") ?: 0)
        val views = d.optInt("view_count", stats?.optInt("view_count") ?: 0)
        // May still be blank, in which case the line reads "@" with no name.
        val seller = d.optString("publisher").ifBlank { d.optString("seller") }
        binding.detailSeller.text = "创作者 @$seller · 售 $sales · 览 $views"
        // 标签
        val tags = d.optJSONArray("tag_names")?.let { Api.strings(it) }
            ?: d.optJSONArray("tags")?.let { Api.objects(it).map { t -> t.optString("name") } }
            ?: emptyList()
        // Cleared first so a second render does not duplicate chips; at most the first five tags
        // are shown.
        binding.detailTagRow.removeAllViews()
        for (t in tags.take(5)) {
            val chip = TextView(this).apply {
                text = t
                setTextColor(skinColor(context, R.color.accent))
                setBackgroundResource(R.drawable.bg_pill_accent)
                textSize = 12f
                setPadding(Ui.dp(10, context), Ui.dp(4, context), Ui.dp(10, context), Ui.dp(4, context))
            }
            binding.detailTagRow.addView(chip, ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { marginEnd = Ui.dp(8, this@MarketDetailActivity) })
        }
        // 简介
        binding.detailSummary.text = d.optString("summary").ifBlank { "暂无简介" }
        // 开场白
        val opening = d.optJSONObject("opening_message") ?: d.optJSONObject("opening")
        // If "opening_message" is an object, its content or message is used; if it is a plain
        // string, optJSONObject yields null and the string itself is used.
        val openingText = opening?.let { it.optString("content").ifBlank { it.optString("message") } }
            ?: d.optString("opening_message")
        if (openingText.isNotBlank()) {
            MotionSystem.transitionVisibility(binding.detailOpeningBox, show = true)
            val openingRole = opening?.let { it.optString("role_name").ifBlank { it.optString("role") } }
                ?: d.optString("opening_role")
            binding.detailOpeningRole.text = "开场 · " + openingRole.ifBlank { "AI 角色" }
            binding.detailOpeningText.text = openingText
        }
        // 登场角色列表：优先 role_previews / roles（过滤 disabled），否则退回角色预览
        val characterPreview = if (isCharacter) {
            d.optJSONObject("character") ?: d.optJSONObject("character_preview") ?: d.optJSONObject("role")
        } else null
        val rolesArray = d.optJSONArray("role_previews") ?: d.optJSONArray("roles")
        // Disabled roles are dropped, so an array of three with one disabled gives two rows. With
        // no array, the character preview is used, and after that the listing itself when it is a
        // character carrying persona or name.
        val roles = rolesArray?.let { Api.objects(it).filter { r -> !r.optBoolean("disabled") } }
            ?: characterPreview?.let { listOf(it) }
            ?: if (isCharacter && (d.has("persona") || d.has("name"))) listOf(d) else emptyList()
        if (roles.isNotEmpty()) {
            MotionSystem.transitionVisibility(binding.detailRolesBox, show = true)
            binding.detailRoles.removeAllViews()
            for (r in roles) {
                // 简介依次取 teaser、summary、persona
                val name = r.optString("name")
                // Each role row is its name plus the first non-blank of teaser, summary and
                // persona on a second line.
                val summary = r.optString("teaser").ifBlank { r.optString("summary").ifBlank { r.optString("persona") } }
                val roleText = TextView(this).apply {
                    text = name + if (summary.isNotBlank()) "\n$summary" else ""
                    setTextColor(skinColor(context, R.color.text_secondary))
                    textSize = 13.5f
                    setPadding(0, Ui.dp(6, context), 0, Ui.dp(6, context))
                }
                binding.detailRoles.addView(roleText)
            }
        }
        // 详情描述：description 为空时退回 details
        val details = d.optString("description").ifBlank { d.optString("details") }
        if (details.isNotBlank()) {
            MotionSystem.transitionVisibility(binding.detailDescription, show = true)
            binding.detailDescription.text = details
        }
        // background_excerpt is preferred over the full background; the heading depends on
        // productType.
        val background = d.optString("background_excerpt").ifBlank { d.optString("background") }
        if (background.isNotBlank()) {
            MotionSystem.transitionVisibility(binding.detailBackground, show = true)
            binding.detailBackground.text = (if (isCharacter) "角色设定" else "世界观设定") + "\n" + background
        }
    }

    /**
     * Chooses the button mode in a fixed order: an owned or own character disables the button;
     * otherwise seller means manage, purchased means open, a price above the spendable total means
     * recharge, and anything else is purchase. E.g. price 30, monthly 10, balance 15 gives total
     * 25 < 30, so the mode is recharge.
     */
    private fun computeAction(d: JSONObject) {
        // price_points wins, then price, then 0; any price of 0 or less is treated as free.
        val price = d.optInt("price_points", d.optInt("price", 0))
        val monthly = points.optInt("monthly")
        val recharge = points.optInt("balance")
        val total = monthly + recharge
        val isCharacter = productType == "character"
        // 是否为自己的上架：优先于"可购买"决策
        val seller = d.optString("publisher").ifBlank { d.optString("seller") }
        // The blank check stops an empty local username from matching a listing with no seller
        // name.
        val isSeller = d.optBoolean("is_seller") || (Session.username.isNotBlank() && Session.username == seller)
        // 服务端已标记"本人已购/已克隆此上架"则当已购处理
        val purchased = d.optBoolean("is_owned") || d.optBoolean("owned") || d.optBoolean("purchased")
        // First non-blank of four keys; it can stay blank even when purchased is true.
        ownedRoomId = d.optString("owned_room_id").ifBlank { d.optString("cloned_room_id").ifBlank { d.optString("purchased_room_id").ifBlank { d.optString("room_id") } } }

        binding.priceLabel.text = if (price <= 0) "免费" else "$price 积分"
        binding.balanceCaption.text = "可购买 $total · 月卡 $monthly + 充值 $recharge（免费额度不可用）"
        // Characters have no room to open or publication to manage from here, so both seller and
        // buyer cases end with a disabled button.
        if (isCharacter && (isSeller || purchased)) {
            action = "owned_character"
            binding.purchaseButton.text = if (isSeller) "我的角色作品" else "已在我的角色库"
            binding.purchaseButton.isEnabled = false
            return
        }
        if (isSeller) {
            action = "manage"
            binding.purchaseButton.text = "管理发布"
        } else if (purchased) {
            action = "open"
            binding.purchaseButton.text = "打开我的房间"
        } else if (price > total) {
            action = "recharge"
            binding.purchaseButton.text = "余额不足 · 去充值"
        } else {
            action = "purchase"
            binding.purchaseButton.text = when {
                isCharacter && price <= 0 -> "免费加入角色库"
                isCharacter -> "确认购买角色"
                price <= 0 -> "免费加入我的房间"
                else -> "确认购买"
            }
        }
        binding.purchaseButton.isEnabled = true
    }

    /**
     * Dispatches on action; the recharge branch only explains the payment order in a dialog and
     * does not navigate anywhere.
     */
    private fun onAction() {
        val d = listing ?: return
        when (action) {
            "manage" -> startActivity(Intent(this, PublishActivity::class.java).putExtra("listing_id", d.optString("listing_id").ifBlank { d.optString("id") }))
            "recharge" -> lifecycleScope.launch {
                Dialogs.confirm(
                    this@MarketDetailActivity,
                    "充值余额不足",
                    "购买作品会先使用月卡余额，不足部分再使用充值余额；免费额度不能购买作品。",
                    confirm = "知道了",
                    cancel = null,
                )
            }
            "open" -> {
                // Without a known room id, the tap does nothing.
                if (ownedRoomId.isNotBlank()) {
                    ChatActivity.start(this, ownedRoomId)
                }
            }
            "close" -> finish()
            "purchase" -> purchase(d)
            "owned_character" -> Unit
        }
    }

    /**
     * Estimates the split shown to the user from the last loaded points: the monthly pass covers
     * first, and the rest comes from the recharge balance. E.g. price 30 with monthly 10 gives 10
     * + 20; with monthly 50 it gives 30 + 0.
     */
    private fun purchase(d: JSONObject) {
        val listingId = d.optString("listing_id").ifBlank { d.optString("id") }
        val price = d.optInt("price_points", d.optInt("price", 0))
        val monthly = points.optInt("monthly")
        val charge = minOf(monthly, price)
        val recharge = maxOf(0, price - charge)
        val isCharacter = productType == "character"
        lifecycleScope.launch {
            // 二次确认：总额 + 本次预计扣月卡/充值、免费额度不可用，付款前让用户知情
            val title = when {
                isCharacter && price <= 0 -> "加入我的角色库"
                isCharacter -> "确认购买角色"
                price <= 0 -> "加入我的房间"
                else -> "确认购买"
            }
            val message = buildString {
                append(if (isCharacter) "购买后角色会加入你的角色库，创建房间时可直接选用。" else "购买后会生成你的私人房间副本，不包含原房间聊天记录。")
                append("\n\n价格：")
                append(if (price <= 0) "免费" else "$price 积分")
                append("\n本次预计扣月卡：")
                append(charge)
                append("，扣充值：")
                append(recharge)
                append("\n免费额度不会变化；之后与 AI 对话仍按你的模型额度计费。")
            }
            val confirmText = if (price <= 0) "免费加入" else "确认支付"
            val ok = Dialogs.confirm(this@MarketDetailActivity, title, message, confirm = confirmText, cancel = "取消")
            // Cancelling leaves the button and action untouched.
            if (!ok) return@launch
            // Disabled during the request so repeated taps cannot send overlapping purchases.
            binding.purchaseButton.isEnabled = false
            binding.purchaseButton.text = if (isCharacter) "正在加入角色库…" else "正在创建副本…"
            // 携带幂等键与预期价格
            val idempotencyKey = UUID.randomUUID().toString()
            try {
                val response = Api.post(
                    "/api/market/listings/${URLEncoder.encode(listingId, "UTF-8")}/purchase",
                    JSONObject()
                        .put("idempotency_key", idempotencyKey)
                        .put("expected_price_points", price),
                )
                val result = Api.asObj(response)
                // 交付挂起（status=delivery_pending）：不显示成功、不跳页，按钮保持可重试
                if (result.optString("status") == "delivery_pending") {
                    binding.purchaseButton.isEnabled = true
                    binding.purchaseButton.text = if (isCharacter) "重试角色交付" else "重试房间交付"
                    val pendingDetail = result.optString("detail").ifBlank { "扣款已完成，作品正在恢复交付" }
                    Ui.toast(this@MarketDetailActivity, pendingDetail)
                    return@launch
                }
                val delivery = result.optJSONObject("delivery")
                // Because isCharacter is part of the test, a character listing always takes the
                // character branch whatever the response says.
                val deliveredCharacter = delivery?.optString("type") == "character" ||
                    result.optString("product_type") == "character" || isCharacter
                if (!deliveredCharacter) {
                    // 新房间 id 依次取 cloned_room_id / purchased_room_id / room_id
                    val clonedRoomId = result.optString("cloned_room_id")
                        .ifBlank { result.optString("purchased_room_id").ifBlank { result.optString("room_id") } }
                    // If the response names no room, ownedRoomId becomes blank and both "open" and
                    // "立即进入" do nothing.
                    ownedRoomId = clonedRoomId
                    action = "open"
                    binding.purchaseButton.isEnabled = true
                    binding.purchaseButton.text = "打开我的房间"
                    Session.refreshPoints()
                    val enter = Dialogs.confirm(
                        this@MarketDetailActivity,
                        "已加入我的房间",
                        "房间副本已经创建。你可以立即进入，也可以稍后从“房间”页打开。",
                        confirm = "立即进入",
                        cancel = "查看我的房间",
                    )
                    // The "查看我的房间" choice only closes the dialog; nothing is started for it.
                    if (enter && clonedRoomId.isNotBlank()) {
                        ChatActivity.start(this@MarketDetailActivity, clonedRoomId)
                    }
                } else {
                    action = "owned_character"
                    binding.purchaseButton.isEnabled = false
                    binding.purchaseButton.text = "已在我的角色库"
                    Session.refreshPoints()
                    Dialogs.confirm(
                        this@MarketDetailActivity,
                        "已加入角色库",
                        "角色已交付。下次创建房间时，可在“从我的角色库选择”中直接添加。",
                        confirm = "知道了",
                        cancel = null,
                    )
                }
            } catch (e: ApiException) {
                // Only ApiException is handled here: the normal purchase label is restored, and
                // HTTP 402 switches the mode to recharge instead.
                binding.purchaseButton.isEnabled = true
                binding.purchaseButton.text = when {
                    isCharacter && price <= 0 -> "免费加入角色库"
                    isCharacter -> "确认购买角色"
                    price <= 0 -> "免费加入我的房间"
                    else -> "确认购买"
                }
                if (e.status == 402) {
                    action = "recharge"
                    binding.purchaseButton.text = "余额不足 · 去充值"
                }
                Ui.toast(this@MarketDetailActivity, e.message ?: "购买失败，请稍后重试")
            }
        }
    }

    /**
     * Takes the first non-blank of four type keys, lowercased; "character", "role" or any value
     * containing "character" mean character, and all else, blank included, means room. E.g.
     * "Shared_Character" gives character, while "roles" gives room.
     */
    private fun listingProductType(item: JSONObject): String {
        val raw = item.optString("product_type")
            .ifBlank { item.optString("listing_type").ifBlank { item.optString("item_type").ifBlank { item.optString("type") } } }
            .lowercase()
        return when (raw) {
            "character", "role" -> "character"
            else -> if (raw.contains("character")) "character" else "room"
        }
    }

    companion object {
        /**
         * The same key name is what the manage branch passes to PublishActivity.
         */
        const val EXTRA_LISTING_ID = "listing_id"
        fun start(ctx: Context, listingId: String) {
            ctx.startActivity(Intent(ctx, MarketDetailActivity::class.java).putExtra(EXTRA_LISTING_ID, listingId))
        }
    }
}
