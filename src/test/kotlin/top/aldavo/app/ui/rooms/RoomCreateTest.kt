/*
 * Exercises the create-room dialog opened from RoomsHostActivity. createForm presses the create
 * button and returns the AlertDialog together with its form binding, because the checks need both
 * the dialog's buttons and the form's fields. libraryRows and firstRole rebind rows inside the
 * form's containers. configOf finds a room by name through myRoom and reads its config. One test
 * builds an agent room from a typed role plus a searched library role. The other walks each
 * refusal in turn, keeping the dialog open, and then creates a standard room with a password.
 */
package top.aldavo.app.ui.rooms

import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import top.aldavo.app.App
import top.aldavo.app.R
import top.aldavo.app.StubTestSupport.awaitToast
import top.aldavo.app.StubTestSupport.settle
import top.aldavo.app.StubTestSupport.signUp
import top.aldavo.app.databinding.DialogRoomFormBinding
import top.aldavo.app.databinding.ItemCharacterLibrarySelectBinding
import top.aldavo.app.databinding.ItemRoleEditBinding

/** Creating a room (job 5): typed roles and roles from the character library, and the form's checks. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class RoomCreateTest {
    private fun RoomsHostActivity.createForm(): Pair<AlertDialog, DialogRoomFormBinding> {
        b.createRoomButton.performClick()
        val dialog = dialogWith(R.id.roomNameInput)
        return dialog to dialog.roomForm()
    }

    private fun DialogRoomFormBinding.libraryRows() =
        characterLibraryContainer.rows(ItemCharacterLibrarySelectBinding::bind)

    private fun DialogRoomFormBinding.firstRole() = ItemRoleEditBinding.bind(rolesContainer.getChildAt(0))

    private fun configOf(name: String): JSONObject = apiGet("/api/rooms/${myRoom(name).getString("room_id")}/config")

    @Test
    fun anAgentRoomWithTypedAndLibraryRoles() {
        signUp("maker")
        room("旧居", "L1", "L2", "L3", "L4")
        val host = openRooms()
        val (dialog, form) = host.createForm()
        // Four library roles exist, but only three rows show until the toggle is pressed, and the
        // toggle's label reports the full count of 4.
        settle("the library") { form.libraryRows().size == 3 }
        assertEquals("展开全部（4）", form.characterLibraryToggle.text.toString())
        form.characterLibraryToggle.performClick()
        assertEquals(4, form.libraryRows().size)
        // Searching for lower-case l4 matches the role named L4, leaving one row.
        form.characterLibrarySearch.setText("l4")
        settle("the search") { form.libraryRows().size == 1 }
        form.libraryRows()[0].root.performClick()
        // The status counts selections over the library's total: 1 of 4.
        assertEquals("已选 1 / 4 个角色", form.characterLibraryStatus.text.toString())

        form.roomNameInput.setText("新居")
        form.firstRole().roleNameInput.setText("甲")
        form.agentModeRadio.performClick()
        // After agent mode is chosen, the test waits for the model spinner to become enabled
        // before it reads the dialog's button or sets agent fields.
        settle("the models") { form.agentModelSelect.isEnabled }
        // In agent mode the positive button's label names the mode it will switch on.
        assertEquals("创建并开启 Agent 模式", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        form.agentTermsCheck.isChecked = true
        form.agentDailyBudgetInput.setText("30")
        dialog.ok()
        awaitToast("房间创建成功")
        // A successful create dismisses the dialog, whereas every refusal in the other test leaves
        // it open.
        assertFalse(dialog.isShowing)
        host.row("新居")

        val config = configOf("新居")
        assertEquals("agent", config.getString("room_mode"))
        // The typed role 甲 is saved before the library role L4, and only L4 comes from the
        // library.
        assertEquals(listOf("甲", "L4"), config.list("roles").map { it.getString("name") })
        assertEquals(30, config.getInt("agent_daily_budget"))
        assertTrue(config.getString("agent_model").startsWith("stand-in"))
    }

    @Test
    fun theFormRefusesEachMissingPieceThenCreatesAStandardRoom() {
        signUp("careful")
        val host = openRooms()
        val (dialog, form) = host.createForm()
        // Each pair applies one change and names the refusal the next ok must give. The changes
        // build on each other, so each step clears the previous refusal and exposes the next.
        val refusals = listOf(
            {} to "请输入房间名称",
            { form.roomNameInput.setText("客栈") } to "至少添加一个 AI 角色",
            { form.firstRole().roleNameInput.setText("掌柜"); form.agentModeRadio.performClick(); settle("the models") { form.agentModelSelect.isEnabled } }
                to "请先确认 Agent 调用费用由房主承担",
            { form.agentTermsCheck.isChecked = true; form.agentDailyBudgetInput.setText("1.5") } to "每日积分上限必须是正整数，或留空表示不限额",
        )
        for ((change, refusal) in refusals) {
            change()
            dialog.ok()
            awaitToast(refusal)
            // A refusal must leave the dialog open so that the next change can be made in the same
            // form.
            assertTrue(dialog.isShowing)
        }

        form.agentDailyBudgetInput.setText("")
        // Switching back to standard mode drops the agent checks, and the saved config then has a
        // null agent_model.
        form.standardModeRadio.performClick()
        form.passwordInput.setText("pw1")
        dialog.ok()
        awaitToast("房间创建成功")
        val config = configOf("客栈")
        assertEquals("standard", config.getString("room_mode"))
        assertTrue(myRoom("客栈").getBoolean("has_password"))
        assertTrue(config.isNull("agent_model"))
    }
}
