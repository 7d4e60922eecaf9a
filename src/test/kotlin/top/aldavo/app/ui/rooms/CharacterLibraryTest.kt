/*
 * Checks the character library tab of RoomsHostActivity, which lists roles drawn from the user's
 * own rooms. entries lays out the list and rebinds every row on each call, so it always reads the
 * rows as they are at that moment; this is why the test reads them again after each change. An
 * edit goes through a dialog with the name field locked. A removal goes through a confirmation and
 * also disables the role in the room it came from.
 */
package top.aldavo.app.ui.rooms

import android.widget.EditText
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
import top.aldavo.app.databinding.ItemCharacterLibraryEditBinding

/** The 角色库 tab (job 8): browse, edit a role's persona, remove a role. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class CharacterLibraryTest {
    private fun RoomsHostActivity.entries(): List<ItemCharacterLibraryEditBinding> {
        return b.libraryList.laidOut().rows(ItemCharacterLibraryEditBinding::bind)
    }

    @Test
    fun browseEditAndRemoveLibraryRoles() {
        signUp("collector")
        val id = room("戏台", "生", "旦")
        val host = openRooms()
        host.b.tabCharacters.performClick()
        // Two roles in one room give two library entries.
        settle("the library") { host.entries().size == 2 }
        val dan = host.entries().first { it.libraryEditName.text == "旦" }
        assertEquals("来自我的房间", dan.libraryEditSource.text.toString())
        // room gives each role a persona of its name followed by 的人设, and this assertion relies on
        // that.
        assertEquals("旦的人设", dan.libraryEditPersona.text.toString())

        dan.libraryEditButton.performClick()
        val edit = dialogWith(R.id.rolePersonaInput)
        // In the edit dialog the name field is disabled, so only the persona can be changed.
        assertFalse(edit.findViewById<EditText>(R.id.roleNameInput)!!.isEnabled)
        edit.findViewById<EditText>(R.id.rolePersonaInput)!!.setText("青衣，唱腔婉转")
        edit.ok()
        awaitToast("角色库已更新")
        settle("the new persona") { host.entries().any { it.libraryEditPersona.text == "青衣，唱腔婉转" } }

        host.entries().first { it.libraryEditName.text == "生" }.libraryDeleteButton.performClick()
        confirmLatest()
        awaitToast("已移出角色库")
        settle("the role to go") { host.entries().map { it.libraryEditName.text.toString() } == listOf("旦") }
        // It also left the room it came from.
        assertTrue(apiGet("/api/rooms/$id/config").list("roles").first { it.getString("name") == "生" }.getBoolean("disabled"))
    }
}
