/*
 * Opens MarketDetailActivity for listings made by helpers and follows its purchase button through
 * states, which the tests tell apart by the button's text. Points are set per user before opening,
 * and results are checked in Store: the user's free, monthly and balance points and the rooms each
 * user owns. The last test calls buy directly and checks HTTP statuses, order ids and charges.
 */
package top.aldavo.app.ui.discover

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import top.aldavo.app.App
import top.aldavo.app.R
import top.aldavo.app.StubTestSupport.settle
import top.aldavo.app.StubTestSupport.signUp
import top.aldavo.app.StubTestSupport.started
import top.aldavo.app.StubTestSupport.toast
import top.aldavo.app.core.Api
import top.aldavo.app.core.ApiException
import top.aldavo.app.ui.chat.ChatActivity
import top.aldavo.app.ui.publish.PublishActivity
import top.aldavo.stubs.Store

/** A listing's detail: price and charge split, buying a room or a character, what I own, my own listing. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MarketDetailTest {
    private fun open(listingId: String): MarketDetailActivity {
        val intent = Intent(app, MarketDetailActivity::class.java).putExtra(MarketDetailActivity.EXTRA_LISTING_ID, listingId)
        // Each call builds a new activity, so opening again reads the owned state afresh.
        return Robolectric.buildActivity(MarketDetailActivity::class.java, intent).setup().get()
    }

    /**
     * Buying, owned, own listing and short of points all show on this one button.
     */
    private val MarketDetailActivity.button get() = findViewById<Button>(R.id.purchaseButton)!!
    private fun MarketDetailActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun roomIsBoughtMonthlyFirstEnteredAndOpenedAgain() {
        signUp("maker")
        val id = listing("夜航", 30)
        val me = signUp("buyer")
        points(me, monthly = 20, balance = 50)
        val detail = open(id)
        settle("the listing") { detail.button.text == "确认购买" }
        assertEquals("30 积分", detail.text(R.id.priceLabel))
        // Monthly 20 plus balance 50 gives 70 to spend; free points are not counted.
        assertEquals("可购买 70 · 月卡 20 + 充值 50（免费额度不可用）", detail.text(R.id.balanceCaption))

        detail.button.performClick()
        val confirm = dialog("确认购买")
        // Monthly is used first: all 20 of it, then 10 of balance, for the 30 price.
        assertTrue(confirm.message, confirm.message.contains("本次预计扣月卡：20，扣充值：10"))
        confirm.ok()
        dialog("已加入我的房间").ok()
        // The started chat intent carries the id of the room copied for the buyer.
        val copy = started(detail).getStringExtra(ChatActivity.EXTRA_ROOM)!!
        synchronized(Store) {
            val room = Store.rooms.getValue(copy)
            assertEquals(me, room.owner)
            assertEquals("purchased", room.originType)
            assertEquals("欢迎光临", room.messages.first().getString("content"))
            // Free stays 100, monthly 20 − 20 = 0, balance 50 − 10 = 40.
            assertEquals(listOf(100, 0, 40), user(me).points.let { listOf(it.free, it.monthly, it.balance) })
        }

        // Opening the listing again offers the room I own.
        val again = open(id)
        // Owning a copy turns the button into opening that room, and the click starts chat with
        // the same copy id.
        settle("the owned state") { again.button.text == "打开我的房间" }
        again.button.performClick()
        assertEquals(copy, started(again).getStringExtra(ChatActivity.EXTRA_ROOM))
    }

    @Test
    fun characterJoinsTheLibrary() {
        signUp("author")
        // A character listing priced 0 goes to the character library rather than becoming a room.
        val id = listing("琴师", 0, character = true)
        signUp("fan")
        val detail = open(id)
        settle("the listing") { detail.button.text == "免费加入角色库" }
        detail.button.performClick()
        dialog("加入我的角色库").ok()
        dialog("已加入角色库").ok()
        assertEquals("已在我的角色库", detail.button.text)
        // After joining, the button stays disabled.
        assertFalse(detail.button.isEnabled)
        val library = runBlocking { Api.objects(Api.asArray(Api.get("/api/character-library"))) }
        // The library holds the listed character under its own name, not the listing title, with
        // source market_purchase.
        assertEquals(listOf("掌柜" to "market_purchase"), library.map { it.getString("name") to it.getString("source_type") })
    }

    @Test
    fun shortOfPointsIsRefusedAndOffersRecharge() {
        signUp("maker")
        val id = listing("远山", 50)
        val me = signUp("buyer")
        points(me, balance = 60)
        val detail = open(id)
        settle("the listing") { detail.button.text == "确认购买" }
        // Spent elsewhere after the page loaded: the server refuses.
        points(me, balance = 10)
        detail.button.performClick()
        dialog("确认购买").ok()
        settle("the refusal") { detail.button.text == "余额不足 · 去充值" }
        assertTrue(toast()!!.startsWith("余额不足"))
        // After the refusal the button leads to recharge, whose dialog explains that monthly goes
        // before balance and free points never buy.
        detail.button.performClick()
        assertEquals("购买作品会先使用月卡余额，不足部分再使用充值余额；免费额度不能购买作品。", dialog("充值余额不足").message)
        // Nothing was charged and no room was copied for the buyer.
        assertEquals(10, user(me).points.balance)
        assertTrue(synchronized(Store) { Store.rooms.values.none { it.owner == me } })
    }

    @Test
    fun ownListingIsManaged() {
        signUp("maker")
        val id = listing("小镇", 5)
        val detail = open(id)
        // The seller opening their own listing gets the manage button, which starts
        // PublishActivity with the listing id.
        settle("the seller's state") { detail.button.text == "管理发布" }
        detail.button.performClick()
        val publish = started(detail)
        assertEquals(PublishActivity::class.java.name, publish.component?.className)
        assertEquals(id, publish.getStringExtra(PublishActivity.EXTRA_LISTING_ID))
    }

    @Test
    fun purchaseRules() {
        signUp("maker")
        val id = listing("集市", 30)
        val me = signUp("buyer")
        // Free points never pay for a listing.
        val short = runCatching { buy(id, "k1", 30) }.exceptionOrNull() as ApiException
        // The new buyer has only free points, so buying at 30 fails with 402.
        assertEquals(402, short.status)
        // A changed price is refused rather than charged.
        points(me, balance = 100)
        // The price sent must match the listing's: 20 against 30 gives 409, and nothing is
        // charged.
        assertEquals(409, (runCatching { buy(id, "k2", 20) }.exceptionOrNull() as ApiException).status)
        // The same key again (a lost reply) answers the same order without charging twice.
        val first = buy(id, "k3", 30)
        val repeat = buy(id, "k3", 30)
        assertEquals(first.getString("order_id"), repeat.getString("order_id"))
        assertEquals(first.getString("cloned_room_id"), repeat.getString("cloned_room_id"))
        // The balance falls once: 100 − 30 = 70.
        assertEquals(70, user(me).points.balance)
        // A new key for a listing already owned is refused.
        val owned = runCatching { buy(id, "k4", 30) }.exceptionOrNull() as ApiException
        assertEquals(409 to "你已拥有该作品", owned.status to owned.message)
        // Both status and message are checked, and the balance is still 70.
        assertEquals(70, user(me).points.balance)
    }
}
