/*
 * Tests the room settings dialog opened from a room's row in RoomsHostActivity. Form wraps the
 * dialog with its bound form and reads the role rows again on each access. settings waits until
 * roles appear because the form fills after it opens. Each test changes parts of the form, saves
 * through the positive button against an expected toast, checks the server with apiGet or myRoom,
 * and often reopens the dialog to see the saved values again. Others cover refusals that keep the
 * dialog open, a stale worldbook that stops later updates, and failing updates that must not crash
 * the app.
 */
package top.aldavo.app.ui.rooms

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import top.aldavo.app.App
import top.aldavo.app.R
import top.aldavo.app.StubTestSupport.awaitToast
import top.aldavo.app.StubTestSupport.settle
import top.aldavo.app.StubTestSupport.signUp
import top.aldavo.app.core.Api
import top.aldavo.app.core.Session
import top.aldavo.app.databinding.DialogRoomFormBinding
import top.aldavo.app.databinding.ItemRoleEditBinding

/** Room settings (job 4): each part saved and seen again on reopening, and the save's rules. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class RoomSettingsTest {
    /**
     * roles is a getter, not a stored list, so rows added or removed after opening are seen. role
     * takes the first row whose name field matches and throws if none does.
     */
    private class Form(val dialog: AlertDialog) {
        val b: DialogRoomFormBinding = dialog.roomForm()
        val roles: List<ItemRoleEditBinding>
            get() = b.rolesContainer.rows(ItemRoleEditBinding::bind)
        fun role(name: String) = roles.first { it.roleNameInput.text.toString() == name }
        /**
         * save defaults to the success toast, and passing a refusal text checks a failed save in
         * the same way.
         */
        fun save(expect: String = "房间设置已保存") {
            dialog.ok()
            awaitToast(expect)
        }
    }

    /**
     * Reads the visitors endpoint and keeps the usernames marked is_admin. It returns them as a
     * set, so their order does not matter.
     */
    private fun admins(id: String): Set<String> =
        apiGet("/api/rooms/$id/visitors").list("people").filter { it.getBoolean("is_admin") }.map { it.getString("username") }.toSet()

    /**
     * The dialog is found by its jevSettingsGroup view. The wait on roles stops callers from
     * reading fields before the form has loaded.
     */
    private fun RoomsHostActivity.settings(title: String): Form {
        row(title).settingsButton.performClick()
        return Form(dialogWith(R.id.jevSettingsGroup)).also { form ->
            settle("the form to fill") { form.roles.isNotEmpty() }
        }
    }

    @Test
    fun backgroundPersonaAssetsRolesAndSpeakersAreSavedAndShownAgain() {
        signUp("setter")
        // "老 甲" has a space, which its delete's path must keep.
        val id = room("书房", "老 甲", "乙", "丙", extra = JSONObject().put("persona", "旅人").put("background", "旧背景"))
        val host = openRooms()
        var form = host.settings("书房")
        assertEquals("旅人", form.b.personaInput.text.toString())
        assertEquals("旧背景", form.b.backgroundInput.text.toString())

        form.b.backgroundInput.setText("雾中小镇")
        // An emptied persona must still be sent, as the persona endpoint check below shows.
        form.b.personaInput.setText("")
        form.b.autoAssetsCheck.isChecked = true
        // Renaming 乙 to 丁, removing 老 甲 and adding 戊 as an assistant leaves 丙, 丁 and 戊.
        form.role("乙").roleNameInput.setText("丁")
        form.role("老 甲").roleRemoveButton.performClick()
        form.b.addRoleButton.performClick()
        form.roles.last().roleNameInput.setText("戊")
        form.roles.last().roleAssistantCheck.isChecked = true
        form.b.jevSpeakerCountInput.setText("2")
        form.save()
        assertFalse(form.dialog.isShowing)

        val config = apiGet("/api/rooms/$id/config")
        assertEquals("雾中小镇", config.getString("background"))
        assertTrue(config.getBoolean("auto_generate_role_assets"))
        // The names are compared as a set, so the order in which roles are saved does not matter.
        assertEquals(setOf("丙", "丁", "戊"), config.list("roles").map { it.getString("name") }.toSet())
        assertEquals(2, config.getInt("jev_speaker_count"))
        // A cleared persona is saved too.
        assertEquals("", apiGet("/api/rooms/$id/persona").getString("persona"))

        form = host.settings("书房")
        assertEquals("雾中小镇", form.b.backgroundInput.text.toString())
        assertEquals("", form.b.personaInput.text.toString())
        assertTrue(form.b.autoAssetsCheck.isChecked)
        assertEquals(setOf("丙", "丁", "戊"), form.roles.map { it.roleNameInput.text.toString() }.toSet())
        assertTrue(form.role("戊").roleAssistantCheck.isChecked)
        assertEquals("2", form.b.jevSpeakerCountInput.text.toString())
    }

    @Test
    fun agentSettingsAndWorldbookAreSavedAndShownAgain() {
        signUp("agent")
        val id = room("雾城", "向导", extra = JSONObject().put("room_mode", "agent").put("agent_model", "stand-in")
            .put("agent_reasoning_effort", "high").put("agent_terms_accepted", true))
        val host = openRooms()
        var form = host.settings("雾城")
        settle("the models") { form.b.agentModelSelect.isEnabled }
        // Only models with both thinking and non-thinking replies are offered.
        assertEquals(2, form.b.agentModelSelect.adapter.count)
        // high is position 2 of the reasoning spinner. Setting position 0 below saves low.
        assertEquals(2, form.b.agentReasoningSelect.selectedItemPosition)
        assertEquals("Agent 状态：已休眠（房间无人）", form.b.agentStatusText.text.toString())

        form.b.agentReasoningSelect.setSelection(0)
        form.b.agentReplyThinkingCheck.isChecked = true
        form.b.agentDailyBudgetInput.setText("50")
        form.b.worldbookButton.performClick()
        // The worldbook button shows the inline editor inside the same dialog, which is saved
        // along with the rest.
        assertEquals(View.VISIBLE, form.b.worldbookInlineGroup.visibility)
        form.b.worldbookEntriesInputInline.setText("""[{"key": "城", "content": "终年起雾"}]""")
        form.save()

        val config = apiGet("/api/rooms/$id/config")
        assertEquals("low", config.getString("agent_reasoning_effort"))
        assertTrue(config.getBoolean("agent_reply_thinking"))
        assertEquals(50, config.getInt("agent_daily_budget"))
        val book = apiGet("/api/rooms/$id/worldbook")
        // The first save through the form brings the worldbook to version 1.
        assertEquals(1, book.getInt("version"))
        assertEquals("终年起雾", book.list("entries")[0].getString("content"))

        form = host.settings("雾城")
        settle("the models") { form.b.agentModelSelect.isEnabled }
        assertEquals(0, form.b.agentReasoningSelect.selectedItemPosition)
        assertTrue(form.b.agentReplyThinkingCheck.isChecked)
        assertEquals("50", form.b.agentDailyBudgetInput.text.toString())
        assertTrue(form.b.worldbookEntriesInputInline.text.contains("终年起雾"))
    }

    @Test
    fun passwordIsSetThenRemovedAndVisitorsBecomeAdmins() {
        signUp("warden")
        val id = room("塔", "看守")
        val (first, second) = Elsewhere("v1") to Elsewhere("v2")
        // v1 joins before v2.
        first.call("POST", "/api/rooms/$id/join"); second.call("POST", "/api/rooms/$id/join")
        val host = openRooms()
        var form = host.settings("塔")
        assertEquals(View.VISIBLE, form.b.passwordGroup.visibility)
        val checks = form.b.visitorsInlineContainer.rows { it as CheckBox }
        // The most recent visitor first.
        assertEquals(listOf("${second.name}  ·  管理员", "${first.name}  ·  管理员"), checks.map { it.text.toString() })
        checks[1].isChecked = true
        // The password is typed with spaces around it, yet joining afterwards with the bare s3cret
        // succeeds.
        form.b.passwordInput.setText("  s3cret ")
        form.save()
        assertTrue(myRoom(id).getBoolean("has_password"))
        assertTrue(runCatching { Elsewhere("v3").call("POST", "/api/rooms/$id/join", JSONObject().put("password", "s3cret")) }.isSuccess)
        // Only v1, the ticked visitor, is an admin after the save.
        assertEquals(setOf(first.name), admins(id))

        form = host.settings("塔")
        val again = form.b.visitorsInlineContainer.rows { it as CheckBox }
        // On reopening, v1's box, last in the list, shows the saved admin right, and unticking it
        // takes the right away.
        assertTrue(again.last().isChecked)
        again.last().isChecked = false
        // Removing wins over a typed password.
        form.b.removePasswordCheck.isChecked = true
        form.b.passwordInput.setText("ignored")
        form.save()
        assertFalse(myRoom(id).getBoolean("has_password"))
        assertEquals(emptySet<String>(), admins(id))
    }

    @Test
    fun wallpaperIsChosenUploadedAndRemoved() {
        signUp("painter")
        val id = room("画廊", "画家")
        // A 40 by 30 PNG is written to the cache directory to be returned as the picked file.
        val picture = File(app.cacheDir, "wall.png").apply {
            val out = ByteArrayOutputStream()
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366AA.toInt()) }
                .compress(Bitmap.CompressFormat.PNG, 100, out)
            writeBytes(out.toByteArray())
        }
        val host = openRooms()
        var form = host.settings("画廊")
        form.b.wallpaperButton.performClick()
        // The wallpaper button asks for content with ACTION_GET_CONTENT, and the result is fed
        // back with a file URI as if a file had been chosen.
        val pick = shadowOf(host).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(host).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        // The label shows upload.jpg, not wall.png, and the test waits on that label before
        // saving.
        settle("the picked file") { form.b.wallpaperName.text.toString() == "upload.jpg" }
        form.save()
        val path = apiGet("/api/rooms/$id/config").getString("wallpaper")
        // After the save the config's wallpaper is a server path under /uploads/wallpapers/.
        assertTrue(path.startsWith("/uploads/wallpapers/"))

        form = host.settings("画廊")
        form.b.wallpaperDeleteButton.performClick()
        awaitToast("已删除自定义壁纸")
        assertEquals("", apiGet("/api/rooms/$id/config").getString("wallpaper"))
        // With no custom wallpaper left, a second delete gets a different toast, and the config's
        // wallpaper stays an empty string.
        form.b.wallpaperDeleteButton.performClick()
        awaitToast("房间没有自定义壁纸")
    }

    @Test
    fun anAdminWhoLostTheRightIsRefusedAndKeepsTheForm() {
        val owner = Elsewhere("boss")
        val id = owner.room("会馆", "账房")
        signUp("helper")
        join(id)
        // The owner makes helper an admin, which lets helper open settings for a room that is not
        // theirs.
        owner.call("PUT", "/api/rooms/$id/visitors/${Session.username}/admin", JSONObject().put("enabled", true))
        val host = openRooms()
        // A room the user administers carries its own origin label in the list.
        assertEquals("我管理的", host.row("会馆").roomOrigin.text)
        val form = host.settings("会馆")
        // Only the owner changes the password.
        assertEquals(View.GONE, form.b.passwordGroup.visibility)
        // The right is taken away after the form has opened, so the form still lets helper save
        // and the updates it sends fail.
        owner.call("PUT", "/api/rooms/$id/visitors/${Session.username}/admin", JSONObject().put("enabled", false))
        // The updates sent side by side all fail; none may end the app.
        val crashes = mutableListOf<Throwable>()
        val thread = Thread.currentThread()
        val before = thread.uncaughtExceptionHandler
        thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> crashes += e }
        try {
            form.b.backgroundInput.setText("改了")
            form.save("只有房主或房间管理员可以修改房间设置")
            // The test waits for the positive button to be enabled again, which it treats as all
            // replies having come in, not just the first refusal.
            settle("the other replies") { form.dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled }
        } finally {
            thread.uncaughtExceptionHandler = before
        }
        // After the refusal the dialog stays open, keeping the typed changes.
        assertTrue(form.dialog.isShowing)
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun theFormRefusesWhatItCannotSave() {
        signUp("strict")
        room("规矩", "甲", "乙", extra = JSONObject().put("room_mode", "agent").put("agent_model", "stand-in").put("agent_terms_accepted", true))
        val host = openRooms()
        val form = host.settings("规矩")
        settle("the models") { form.b.agentModelSelect.isEnabled }
        // Each change clears the last refusal and exposes the next. Empty role names leave no
        // role, 0 is not a positive budget, and [{ is not JSON. In the last change, item 2 is a
        // string, so the refusal counts items from 1.
        val refusals = listOf(
            { form.roles.forEach { it.roleNameInput.setText("") } } to "至少保留一个 AI 角色",
            { form.roles[0].roleNameInput.setText("甲"); form.b.agentDailyBudgetInput.setText("0") } to "每日积分上限必须是正整数，或留空表示不限额",
            { form.b.agentDailyBudgetInput.setText(""); form.b.worldbookEntriesInputInline.setText("[{") } to "世界书必须是有效的 JSON 数组",
            { form.b.worldbookEntriesInputInline.setText("""[{"k": 1}, "散文"]""") } to "世界书第 2 项不是 JSON 对象",
        )
        for ((change, refusal) in refusals) {
            change()
            form.dialog.ok()
            awaitToast(refusal)
            assertTrue(form.dialog.isShowing)
        }
    }

    @Test
    fun aStaleWorldbookStopsTheSaveBeforeThePassword() {
        signUp("editor")
        val id = room("书库", "馆员", extra = JSONObject().put("room_mode", "agent").put("agent_model", "stand-in").put("agent_terms_accepted", true))
        val other = Elsewhere("coeditor")
        other.call("POST", "/api/rooms/$id/join")
        // The signed-in owner makes coeditor an admin directly through Api, so that the other
        // account may write the worldbook.
        runBlocking { Api.put("/api/rooms/$id/visitors/${other.name}/admin", JSONObject().put("enabled", true)) }
        val host = openRooms()
        val form = host.settings("书库")
        settle("the models") { form.b.agentModelSelect.isEnabled }
        // Someone else saves the worldbook meanwhile.
        other.call("PUT", "/api/rooms/$id/worldbook", JSONObject().put("entries", JSONArray().put(JSONObject().put("k", "他"))).put("version", 0))
        form.b.backgroundInput.setText("新背景")
        form.b.worldbookEntriesInputInline.setText("""[{"k": "我"}]""")
        form.b.passwordInput.setText("later")
        // The save is refused with the stale worldbook toast.
        form.save("世界书已被他人修改，请重新打开设置后再保存")
        assertTrue(form.dialog.isShowing)
        // The dialog stays open with its button enabled, so the user can act on the refusal.
        assertTrue(form.dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        // The updates before the worldbook went through; the password after it did not.
        assertEquals("新背景", apiGet("/api/rooms/$id/config").getString("background"))
        assertFalse(myRoom(id).getBoolean("has_password"))
        // The other account's entry is left in place, and the form's entry is not written over it.
        assertEquals("他", apiGet("/api/rooms/$id/worldbook").list("entries")[0].getString("k"))
    }
}
