/*
 * Builds an admin screen that first asks the server for the current account and closes unless its
 * role is admin; only then does it fill the page. loadAll runs the stats, users, cards and audit
 * loaders one after another in a single coroutine, and each loader catches its own errors so one
 * failure leaves the rest running. Every user or card action asks for any missing input, confirms
 * where it needs to, posts to the admin API and then calls loadAll so the whole page is redrawn
 * from fresh server data. The rows are built in code through infoRow and chipButton.
 */
package top.aldavo.app.ui.admin

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import top.aldavo.app.R
import top.aldavo.app.core.Api
import top.aldavo.app.core.Dialogs
import top.aldavo.app.core.MotionSystem
import top.aldavo.app.core.Session
import top.aldavo.app.core.SkinActivity
import top.aldavo.app.core.Ui
import top.aldavo.app.core.skinColor
import top.aldavo.app.databinding.ActivityAdminBinding

/** 管理后台：4 个统计项 + 用户管理 / 卡券管理 / 审计日志。
 *  仅 role 为 admin 的账户可进入，否则提示并关闭页面。
 *  用户管理逐用户给详情/提权/降权/封禁/解封/充值/月卡操作。 */
@Suppress("DEPRECATION")
class AdminActivity : SkinActivity() {

    // Internal: GenerateCards.kt uses it too.
    internal lateinit var binding: ActivityAdminBinding

    /**
     * The last user list fetched from the server; renderUsers redraws the rows only from this
     * list.
     */
    private var users: List<JSONObject> = emptyList()
    /**
     * Pairs of card type code and display label, in the same order as the spinner entries, so a
     * spinner position indexes straight into this list.
     */
    private var cardTypes: List<Pair<String, String>> = emptyList()
    /**
     * Read once from Session when the screen is created; userRow compares it against each row to
     * hide the demote button on the admin's own row.
     */
    private var selfUsername: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAdminBinding.inflate(layoutInflater)
        setContentView(binding.root)

        selfUsername = Session.username

        binding.backButton.setOnClickListener { finish() }
        binding.refreshUsers.setOnClickListener { loadAll() }
        binding.topupAnyButton.setOnClickListener { topupDialog(null) }
        binding.generateCardsButton.setOnClickListener { generateCards() }

        // The role comes from a fresh fetchMe call rather than a cached value, and loadAll waits
        // for it, so a non-admin never triggers the admin requests; a failed lookup also closes
        // the screen.
        lifecycleScope.launch {
            try {
                val me = Session.fetchMe()
                if (me.optString("role") != "admin") {
                    Ui.toast(this@AdminActivity, "无权限访问管理后台"); finish(); return@launch
                }
                loadAll()
            } catch (e: Exception) {
                Ui.toast(this@AdminActivity, e.message ?: "加载失败"); finish()
            }
        }
    }

    /**
     * Each action calls this after it succeeds, so one change reloads all four sections in order:
     * stats, users, cards, audit.
     */
    fun loadAll() {
        lifecycleScope.launch {
            loadStats()
            loadUsers()
            loadCards()
            loadAudit()
        }
    }

    private suspend fun loadStats() {
        // Any failure leaves the previous numbers on screen without a toast; missing fields show
        // as 0 because optInt defaults to 0.
        try {
            val s = Api.asObj(Api.get("/api/admin/stats"))
            binding.statUsers.text = s.optInt("total_users").toString()
            binding.statTopup.text = s.optInt("total_topup").toString()
            binding.statBalance.text = s.optInt("total_balance").toString()
            binding.statRooms.text = s.optInt("active_rooms").toString()
        } catch (_: Exception) {}
    }

    // ---- 用户 ----------------------------------------------------------------

    private suspend fun loadUsers() {
        try {
            // The list is replaced only after both the request and the array conversion succeed;
            // on failure the old rows stay and a toast is shown.
            users = Api.objects(Api.asArray(Api.get("/api/admin/users")))
            renderUsers()
        } catch (e: Exception) {
            Ui.toast(this, e.message ?: "用户列表加载失败")
        }
    }

    private fun renderUsers() {
        // Old rows are cleared first, so repeated refreshes never stack duplicate rows.
        binding.usersList.removeAllViews()
        if (users.isEmpty()) {
            binding.usersList.addView(emptyText("暂无用户"))
            return
        }
        // At most 200 rows are built; with 250 users, for example, 200 rows appear, followed by
        // the notice line.
        users.take(200).forEach { u -> binding.usersList.addView(userRow(u)) }
        if (users.size > 200) binding.usersList.addView(emptyText("仅显示前 200 个用户"))
    }

    private fun userRow(u: JSONObject): View {
        val username = u.optString("username")
        val isAdmin = u.optString("role") == "admin"
        val banned = u.optString("status") == "banned"
        val pts = u.optJSONObject("points") ?: JSONObject()
        // The shown total adds all three point buckets; free 10, monthly 20 and balance 70 give
        // "100点", and a missing points object counts as 0.
        val total = pts.optInt("free") + pts.optInt("monthly") + pts.optInt("balance")
        val card = u.optJSONObject("monthly_card")
        val monthly = if (card != null) "${card.optString("tier")}元月卡" else "无月卡"

        val body = buildString {
            append(if (isAdmin) "管理员" else "用户")
            append(" · ")
            append(if (banned) "已封禁" else "正常")
            append(" · ${total}点")
            append(" · $monthly")
        }
        return infoRow(username, body) { actions ->
            // The detail with the billing lines (ViewUserFlow.kt).
            actions.addView(chipButton("详情", R.color.accent, R.drawable.bg_pill_accent) { lifecycleScope.launch { viewUserFlow(username) } })
            // Non-admins get a promote button. Admins get a demote button only when they are not
            // the signed-in account, so no row lets an admin demote themselves.
            if (!isAdmin) {
                actions.addView(chipButton("升管理员", R.color.accent, R.drawable.bg_pill_accent) { setRole(username, "admin") })
            } else if (username != selfUsername) {
                actions.addView(chipButton("降用户", R.color.text_secondary, R.drawable.bg_input) { setRole(username, "user") })
            }
            // The status button shows the opposite of the current state: banned users get unban,
            // and everyone else gets ban.
            if (banned) {
                actions.addView(chipButton("解封", R.color.green, R.drawable.bg_input) { setStatus(username, "active") })
            } else {
                actions.addView(chipButton("封禁", R.color.white, R.drawable.bg_pill_red) { setStatus(username, "banned") })
            }
            actions.addView(chipButton("充值", R.color.accent, R.drawable.bg_pill_accent) { topupDialog(username) })
            actions.addView(chipButton("月卡", R.color.text_primary, R.drawable.bg_input) { monthlyCardDialog(username) })
        }
    }

    fun viewUser(username: String) {
        lifecycleScope.launch {
            try {
                // The username is URI-encoded so that spaces or slashes stay inside a single path
                // segment.
                val d = Api.asObj(Api.get("/api/admin/users/${Uri.encode(username)}"))
                // Accepts either a response that wraps the user under "user" or one that is the
                // user object itself.
                val u = d.optJSONObject("user") ?: d
                val pts = u.optJSONObject("points") ?: JSONObject()
                val total = pts.optInt("free") + pts.optInt("monthly") + pts.optInt("balance")
                val card = u.optJSONObject("monthly_card")
                // Only the first 10 characters of expires_at are shown, which drops the time part
                // of an ISO timestamp.
                val cardLabel = if (card != null) "${card.optString("tier")}元月卡至 ${card.optString("expires_at").take(10)}" else "无"
                val dash = u.optString("dashscope_api_key_masked").ifBlank { "未配置" }
                val machines = (u.optJSONArray("machines") ?: org.json.JSONArray()).let { Api.strings(it) }
                Dialogs.info(this@AdminActivity, "用户 $username",
                    buildString {
                        append("角色/状态：${u.optString("role")} / ${u.optString("status")}\n")
                        append("积分：$total\n")
                        append("月卡：$cardLabel\n")
                        append("DashScope Key：$dash\n")
                        // An empty machine list joins to a blank string, which is replaced by "无".
                        append("机器码：${machines.joinToString(", ").ifBlank { "无" }}")
                    }
                )
            } catch (e: Exception) {
                Ui.toast(this@AdminActivity, e.message ?: "详情加载失败")
            }
        }
    }

    fun setRole(username: String, role: String) {
        lifecycleScope.launch {
            // Declining the confirmation ends the coroutine before any request is sent.
            if (!Dialogs.confirm(this@AdminActivity,
                    if (role == "admin") "提升为管理员" else "降为普通用户",
                    "将「$username」的角色改为 ${if (role == "admin") "admin" else "user"}？")) return@launch
            try {
                Api.post("/api/admin/users/role", JSONObject().put("username", username).put("role", role))
                Ui.toast(this@AdminActivity, "已更新角色")
                loadAll()
            } catch (e: Exception) { Ui.toast(this@AdminActivity, e.message ?: "角色更新失败") }
        }
    }

    fun setStatus(username: String, status: String) {
        lifecycleScope.launch {
            val label = if (status == "banned") "封禁" else "解封"
            if (!Dialogs.confirm(this@AdminActivity, "$label 用户", "确认对「$username」执行「$label」？")) return@launch
            try {
                Api.post("/api/admin/users/status", JSONObject().put("username", username).put("status", status))
                Ui.toast(this@AdminActivity, "$label 成功")
                loadAll()
            } catch (e: Exception) { Ui.toast(this@AdminActivity, e.message ?: "操作失败") }
        }
    }

    fun topupDialog(username: String?) {
        lifecycleScope.launch {
            // A null or blank username, as the "topup any" button passes, makes the dialog prompt
            // for a target first; cancelling or entering only spaces stops there.
            var target = username
            if (target.isNullOrBlank()) {
                target = Dialogs.input(this@AdminActivity, "充值", "目标用户名", "")?.trim().orEmpty()
                if (target.isBlank()) return@launch
            }
            val amountText = Dialogs.input(this@AdminActivity, "充值 $target", "充值点数（1-1000000）",
                "100", numeric = true)?.trim().orEmpty()
            // A cancelled dialog, text that is not a number, or text like "abc" all become 0 and
            // are refused by the next check, the same way a negative amount is.
            val amount = amountText.toIntOrNull() ?: 0
            if (amount <= 0) { Ui.toast(this@AdminActivity, "数量必须大于 0"); return@launch }
            if (!Dialogs.confirm(this@AdminActivity, "确认充值",
                    "确认为 $target 充值 $amount 点？", "充值")) return@launch
            try {
                Api.post("/api/admin/topup", JSONObject().put("username", target).put("amount", amount))
                Ui.toast(this@AdminActivity, "充值成功")
                loadAll()
            } catch (e: Exception) {
                Ui.toast(this@AdminActivity, e.message ?: "充值失败")
            }
        }
    }

    fun monthlyCardDialog(username: String) {
        lifecycleScope.launch {
            // A cancelled dialog yields null and ends the flow silently; whatever is entered is
            // trimmed before it is checked.
            val tier = Dialogs.input(this@AdminActivity, "发放月卡", "档位：19 / 59 / 99", "19", false, false, 3)?.trim()
                ?: return@launch
            // Only the exact strings 19, 59 and 99 pass; input such as "29" or "019" is refused
            // before any request is made.
            if (tier !in setOf("19", "59", "99")) { Ui.toast(this@AdminActivity, "档位无效"); return@launch }
            try {
                Api.post("/api/admin/monthly-card", JSONObject().put("username", username).put("tier", tier))
                Ui.toast(this@AdminActivity, "已为 $username 发放 ${tier}元月卡")
                loadAll()
            } catch (e: Exception) { Ui.toast(this@AdminActivity, e.message ?: "发放失败") }
        }
    }

    // ---- 卡券 ----------------------------------------------------------------

    suspend fun loadCards() {
        try {
            val data = Api.asObj(Api.get("/api/admin/cards/batches"))
            val types = data.optJSONObject("types") ?: JSONObject()
            // Each code maps to its label, or to the code itself when the label field is absent.
            // The order follows the JSON object's key iteration and fixes the spinner order.
            cardTypes = types.keys().asSequence().map { code -> code to types.optJSONObject(code).optString("label", code) }.toList()
            renderCardTypeSpinner()
            // The spinner and the batch list are both drawn from the same response, so type labels
            // stay consistent between them.
            renderBatches(data)
        } catch (e: Exception) {
            Ui.toast(this, e.message ?: "卡券加载失败")
        }
    }

    private fun renderCardTypeSpinner() {
        val labels = cardTypes.map { it.second }
        binding.cardTypeSpinner.setAdapter(
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels))
    }

    private fun generateCards() {
        // An empty or unselected spinner gives a position that getOrNull turns into null, which
        // stops here with a prompt.
        val idx = binding.cardTypeSpinner.selectedItemPosition
        val type = cardTypes.getOrNull(idx)?.first ?: run {
            Ui.toast(this, "请选择卡券类型"); return
        }
        // Empty or non-numeric input becomes 0, so only whole numbers from 1 to 1000 reach the
        // request.
        val count = binding.cardCount.text.toString().trim().toIntOrNull() ?: 0
        if (count <= 0 || count > 1000) { Ui.toast(this, "数量需在 1-1000 之间"); return }
        val note = binding.cardNote.text.toString().trim()
        // Disabled while the request is in flight so repeated taps cannot generate a batch twice.
        // The finally block of the request (GenerateCards.kt) re-enables it on success or failure.
        binding.generateCardsButton.isEnabled = false
        lifecycleScope.launch { generateCards(type, count, note) }
    }

    // The first card request; the generate button uses generateCards (GenerateCards.kt).
    private fun requestCards(type: String, count: Int, note: String) {
        lifecycleScope.launch {
            try {
                Api.post("/api/admin/cards/generate", JSONObject().put("type", type).put("count", count).put("note", note))
                binding.cardNote.setText("")
                Ui.toast(this@AdminActivity, "已生成 $count 张")
                loadCards()
            } catch (e: Exception) {
                Ui.toast(this@AdminActivity, e.message ?: "生成失败")
            } finally { binding.generateCardsButton.isEnabled = true }
        }
    }

    private fun renderBatches(data: JSONObject) {
        // 批次可能位于 batches.batches，否则直接取 batches
        fun typeLabel(code: String?): String =
            data.optJSONObject("types")?.optJSONObject(code)?.optString("label") ?: (code ?: "未知")
        // Accepts both layouts of the response. When "batches" itself holds a "batches" object,
        // the inner one is used; otherwise the outer one is used, and an empty object is used when
        // the field is missing.
        val inner = data.optJSONObject("batches")
        val batches = inner?.optJSONObject("batches") ?: inner ?: JSONObject()
        binding.cardsList.removeAllViews()
        // Batch names are sorted in descending string order, so names that sort higher appear
        // first.
        val names = batches.keys().asSequence().sortedDescending().toList()
        if (names.isEmpty()) { binding.cardsList.addView(emptyText("暂无批次")); return }
        names.forEach { name ->
            val b = batches.optJSONObject(name) ?: return@forEach
            // The count falls back from "count" to "total" to 0. When "unused" is absent it is
            // derived: count 50 with used 12 shows 剩余 38.
            val count = b.optInt("count", b.optInt("total", 0))
            val used = b.optInt("used", 0)
            val unused = b.optInt("unused", count - used)
            // When the type code has an entry in types but no label, optString gives an empty
            // label; the code itself, or "未知", is used only when the type entry is missing.
            val type = typeLabel(b.optString("type"))
            val meta = "$type · 共 $count · 已用 $used · 剩余 $unused"
            binding.cardsList.addView(infoRow(name, meta) { actions ->
                actions.addView(chipButton("导出", R.color.accent, R.drawable.bg_pill_accent) { exportCards(name) })
            })
        }
    }

    fun exportCards(batch: String) {
        lifecycleScope.launch {
            try {
                // The fetch and the string building run on the IO dispatcher. The result comes
                // back to the main thread before the share intent is started.
                val text = withContext(Dispatchers.IO) {
                    val arr = Api.asObj(Api.get("/api/admin/cards?batch=${Uri.encode(batch)}")).optJSONArray("cards")
                    // Each card becomes one line that holds its id and code, and the lines are
                    // joined with newlines into a single plain-text share body.
                    Api.objects(arr).joinToString("\n") { "ID: ${it.optString("id")}  密钥: ${it.optString("code")}" }
                }
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, "$batch 卡密")
                    putExtra(Intent.EXTRA_TEXT, text)
                }
                // The chooser lets the admin pick any app that accepts plain text.
                startActivity(Intent.createChooser(send, "导出 $batch"))
            } catch (e: Exception) {
                Ui.toast(this@AdminActivity, e.message ?: "导出失败")
            }
        }
    }

    // ---- 审计日志 ------------------------------------------------------------

    suspend fun loadAudit() {
        try {
            // The server is asked for at most 200 entries; each entry is converted to a string and
            // shown one per line in a single text view.
            val logs = Api.asObj(Api.get("/api/admin/audit-logs?limit=200")).optJSONArray("logs")
                ?.let { Api.strings(it) } ?: emptyList()
            binding.auditLogs.text = if (logs.isEmpty()) "暂无审计日志" else logs.joinToString("\n")
        } catch (_: Exception) {
            // 静默，不打断其它加载
        }
    }

    // ---- 内嵌卡片构建（朴素行）----------------------------------------------

    private fun infoRow(title: String, meta: String, addActions: (LinearLayout) -> Unit): View {
        // Each row is a vertical card holding the title, the meta line and a horizontally
        // scrolling strip of action buttons. The scrolling strip keeps long button sets on one
        // line instead of clipping them.
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = getDrawable(R.drawable.bg_card)
            setPadding(dp(14), dp(12), dp(14), dp(12))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(8) }
        }
        row.addView(TextView(this).apply {
            text = title; setTextColor(skinColor(R.color.text_primary)); textSize = 14.5f
        })
        row.addView(TextView(this).apply {
            text = meta; setTextColor(skinColor(R.color.text_muted)); textSize = 12f
            setPadding(0, dp(2), 0, 0)
        })
        val scroller = HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            setPadding(0, dp(8), 0, 0)
        }
        val actions = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // The caller fills the actions strip before it is attached, so the row is returned
        // complete.
        addActions(actions)
        scroller.addView(actions)
        row.addView(scroller)
        return row
    }

    /**
     * Color and background are resource ids; the color is resolved through skinColor, so the
     * button follows the active skin.
     */
    private fun chipButton(text: String, colorRes: Int, bgRes: Int, onClick: () -> Unit): Button {
        return Button(this).apply {
            this.text = text
            setTextColor(skinColor(colorRes))
            setBackgroundResource(bgRes)
            textSize = 12f
            isAllCaps = false
            // Clearing minWidth and the all-caps default keeps short Chinese labels as compact
            // pills.
            minWidth = 0
            setPadding(dp(10), dp(4), dp(10), dp(4))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = dp(8) }
            setOnClickListener { onClick() }
            MotionSystem.bind(this, MotionSystem.Level.MICRO)
        }
    }

    private fun emptyText(text: String) = TextView(this).apply {
        this.text = text
        setTextColor(skinColor(R.color.text_muted))
        textSize = 13f
        setPadding(0, dp(10), 0, dp(4))
    }

    fun formatCreated(iso: String?): String {
        // When the string cannot be parsed, the raw value is cut to its first 10 characters, and a
        // null value gives an empty string.
        val date = Ui.parseIso(iso) ?: return (iso ?: "").take(10)
        return SimpleDateFormat("yyyy/M/d HH:mm", Locale.getDefault()).format(Date(date.time))
    }

    /**
     * Converts dp to pixels rounded to the nearest whole pixel; at density 2.75, 14dp gives 38.5 +
     * 0.5 = 39.0, which becomes 39.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density + 0.5f).toInt()
}
