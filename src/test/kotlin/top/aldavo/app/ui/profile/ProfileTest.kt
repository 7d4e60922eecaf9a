/*
 * Tests ProfileFragment on its own inside TabHostActivity, using the account and market helpers
 * from the discover package. Each test signs up, sets the account's data directly in Store or
 * through the API, opens the tab and waits with settle for its loads. The tab's async loads cover
 * points, pricing, models, background, font size, purchases and published items. row reads a
 * records row as its text and optional button, and the purchase and sales tests use it.
 */
package top.aldavo.app.ui.profile

import android.util.TypedValue
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import top.aldavo.app.App
import top.aldavo.app.StubTestSupport
import top.aldavo.app.StubTestSupport.awaitToast
import top.aldavo.app.StubTestSupport.settle
import top.aldavo.app.StubTestSupport.signIn
import top.aldavo.app.StubTestSupport.signUp
import top.aldavo.app.StubTestSupport.started
import top.aldavo.app.core.Api
import top.aldavo.app.core.Session
import top.aldavo.app.databinding.FragmentProfileBinding
import top.aldavo.app.ui.admin.AdminActivity
import top.aldavo.app.ui.chat.ChatActivity
import top.aldavo.app.ui.discover.*
import top.aldavo.app.ui.publish.PublishActivity
import top.aldavo.stubs.Card
import top.aldavo.stubs.Store

/** The profile tab's jobs, hosted without MainActivity (ProfileMainTest covers the parts that need it). */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ProfileTest {
    /**
     * host adds the fragment under the tag "tab" and commits it at once, so its view can be bound
     * straight away.
     */
    private fun open(): Pair<TabHostActivity, FragmentProfileBinding> {
        val host = host(ProfileFragment())
        return host to FragmentProfileBinding.bind(host.supportFragmentManager.findFragmentByTag("tab")!!.requireView())
    }

    /** A records row: its text and its button's label ("" without one). */
    private fun LinearLayout.row(i: Int): Pair<String, Button?> = (getChildAt(i) as LinearLayout).let {
        (it.getChildAt(0) as TextView).text.toString() to it.getChildAt(1) as Button?
    }

    @Test
    fun accountCardShowsPointsAndTheMonthlyCard() {
        // The points come from sign-up free points, the monthly card and the balance: 100 + 1000 +
        // 7 = 1107.
        val me = signUp("card")
        synchronized(Store) {
            user(me).grantMonthlyCard("59")
            user(me).points.balance = 7
        }
        val (_, b) = open()
        settle("the points") { b.totalPoints.text == "1107" }
        assertEquals(listOf("100", "1000", "7"), listOf(b.freePoints, b.monthlyPoints, b.balancePoints).map { it.text.toString() })
        assertEquals(me, b.profileName.text.toString())
        assertEquals("@$me", b.accountLabel.text.toString())
        assertTrue(b.monthlyCardInfo.isVisible)
        assertEquals("59元月卡", b.cardTier.text.toString())
        // Only the "有效期至 20" prefix is checked, since the expiry date depends on when the test
        // runs.
        assertTrue(b.cardExpiry.text.startsWith("有效期至 20"))
        // The admin entry stays hidden for an account whose role was not made admin.
        assertFalse(b.entryAdmin.isVisible)
    }

    @Test
    fun pricingListsModelsAndTiersInNumericOrder() {
        signUp("pricing")
        val (_, b) = open()
        // The pricing text arrives later, so the tier line marker is awaited before reading the
        // lines.
        settle("the pricing") { b.pricingContent.text.contains("元档") }
        val lines = b.pricingContent.text.lines()
        assertEquals("替身模型：输入 1 积分/千 token，输出 2 积分/千 token", lines.first())
        // Tiers come out as 19, 59, 99, sorted as numbers.
        assertEquals(listOf("19元档 每周 300 积分", "59元档 每周 1000 积分", "99元档 每周 2000 积分"), lines.takeLast(3))
    }

    @Test
    fun ptTextAndTierOrder() {
        val f = ProfileFragment()
        // NaN reads as unpriced; 2.0 shows without decimals; 0.125 is rounded to two places,
        // giving 0.13.
        assertEquals("未定价", f.ptText(Double.NaN))
        assertEquals("2 积分/千 token", f.ptText(2.0))
        assertEquals("1.5 积分/千 token", f.ptText(1.5))
        assertEquals("0.13 积分/千 token", f.ptText(0.125))
        // As numbers, not text; what is not a number counts as 0.
        assertEquals(listOf("月", "9", "10", "100"), listOf("100", "9", "月", "10").sortedWith(PricingSortComparator()))
    }

    @Test
    fun redeemAddsPointsAndRefusesUsedAndUnknownCodes() {
        signUp("redeem")
        val code = "CARD" + System.nanoTime()
        // A points_100 card takes the total from 100 to 200 and puts 100 into the balance.
        synchronized(Store) { Store.cards[code] = Card(code, "points_100", "test") }
        val (_, b) = open()
        settle("the points") { b.totalPoints.text == "100" }
        b.redeemInput.setText(code)
        b.redeemButton.performClick()
        settle("the redeemed points") { b.balancePoints.text == "100" }
        assertEquals("已充值 100 积分（当前总点数：200）", b.redeemMsg.text.toString())
        // After success the input is emptied and the button enabled again.
        assertEquals("", b.redeemInput.text.toString())
        assertTrue(b.redeemButton.isEnabled)

        // The same code used a second time is refused as used, and a code missing from Store is
        // refused as invalid.
        b.redeemInput.setText(code)
        b.redeemButton.performClick()
        settle("the used code") { b.redeemMsg.text == "兑换失败：兑换码已被使用" }
        b.redeemInput.setText("NO-SUCH-CODE")
        b.redeemButton.performClick()
        settle("the unknown code") { b.redeemMsg.text == "兑换失败：兑换码无效" }
    }

    @Test
    fun fontSizeIsPreviewedAndSavedForTheChat() {
        signUp("font")
        val (_, b) = open()
        // The slider counts from 12, so the saved 16 sp shows as progress 4 and progress 8 means
        // 20 sp.
        settle("the saved size") { b.fontSizeSlider.progress == 16 - 12 }
        b.fontSizeSlider.progress = 20 - 12
        // textSize is in pixels, so 20 sp is converted with the test display's metrics before
        // comparing.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, app.resources.displayMetrics), b.fontSizePreview.textSize)
        b.fontSizeSave.performClick()
        awaitToast("字号已保存")
        assertEquals(20, apiGet("/api/me/font-size").getInt("size"))
    }

    @Test
    fun modelSettingsAreSavedAndShownAgain() {
        val me = signUp("model")
        val (_, b) = open()
        settle("the models") { (b.modelSelect.adapter?.count ?: 0) > 0 }
        // The light model is found by its label, because its position depends on the list the
        // server sends.
        val lite = (0 until b.modelSelect.adapter.count).first { b.modelSelect.adapter.getItem(it) == "替身轻量" }
        b.modelSelect.setSelection(lite)
        // Thinking is asked for at index 1 and reasoning at index 2; the server turns thinking off
        // for this model.
        b.thinkingSelect.setSelection(1)
        b.reasoningSelect.setSelection(2)
        b.modelSave.performClick()
        awaitToast("模型设置已保存")
        // The light model can't think, so the server saved thinking off, and that is shown.
        settle("the saved thinking") { b.thinkingSelect.selectedItemPosition == 0 && b.thinkingHint.text == "已关闭：直接回复" }
        assertEquals("stand-in-lite", Session.currentUser!!.getString("model"))
        assertEquals(listOf("stand-in-lite", "off", "high"), user(me).let { listOf(it.model, it.thinking, it.reasoningEffort) })

        // A freshly opened tab has to read the settings back from the server; reasoning index 2
        // matches the saved "high".
        val (_, again) = open()
        settle("the settings shown again") {
            again.modelSelect.selectedItemPosition == lite && again.reasoningSelect.selectedItemPosition == 2
        }
    }

    @Test
    fun chatBackgroundIsUploadedPreviewedAndRemoved() {
        signUp("backdrop")
        val (host, b) = open()
        // Delete stays disabled while the account has no background.
        settle("no background yet") { !b.bgDeleteButton.isEnabled }
        b.bgUploadButton.performClick()
        // pick answers the GET_CONTENT request the upload button just started with a small PNG.
        pick(host, picture("bg.png"))
        awaitToast("聊天背景已更新")
        assertTrue(b.bgPreview.isVisible && !b.bgEmptyHint.isVisible)
        assertTrue(apiGet("/api/me/bg-image").getString("path").startsWith("/uploads/images/"))

        b.bgDeleteButton.performClick()
        dialog("删除聊天背景").ok()
        awaitToast("聊天背景已删除")
        assertTrue(b.bgEmptyHint.isVisible && !b.bgPreview.isVisible)
        // After removal the server reports a null path.
        assertTrue(apiGet("/api/me/bg-image").isNull("path"))
    }

    @Test
    fun appearanceOpensTheSkinChooser() {
        signUp("skin")
        val (_, b) = open()
        b.appearanceButton.performClick()
        dialog("外观与皮肤")
    }

    @Test
    fun updateCheckOffersTheRelease() {
        signUp("update")
        StubTestSupport.withRelease {
            val (_, b) = open()
            // withRelease puts a release in place, which the check then offers in its dialog.
            assertEquals("当前版本 2.4.0", b.currentVersion.text.toString())
            b.checkUpdateButton.performClick()
            dialog("发现新版本")
        }
    }

    @Test
    fun entriesOpenAdminForAdminsAndPublishing() {
        val me = signUp("entry")
        // The role is set before the tab opens, so its profile load sees the admin.
        synchronized(Store) { user(me).role = "admin" }
        val (host, b) = open()
        settle("the admin entry") { b.entryAdmin.isVisible }
        assertEquals("@$me · 管理员", b.accountLabel.text.toString())
        b.entryAdmin.performClick()
        assertEquals(AdminActivity::class.java.name, started(host).component?.className)
        b.entryPublish.performClick()
        assertEquals(PublishActivity::class.java.name, started(host).component?.className)
    }

    @Test
    fun boughtRoomIsEnteredAndRestoredWithoutPaying() {
        signUp("seller")
        // The seller lists a room at 20 points; the buyer then signs up, which makes the buyer the
        // signed-in user.
        val id = listing("山居", 20)
        val me = signUp("buyer")
        points(me, balance = 50)
        // The purchase gives the buyer a copy of the room, whose id the first row's button must
        // open.
        val copy = buy(id, "k-$me", 20).getString("cloned_room_id")
        var (host, b) = open()
        settle("the purchase") { b.purchaseLinks.childCount == 1 && b.purchaseLinks.row(0).first == "山居" }
        assertEquals("1", b.purchasedCount.text.toString())
        b.purchaseLinks.row(0).second!!.performClick()
        assertEquals(copy, started(host).getStringExtra(ChatActivity.EXTRA_ROOM))

        // Deleting the copy turns the row into a gone-room row; the tab is opened again to load
        // that state.
        runBlocking { Api.del("/api/rooms/$copy") }
        open().let { host = it.first; b = it.second }
        settle("the gone room") { b.purchaseLinks.childCount == 1 && b.purchaseLinks.row(0).first == "山居 · 房间已不在" }
        assertEquals("恢复", b.purchaseLinks.row(0).second!!.text.toString())
        b.purchaseLinks.row(0).second!!.performClick()
        awaitToast("房间已恢复，未再次扣款")
        val restored = started(host).getStringExtra(ChatActivity.EXTRA_ROOM)
        assertNotEquals(copy, restored)
        assertEquals(me, synchronized(Store) { Store.rooms.getValue(restored!!).owner })
        // 50 minus the one purchase of 20 leaves 30, so restoring charged nothing more.
        assertEquals(30, user(me).points.balance)
    }

    @Test
    fun publishedItemShowsItsSalesAndIsUnpublished() {
        val seller = signUp("seller")
        val id = listing("江湖", 10)
        val buyer = signUp("buyer")
        points(buyer, balance = 10)
        buy(id, "k-$buyer", 10)
        // Signing in as the seller again, since the buyer's sign-up had switched accounts.
        signIn(seller)
        val (_, b) = open()
        settle("the sales") { b.soldCount.text == "1" }
        assertEquals(listOf("1", "1", "1"), listOf(b.statRooms, b.statPublished, b.publishedCount).map { it.text.toString() })
        assertEquals("江湖 · 上架中 · 售 1", b.marketRecords.row(0).first)
        b.marketRecords.row(0).second!!.performClick()
        dialog("下架作品").ok()
        awaitToast("作品已下架")
        // Once unpublished, the row has no button and the published count falls to 0.
        settle("the unpublished row") { b.marketRecords.row(0) == ("江湖 · 已下架 · 售 1" to null) }
        assertEquals("0", b.publishedCount.text.toString())
    }
}
