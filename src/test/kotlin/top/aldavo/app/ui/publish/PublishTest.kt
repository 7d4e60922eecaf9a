/*
 * Drives PublishActivity under Robolectric and checks, through Api, what the form saved. open
 * builds the activity from a copy of the given intent and runs it through setup. The save and
 * addTag extensions press the form's buttons, and save also waits for the toast it expects. The
 * first test saves a full draft, reads it back, reopens the activity by listing id and submits it.
 * The second test walks the form's refusals in the order it reports them, and each change clears
 * one refusal and exposes the next.
 */
package top.aldavo.app.ui.publish

import android.content.Intent
import androidx.core.view.children
import androidx.core.view.isVisible
import com.google.android.material.chip.Chip
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import top.aldavo.app.App
import top.aldavo.app.StubTestSupport.awaitToast
import top.aldavo.app.StubTestSupport.settle
import top.aldavo.app.StubTestSupport.signUp
import top.aldavo.app.StubTestSupport.started
import top.aldavo.app.core.Api
import top.aldavo.app.ui.discover.*
import top.aldavo.stubs.Store

/** Publishing a room: the draft saved, reopened and submitted, and the form's checks. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class PublishTest {
    /**
     * Intent(extras) copies the caller's extras into a new intent before the class is set, so the
     * caller's intent is left without a component. setup takes the activity through create, start
     * and resume to visible before the test touches any view.
     */
    private fun open(extras: Intent): PublishActivity =
        Robolectric.buildActivity(PublishActivity::class.java, Intent(extras).setClass(app, PublishActivity::class.java)).setup().get()

    /**
     * Every save is judged only by the toast it shows. The text passed in may be a refusal or the
     * saved message, and awaitToast fails the test if that text does not appear.
     */
    private fun PublishActivity.save(refusal: String) {
        b.saveDraftButton.performClick()
        awaitToast(refusal)
    }

    /**
     * A tag that is accepted shows no toast, so nothing is awaited here. Callers that expect a
     * refusal await its toast themselves after the call.
     */
    private fun PublishActivity.addTag(tag: String) {
        b.customTagInput.setText(tag)
        b.addTagButton.performClick()
    }

    @Test
    fun draftIsSavedReopenedWithItsRoomAndPublished() {
        signUp("author")
        val id = room("茶馆", "掌柜", "伙计")
        // Made later, so listed first: the draft's room is not the list's first entry.
        room("书房", "先生")
        // Opening by room id makes the form start on that room rather than on the list's first
        // entry, which is 书房.
        val first = open(Intent().putExtra(PublishActivity.EXTRA_ROOM_ID, id))
        val b = first.b
        // The hint counts the room's AI roles: 2, from the two role names given to room for 茶馆.
        settle("the room's roles") { b.roomHint.text == "已选择房间 · 2 个 AI 角色" }
        assertEquals("茶馆", b.titleInput.text.toString())
        b.titleInput.setText("茶馆夜谈")
        b.summaryInput.setText("一间深夜营业的茶馆")
        settle("the tags") { b.tagGroup.children.any { (it as Chip).text == "日常" } }
        // The suggested tag is checked before the custom one is added, which fixes the saved order
        // to 日常 and then 夜谈.
        b.tagGroup.children.first { (it as Chip).text == "日常" }.performClick()
        first.addTag("夜谈")
        b.uploadCoverButton.performClick()
        pick(first, picture("cover.png"))
        settle("the cover") { b.coverPreview.isVisible }
        b.uploadWallpaperButton.performClick()
        pick(first, picture("wall.png"))
        settle("the wallpaper") { b.wallpaperPreview.isVisible }
        b.paidMode.isChecked = true
        b.priceInput.setText("30")
        b.openingEnabled.isChecked = true
        // Position 1 ends up as 伙计, the second role given to room, as the draft's
        // opening_message.role_name check below shows.
        b.openingRoleSelect.setSelection(1)
        b.openingMessageInput.setText("客官里边请")
        b.agreementCheck.isChecked = true
        first.save("发布草稿已保存")

        // The listing id is found through the author's own room list by the room's id, under
        // market_listing_id.
        val listingId = runBlocking { Api.objects(Api.asArray(Api.get("/api/my-rooms"))) }
            .first { it.getString("room_id") == id }.getString("market_listing_id")
        val draft = apiGet("/api/market/listings/$listingId/edit").getJSONObject("draft")
        // The JSONArray of tags is copied into a Kotlin list so that it can be compared with
        // listOf.
        assertEquals(listOf("日常", "夜谈"), draft.getJSONArray("tags").let { a -> (0 until a.length()).map { a.getString(it) } })
        assertEquals(30, draft.getInt("price_points"))
        assertEquals("伙计", draft.getJSONObject("opening_message").getString("role_name"))
        // Both uploaded images come back as server paths under /uploads/images/, not as the picked
        // file names.
        assertTrue(draft.getString("cover_url").startsWith("/uploads/images/"))
        assertTrue(draft.getString("room_wallpaper_url").startsWith("/uploads/images/"))

        // Reopened from the room's listing id, with the room list loaded before the draft: the
        // draft's own room is selected all the same.
        val reopening = Robolectric.buildActivity(PublishActivity::class.java,
            Intent(app, PublishActivity::class.java).putExtra(PublishActivity.EXTRA_LISTING_ID, listingId)).create().start()
        // The activity is only created and started at this point. The test waits for the room
        // list's two entries and then resumes it, which puts the list in place ahead of the draft.
        val second = reopening.get()
        val b2 = second.b
        settle("the room list") { b2.roomSelect.adapter?.count == 2 }
        reopening.resume().visible()
        settle("the draft") { b2.titleInput.text.toString() == "茶馆夜谈" && b2.roomHint.text == "已选择房间 · 2 个 AI 角色" }
        // The spinner shows the draft's room. Its label carries the suffix that a room with a
        // listing gets here.
        assertEquals("茶馆（已上架）", b2.roomSelect.selectedItem)
        assertEquals(listOf("30", "客官里边请"), listOf(b2.priceInput, b2.openingMessageInput).map { it.text.toString() })
        // The agreement is ticked again before submitting, so the test does not rely on its saved
        // state.
        b2.agreementCheck.isChecked = true
        b2.submitPublishButton.performClick()
        // Confirming the success dialog is what leads to MarketDetailActivity being started with
        // the listing id and to this activity finishing.
        dialog("发布成功").ok()
        val shown = started(second)
        assertEquals(MarketDetailActivity::class.java.name, shown.component?.className)
        assertEquals(listingId, shown.getStringExtra(MarketDetailActivity.EXTRA_LISTING_ID))
        assertTrue(second.isFinishing)
        // The server now reports the listing as published, not as a draft.
        assertEquals("published", apiGet("/api/market/listings/$listingId").getJSONObject("listing").getString("status"))
    }

    @Test
    fun formRefusesEachRule() {
        signUp("novice")
        val a = open(Intent())
        // With no rooms yet, the hint reports that there are none, and the first refusal is for
        // want of a room.
        settle("the empty room list") { a.b.roomHint.text.startsWith("没有可发布的原创房间") }
        a.save("请选择一个原创房间")

        room("无名阁", "守卫")
        val empty = room("空屋", "影子")
        // Disabling every role of 空屋 under the Store lock leaves a room with zero active roles.
        // Newer rooms list first, so the refresh lands on 空屋, as the hint's 0 confirms.
        synchronized(Store) { Store.rooms.getValue(empty).roles.forEach { it.disabled = true } }
        a.b.refreshRoomsButton.performClick()
        settle("the empty room's config") { a.b.roomHint.text == "已选择房间 · 0 个 AI 角色" }
        // A one-character title is below the two-character minimum. The four-character title set
        // next passes.
        a.b.titleInput.setText("空")
        a.save("市场标题至少需要 2 个字符")
        a.b.titleInput.setText("空屋夜话")
        a.save("请填写至少 5 个字符的短简介")
        a.b.summaryInput.setText("一间没有人的屋子")
        a.save("请至少选择 1 个标签")

        // A one-letter tag fails the 2-12 rule. The refusal comes as a toast straight from addTag,
        // not from save.
        a.addTag("a")
        awaitToast("标签需为 2-12 位中文、字母、数字、下划线或短横线")
        listOf("一楼", "二楼", "三楼", "四楼", "五楼").forEach { a.addTag(it) }
        // After five tags the sixth is refused, and the checked count stays at 5.
        a.addTag("六楼")
        awaitToast("最多选择 5 个标签")
        assertEquals(5, a.b.tagGroup.children.count { (it as Chip).isChecked })
        a.save("请上传市场封面")

        a.b.uploadCoverButton.performClick()
        pick(a, picture("c.png"))
        settle("the cover") { a.b.coverPreview.isVisible }
        // Opening messages are enabled on a room with no active role, so the refusal asks for a
        // role.
        a.b.openingEnabled.isChecked = true
        a.save("请选择开场消息的 AI 角色")
        // Position 1 is the older room, 无名阁, with one role. The role refusal gives way to the
        // empty message refusal.
        a.b.roomSelect.setSelection(1)
        settle("the other room") { a.b.roomHint.text == "已选择房间 · 1 个 AI 角色" }
        a.save("请填写开场 AI 消息")
        a.b.openingMessageInput.setText("有人吗")
        a.b.paidMode.isChecked = true
        // 0 is below the 1-999999 price range. The 12 set next falls inside it.
        a.b.priceInput.setText("0")
        a.save("付费价格需为 1-999999 的整数")
        a.b.priceInput.setText("12")
        a.save("请确认发布权利与副本授权说明")
        a.b.agreementCheck.isChecked = true
        a.save("发布草稿已保存")
    }
}
