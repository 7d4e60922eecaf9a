/*
 * Drives AdminActivity under Robolectric with a device account signed up as admin or not, while
 * other accounts act through OtherAccount calls. Each test opens the console, acts through its
 * rows, chips and dialogs, then checks both what the rows show and what the API reports for the
 * affected account. Loading is asynchronous, so every lookup polls with settle. answer relies on
 * dialog remembering the last dialog it returned, which lets a chain of prompts be answered one
 * after another. signUp sets the admin system property only around registration.
 */
package top.aldavo.app.ui.admin

import android.content.Intent
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog
import top.aldavo.app.App
import top.aldavo.app.OtherAccount
import top.aldavo.app.R
import top.aldavo.app.StubTestSupport
import top.aldavo.app.StubTestSupport.awaitToast
import top.aldavo.app.StubTestSupport.settle
import top.aldavo.app.StubTestSupport.toast
import top.aldavo.app.core.Api
import top.aldavo.app.core.ApiException
import top.aldavo.app.databinding.ActivityAdminBinding

/**
 * The admin console against the stand-in: opening it (as an admin and not), stats, the users list,
 * a user's detail, roles, bans, top-ups, monthly cards, card batches (generate, export, redeem) and
 * the audit log, with their refusals.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class AdminConsoleTest {
    @Test
    fun nonAdminIsTurnedAwayAndRefused() {
        signUp("plain", admin = false)
        val console = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        awaitToast("无权限访问管理后台")
        assertTrue(console.isFinishing)
        // The refusal is also checked at the API, which answers 403 to a non-admin, and not only
        // in the UI.
        val e = assertThrows(ApiException::class.java) { runBlocking { Api.get("/api/admin/users") } }
        assertEquals(403, e.status)
    }

    @Test
    fun statsCountAccountsTopUpsBalancesAndRooms() {
        signUp("stats")
        val ui = open().ui
        val users = runBlocking { Api.asArray(Api.get("/api/admin/users")) }.length()
        assertEquals("$users", ui.statUsers.text.toString())
        // Baselines are read from the screen first, so each check below is a difference. For
        // example, a 30-point top-up must raise both the top-up and the balance totals by 30.
        val (topup, balance, rooms) = listOf(ui.statTopup, ui.statBalance, ui.statRooms).map { it.text.toString().toInt() }

        val payee = Account("payee")
        runBlocking {
            Api.post("/api/rooms", JSONObject().put("name", "统计").put("roles", JSONArray().put(JSONObject().put("name", "甲"))))
            Api.post("/api/admin/topup", JSONObject().put("username", payee.name).put("amount", 30))
        }
        // Refreshing reloads the stats too. The wait keys on the room count, and the other three
        // are read after it.
        ui.refreshUsers.performClick()
        settle("the new stats") { ui.statRooms.text.toString() == "${rooms + 1}" }
        assertEquals("${users + 1}", ui.statUsers.text.toString())
        assertEquals("${topup + 30}", ui.statTopup.text.toString())
        assertEquals("${balance + 30}", ui.statBalance.text.toString())
    }

    @Test
    fun usersListShowsRoleStatusPointsAndCardForAtMost200() {
        val me = signUp("lister")
        val other = Account("listed")
        val console = open()
        // Meta reads role · status · points · card, and a new account shows 100 points and no
        // card.
        val row = console.userRow(other.name, "用户 · 正常 · 100点 · 无月卡")
        assertEquals(listOf("详情", "升管理员", "封禁", "充值", "月卡"), row.chips().map { it.text })
        // My own row offers no demotion.
        val mine = console.userRow(me, "管理员 · 正常 · 100点 · 无月卡")
        assertEquals(listOf("详情", "封禁", "充值", "月卡"), mine.chips().map { it.text })

        val total = runBlocking { Api.asArray(Api.get("/api/admin/users")) }.length()
        // The fillers bring the total to 201, one past the cap. If the count is already higher,
        // repeat with a negative count runs nothing.
        repeat(201 - total) { Account("filler") }
        console.ui.refreshUsers.performClick()
        val list = console.ui.usersList
        // When the list is cut, it ends with a plain TextView note, which the LinearLayout count
        // below skips.
        settle("the cut list") { (list.getChildAt(list.childCount - 1) as? TextView)?.text == "仅显示前 200 个用户" }
        assertEquals(200, (0 until list.childCount).count { list.getChildAt(it) is LinearLayout })
    }

    @Test
    fun detailShowsPointsAndBillingLines() {
        signUp("viewer")
        val other = Account("billed")
        // One AI reply in their room costs them a point.
        val room = other.room()
        other.send("POST", "/api/rooms/$room/send", JSONObject().put("content", "你好").put("client_message_id", "m1"))
        // The AI reply is charged from free points, 100 to 99. This wait makes sure the billing
        // line exists before the console opens.
        settle("the reply's charge") { other.me().getJSONObject("points").getInt("free") == 99 }

        val console = open()
        console.userRow(other.name).chip("详情").performClick()
        val text = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The message is matched by prefix: role and status, then free + card + balance = total,
        // then the top-up sum, then the billing count.
        assertTrue(text, text.startsWith("角色: user | 状态: active\n点数: 免费99 + 月卡0 + 余额0 = 99\n累计充值: 0点\n计费次数: 1\n"))
        // (?s) lets .* span lines. The last billing line is an ISO-style timestamp, a source and
        // the -1 charge.
        assertTrue(text, Regex("""(?s).*\n最近计费:\n\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d \| stand-in \| -1点""").matches(text))
    }

    @Test
    fun promoteAndDemoteAnotherUserButNotMyself() {
        val me = signUp("roles")
        val other = Account("promoted")
        val console = open()
        console.userRow(other.name).chip("升管理员").performClick()
        answer()
        awaitToast("已更新角色")
        // Once the account is an admin, the row's promote chip reads 降用户 instead.
        console.userRow(other.name, "管理员 · 正常 · 100点 · 无月卡").chip("降用户").performClick()
        answer()
        console.userRow(other.name, "用户 · 正常 · 100点 · 无月卡")
        assertEquals("user", other.me().getString("role"))

        // Demoting myself is refused by the API with 400, matching the missing chip on my own row.
        val e = assertThrows(ApiException::class.java) {
            runBlocking { Api.post("/api/admin/users/role", JSONObject().put("username", me).put("role", "user")) }
        }
        assertEquals(400, e.status)
    }

    @Test
    fun bannedUserCannotSpeakUntilUnbanned() {
        signUp("banner")
        val other = Account("banned")
        val room = other.room()
        val console = open()
        console.userRow(other.name).chip("封禁").performClick()
        answer()
        console.userRow(other.name, "用户 · 已封禁 · 100点 · 无月卡")
        val send = JSONObject().put("content", "还在吗").put("client_message_id", "b1")
        // send yields the status and the JSON body as a pair.
        val (status, body) = other.send("POST", "/api/rooms/$room/send", send)
        assertEquals(403, status)
        assertEquals("账号已被封禁，无法发言", body.getString("detail"))

        console.userRow(other.name).chip("解封").performClick()
        answer()
        console.userRow(other.name, "用户 · 正常 · 100点 · 无月卡")
        assertEquals(200, other.send("POST", "/api/rooms/$room/send", send).first)
    }

    @Test
    fun topUpFromTheRowAndByName() {
        signUp("payer")
        val other = Account("payee")
        val console = open()
        console.userRow(other.name).chip("充值").performClick()
        // Two dialogs follow the chip: first the amount, then a confirmation answered with OK
        // alone.
        answer("250")
        answer()
        awaitToast("充值成功")
        // The row shows the total, 100 + 250 = 350, while the balance alone, checked at the end,
        // is 250 + 50 = 300.
        console.userRow(other.name, "用户 · 正常 · 350点 · 无月卡")

        console.ui.topupAnyButton.performClick()
        // The name-based top-up asks three times: user name, amount, confirmation.
        answer(other.name)
        answer("50")
        answer()
        console.userRow(other.name, "用户 · 正常 · 400点 · 无月卡")
        assertEquals(300, other.me().getJSONObject("points").getInt("balance"))
    }

    @Test
    fun topUpRefusesZeroTooMuchAndUnknownNames() {
        signUp("refuser")
        val other = Account("unpaid")
        val console = open()
        console.userRow(other.name).chip("充值").performClick()
        // Zero is refused after the amount prompt alone, with no confirmation. 1000001 passes that
        // check, reaches the confirmation and is then refused with the range message.
        answer("0")
        awaitToast("数量必须大于 0")
        console.userRow(other.name).chip("充值").performClick()
        answer("1000001")
        answer()
        awaitToast("充值点数需在 1-1000000 之间")
        console.ui.topupAnyButton.performClick()
        answer("nobody_${other.name}")
        answer("10")
        answer()
        // An unknown name gets through both prompts and is refused by name.
        awaitToast("用户不存在：nobody_${other.name}")
        // None of the three attempts changed the balance.
        assertEquals(0, other.me().getJSONObject("points").getInt("balance"))
    }

    @Test
    fun grantMonthlyCardButNoUnknownTier() {
        signUp("granter")
        val other = Account("carded")
        val console = open()
        console.userRow(other.name).chip("月卡").performClick()
        // The card prompt has no confirmation step: one answer, then either the refusal or the
        // grant toast.
        answer("20")
        awaitToast("档位无效")
        console.userRow(other.name).chip("月卡").performClick()
        answer("59")
        awaitToast("已为 ${other.name} 发放 59元月卡")
        // The 59 card lifts the shown total from 100 to 1100.
        console.userRow(other.name, "用户 · 正常 · 1100点 · 59元月卡")
        assertEquals("59", other.me().getJSONObject("monthly_card").getString("tier"))
    }

    @Test
    fun generateExportAndRedeemCardsOfAType() {
        signUp("cards")
        val console = open()
        val ui = console.ui
        val labels = (0 until ui.cardTypeSpinner.count).map { ui.cardTypeSpinner.getItemAtPosition(it).toString() }
        // The type is picked by its label, so the test does not depend on the spinner's order.
        ui.cardTypeSpinner.setSelection(labels.indexOf("100 积分充值卡"))
        ui.cardCount.setText("3")
        ui.cardNote.setText("活动")
        ui.generateCardsButton.performClick()
        settle("the new batch") { toast()?.startsWith("已生成批次 ") == true }
        // The batch name is the toast text with its prefix and its （3 张） suffix removed, and it
        // names the row below.
        val batch = toast()!!.removePrefix("已生成批次 ").removeSuffix("（3 张）")
        // A successful generation clears the note field.
        assertEquals("", ui.cardNote.text.toString())

        console.batchRow(batch, "100 积分充值卡 · 共 3 · 已用 0 · 剩余 3").chip("导出").performClick()
        // Export starts a chooser activity, which Robolectric records instead of showing.
        settle("the share sheet") { shadowOf(console).peekNextStartedActivity() != null }
        val chooser = shadowOf(console).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val lines = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.lines()
        // Each exported line carries an ID and a 密钥 code. The IDs run from 1 to 3, and the three
        // codes differ.
        assertEquals(listOf("1", "2", "3"), lines.map { it.substringAfter("ID: ").substringBefore(' ') })
        val codes = lines.map { it.substringAfter("密钥: ") }.toSet()
        assertEquals(3, codes.size)

        // A code is good once (POST /api/redeem, as the profile redeems it).
        val other = Account("redeemer")
        val redeem = JSONObject().put("code", codes.first())
        assertEquals(200, other.send("POST", "/api/redeem", redeem).first)
        // Redeeming the same code again gives 409, and the balance rises only once, by 100.
        assertEquals(409, other.send("POST", "/api/redeem", redeem).first)
        assertEquals(100, other.me().getJSONObject("points").getInt("balance"))
        // The same refresh button reloads the batch rows, which now show one used and two left.
        ui.refreshUsers.performClick()
        console.batchRow(batch, "100 积分充值卡 · 共 3 · 已用 1 · 剩余 2")
    }

    @Test
    fun cardCountOutsideOneToThousandIsRefused() {
        signUp("counter")
        val ui = open().ui
        ui.cardCount.setText("1001")
        ui.generateCardsButton.performClick()
        awaitToast("数量需在 1-1000 之间")
        // After the refusal the button is still enabled.
        assertTrue(ui.generateCardsButton.isEnabled)
    }

    @Test
    fun auditLogListsTheActionsNewestFirst() {
        val me = signUp("auditor")
        val other = Account("audited")
        runBlocking {
            Api.post("/api/admin/topup", JSONObject().put("username", other.name).put("amount", 5))
            Api.post("/api/admin/users/status", JSONObject().put("username", other.name).put("status", "banned"))
        }
        val lines = open().ui.auditLogs.text.lines()
        // The ban was made after the top-up, so it comes first. Each line ends with actor, action
        // and target.
        assertTrue(lines[0], lines[0].endsWith(" $me 封禁 ${other.name}"))
        assertTrue(lines[1], lines[1].endsWith(" $me 为 ${other.name} 充值 5 点"))
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** Someone else on the stand-in. */
    private class Account(prefix: String) : OtherAccount(prefix) {
        /**
         * The account's own /api/me, read to check points, role and card from the server side.
         */
        fun me(): JSONObject = call("GET", "/api/me")

        /** A room of theirs with one AI role; its id. */
        fun room(): String = call("POST", "/api/rooms", JSONObject().put("name", "茶馆")
            .put("roles", JSONArray().put(JSONObject().put("name", "掌柜").put("persona", "掌柜的人设")))).getString("room_id")
    }

    /** A new account signed in on the device; an admin unless told otherwise. */
    private fun signUp(prefix: String, admin: Boolean = true): String {
        // uniqueName derives the name from the prefix, and the same name is the value put in the
        // admin setting.
        val name = StubTestSupport.uniqueName(prefix)
        // The stand-in makes the names in its setting "admins" admins when they register.
        if (admin) System.setProperty("stubs.admins", name)
        try {
            return StubTestSupport.signUp(prefix, name)
        } finally {
            System.clearProperty("stubs.admins")
        }
    }

    /** The console, once all four sections have loaded. */
    private fun open(): AdminActivity = Robolectric.buildActivity(AdminActivity::class.java).setup().get().also {
        // The wait keys on the audit log text alone.
        settle("the console") { it.ui.auditLogs.text.isNotEmpty() }
    }

    /**
     * The binding is rebuilt on each access from the first child of the content view, which is the
     * layout the activity set.
     */
    private val AdminActivity.ui: ActivityAdminBinding
        get() = ActivityAdminBinding.bind(findViewById<ViewGroup>(android.R.id.content).getChildAt(0))

    /** The row titled [title] in [list], once there (and showing [meta] if given). */
    private fun row(list: LinearLayout, title: String, meta: String?): LinearLayout {
        // A row is a LinearLayout with its title at child 0, its meta at child 1 and its chip
        // scroller at child 2. Other children are skipped.
        fun find() = (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<LinearLayout>()
            .firstOrNull { (it.getChildAt(0) as TextView).text == title && (meta == null || it.meta == meta) }
        settle("the row $title ${meta.orEmpty()}") { find() != null }
        // find runs again after settle, because the row was present when polling stopped.
        return find()!!
    }

    private fun AdminActivity.userRow(name: String, meta: String? = null) = row(ui.usersList, name, meta)

    private fun AdminActivity.batchRow(name: String, meta: String) = row(ui.cardsList, name, meta)

    private val LinearLayout.meta: String get() = (getChildAt(1) as TextView).text.toString()

    /**
     * The chips sit in a LinearLayout inside the HorizontalScrollView at child 2.
     */
    private fun LinearLayout.chips(): List<Button> =
        ((getChildAt(2) as HorizontalScrollView).getChildAt(0) as LinearLayout).let { a -> (0 until a.childCount).map { a.getChildAt(it) as Button } }

    /**
     * first throws if no chip has that text, which fails the test at once.
     */
    private fun LinearLayout.chip(text: String): Button = chips().first { it.text == text }

    /**
     * The dialog last handed out. dialog() waits for a different instance, so a dialog that was
     * already answered is never returned again.
     */
    private var answered: AlertDialog? = null

    /** The dialog on top once a new one shows. */
    private fun dialog(): AlertDialog {
        // The !== identity check skips the dialog already answered, which ShadowDialog may still
        // report as the latest.
        settle("a dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { it !== answered && it.isShowing } == true }
        return (ShadowDialog.getLatestDialog() as AlertDialog).also { answered = it }
    }

    /** Answers the next dialog: [text] in its field if given, then OK. */
    private fun answer(text: String? = null) {
        val d = dialog()
        // Only dialogs that hold R.id.dialogEdit can take text; for any other dialog the !!
        // throws.
        if (text != null) d.findViewById<EditText>(R.id.dialogEdit)!!.setText(text)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }
}
