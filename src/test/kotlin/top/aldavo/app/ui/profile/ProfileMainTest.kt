/*
 * Tests the profile tab as MainActivity shows it. profileTab builds the activity, selects the
 * profile item in the bottom navigation, waits for the fragment's view and binds it. One test
 * redeems a card placed in Store and checks that the shell's points badge follows the tab, then
 * checks that the tab's entries change the selected navigation item. The other renames the account
 * through a dialog and reads the profile_updated event from a Hub subscription on a room made
 * beforehand.
 */
package top.aldavo.app.ui.profile

import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowToast
import top.aldavo.app.App
import top.aldavo.app.R
import top.aldavo.app.StubTestSupport.settle
import top.aldavo.app.StubTestSupport.signUp
import top.aldavo.app.databinding.FragmentProfileBinding
import top.aldavo.app.ui.discover.*
import top.aldavo.app.ui.chat.answer
import top.aldavo.app.ui.chat.dialog
import top.aldavo.app.ui.main.MainActivity
import top.aldavo.stubs.Card
import top.aldavo.stubs.Chat
import top.aldavo.stubs.Hub
import top.aldavo.stubs.Store

/** The profile tab inside MainActivity: the points badge follows it, and its entries switch tabs. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ProfileMainTest {
    /** MainActivity showing its 我的 tab, and that tab's views. */
    private fun profileTab(): Pair<MainActivity, FragmentProfileBinding> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottomNav)!!.selectedItemId = R.id.nav_profile
        // The fragment is tagged with the menu item id written as a decimal string, so the same
        // string finds it.
        val tab = R.id.nav_profile.toString()
        // The view stays null until the transaction has run, so binding waits for it.
        settle("the profile tab") { main.supportFragmentManager.findFragmentByTag(tab)?.view != null }
        return main to FragmentProfileBinding.bind(main.supportFragmentManager.findFragmentByTag(tab)!!.requireView())
    }

    @Test
    fun badgeFollowsRedeemingAndEntriesSwitchTabs() {
        signUp("tabs")
        // nanoTime keeps the code new, since every test in the JVM writes into the same Store.
        val code = "CARD" + System.nanoTime()
        synchronized(Store) { Store.cards[code] = Card(code, "points_500", "test") }
        val (main, b) = profileTab()
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNav)!!
        val badge = main.findViewById<TextView>(R.id.pointsBadge)!!
        // Both values must read 100 before redeeming, so the 600 below can only come from the
        // card: 100 plus points_500 gives 600.
        settle("the points") { b.totalPoints.text == "100" && badge.text == "◉ 100" }

        b.redeemInput.setText(code)
        b.redeemButton.performClick()
        settle("the badge") { badge.text == "◉ 600" }

        b.entryDms.performClick()
        assertEquals(R.id.nav_dms, nav.selectedItemId)
        // The selection goes back to the profile item so that goRoomsButton's switch is shown by
        // its own change.
        nav.selectedItemId = R.id.nav_profile
        b.goRoomsButton.performClick()
        assertEquals(R.id.nav_rooms, nav.selectedItemId)
    }

    /** The pencil renames the account; a blank name is refused; the user's rooms are told. */
    @Test
    fun nameIsChangedAndTheUsersRoomsAreTold() {
        signUp("rename")
        // The room is made by the signed-in user and subscribed to before renaming, so the event
        // is already queued when it is read.
        val events = Hub.subscribe(Chat.channel(room("改名室", "Alice")), null)
        val (_, b) = profileTab()

        b.editNameIcon.performClick()
        settle("the dialog") { dialog().isShowing }
        // A single space counts as blank; the dialog closes after the refusal and has to be opened
        // again.
        answer(" ")
        settle("the refusal") { ShadowToast.getTextOfLatestToast() == "名字不能为空" }
        b.editNameIcon.performClick()
        settle("the dialog") { dialog().isShowing }
        answer("新名字")
        settle("the new name") { b.profileName.text == "新名字" }
        // Polls until the queue is empty; first throws NoSuchElementException if no
        // profile_updated message was queued.
        val event = JSONObject(generateSequence { events.queue.poll() }.first { it.contains("profile_updated") })
        assertEquals("新名字", event.getString("display_name"))
        // Unsubscribing stops the Hub from filling this queue after the test.
        Hub.unsubscribe(events)
    }
}
