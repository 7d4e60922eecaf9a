/*
 * Covers the persona dialog, the room menu behind inviteButton and the members drawer of
 * ChatActivity. personaDialog waits for a new dialog that carries the persona field, which tells
 * the first-visit prompt apart from the later edit dialog. The expansion step passes through
 * AiExpandActivity, built from the intent the room started, and checks that applying its draft
 * changes the text in the edit dialog that is still open. Each saved change is confirmed in Store
 * under its lock. The theme test changes the process-wide night mode, and the @After hook sets it
 * back.
 */
package top.aldavo.app.ui.chat

import android.content.ClipboardManager
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.children
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import top.aldavo.app.R
import top.aldavo.app.core.Api
import top.aldavo.app.core.AttachmentTestSupport
import top.aldavo.app.core.Session
import top.aldavo.app.ui.expand.AiExpandActivity
import top.aldavo.stubs.Store

/** The persona dialogs, the room menu, and the members drawer with its user actions. */
@ConscryptMode(ConscryptMode.Mode.OFF)
class ChatPersonaMenuTest : ChatTest() {
    /**
     * The default night mode is global to the process, so resetting it after each test keeps later
     * tests from starting in dark mode.
     */
    @After
    fun resetTheme() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

    /**
     * Pass the dialog already handled as previous; null accepts any dialog with the persona field,
     * as on a first visit.
     */
    private fun personaDialog(previous: android.app.Dialog?): AlertDialog {
        settle("the persona dialog") {
            ShadowDialog.getLatestDialog().let { it !== previous && it?.findViewById<View>(R.id.personaEdit) != null }
        }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** Job 6: a first visit asks for a persona; it is edited later, with an AI-expanded text. */
    @Test
    fun thePersonaIsAskedForEditedAndExpanded() {
        val host = Member("host")
        // The room is created by another account with the roomBody helper, so the new user has no
        // persona in it and opening the room prompts for one.
        val id = host.call("POST", "/api/rooms", roomBody("茶室", listOf("Alice"))).getString("room_id")
        val me = AttachmentTestSupport.signUp("newbie")
        val a = openRoom(id)
        val first = personaDialog(null)
        first.findViewById<EditText>(R.id.personaEdit)!!.setText("爱喝茶的旅人")
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Personas are stored per user, keyed by the name signUp returned.
        settle("the first persona") { synchronized(Store) { room(id).personas[me] } == "爱喝茶的旅人" }

        a.findViewById<View>(R.id.personaButton).performClick()
        val edit = personaDialog(first)
        val input = edit.findViewById<EditText>(R.id.personaEdit)!!
        assertEquals("爱喝茶的旅人", input.text.toString())
        edit.findViewById<View>(R.id.personaCompleteButton)!!.performClick()
        // The complete button starts AiExpandActivity; building it from that same intent gives it
        // the same extras.
        val intent = shadowOf(a).nextStartedActivity
        val expand = Robolectric.buildActivity(AiExpandActivity::class.java, intent).setup().get()
        expand.findViewById<EditText>(R.id.promptInput).setText("还喜欢下棋")
        expand.findViewById<View>(R.id.sendButton).performClick()
        val draft = expand.findViewById<View>(R.id.draftButton)
        // The draft button becomes enabled once the discussion reply arrives; the next wait also
        // needs it enabled again, so the draft is complete before it is read.
        settle("the discussion") { draft.isEnabled }
        draft.performClick()
        settle("the draft") { draft.isEnabled && expand.findViewById<EditText>(R.id.draftInput).text.contains("下棋") }
        expand.findViewById<View>(R.id.applyButton).performClick()
        // Applying appends the draft on a new line after the existing persona, and the cursor is
        // placed at the end of the text.
        assertEquals("爱喝茶的旅人\n还喜欢下棋", input.text.toString())
        assertEquals(input.length(), input.selectionStart)

        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle("the edited persona") { synchronized(Store) { room(id).personas[me] } == "爱喝茶的旅人\n还喜欢下棋" }
    }

    /** Job 7: the room menu copies an invite link, refreshes the room, offers skins, flips the theme. */
    @Test
    fun theRoomMenuInvitesRefreshesAndSwitchesTheTheme() {
        AttachmentTestSupport.signUp("menu")
        val id = createRoom("菜单房")
        val a = openReady(id)
        val menu = a.findViewById<View>(R.id.inviteButton)

        // All the entries below hang off the invite button, so each step clicks it again to reopen
        // the list.
        menu.performClick()
        clickItem("复制邀请链接")
        val clipboard = a.getSystemService(ClipboardManager::class.java)
        // Only the prefix is checked, because the invite token after invite= is not known to the
        // test.
        settle("the invite link") { clipboard.primaryClip?.getItemAt(0)?.text?.startsWith("${Api.BASE}/chat/$id?invite=") == true }

        // The name is changed directly in Store, so only the refresh item can bring the new name
        // to the screen.
        synchronized(Store) { room(id).name = "新名字" }
        menu.performClick()
        clickItem("刷新房间信息")
        settle("the new name") { a.text(R.id.roomName) == "新名字" }

        menu.performClick()
        clickItem("外观与皮肤")
        assertEquals("外观与皮肤", ShadowDialog.getLatestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
        ShadowDialog.getLatestDialog().dismiss()

        menu.performClick()
        clickItem("浅色 / 深色")
        // Flipping from the light default stores dark_theme as true and sets night mode to yes;
        // resetTheme puts the night mode back afterwards.
        assertTrue(Session.prefs.getBoolean("dark_theme", false))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    /** Job 8: the drawer lists the roles and who is online; from a user, a DM or a friend request. */
    @Test
    fun theDrawerShowsRolesAndPeopleAndActsOnAUser() {
        AttachmentTestSupport.signUp("host")
        val id = createRoom("客厅", listOf("Alice", "Bob"))
        // The last role, Bob, is disabled, so the drawer lists it with the exited suffix.
        synchronized(Store) { room(id).roles.last().disabled = true }
        val guest = Member("guest").apply { join(id) }
        val a = openReady(id)
        // The guest's open stream makes two people online; it is cancelled in finally so the call
        // does not outlive a failed assertion.
        val stream = guest.listen(id)
        try {
            a.findViewById<View>(R.id.membersButton).performClick()
            assertEquals("Alice\nBob（已退场）", a.text(R.id.rolesList))
            settle("the guest online") { a.text(R.id.onlineCount) == "2 人在线" }
            // The guest's entry is the TextView in the online list whose text contains the guest's
            // name.
            val entry = a.findViewById<LinearLayout>(R.id.onlineList).children.first { (it as TextView).text.contains(guest.name) }

            entry.performClick()
            clickItem("发私信")
            assertEquals("top.aldavo.app.ui.social.DmChatActivity", shadowOf(a).nextStartedActivity.component?.className)

            entry.performClick()
            clickItem("加好友")
            // The friend request asks for a note in a dialog with dialogEdit, which answer fills
            // in and confirms.
            settle("the request dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.dialogEdit) != null }
            answer("一起聊天吧")
            settle("the request") { ShadowToast.getTextOfLatestToast() == "好友申请已发送" }
        } finally {
            stream.cancel()
        }
    }
}
