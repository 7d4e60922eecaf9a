package top.aldavo.app.ui.main

import android.Manifest
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog
import top.aldavo.app.App
import top.aldavo.app.R
import top.aldavo.app.StubTestSupport
import top.aldavo.app.StubTestSupport.awaitToast
import top.aldavo.app.StubTestSupport.settle
import top.aldavo.app.StubTestSupport.started
import top.aldavo.app.core.Api
import top.aldavo.app.core.GlobalSse
import top.aldavo.app.core.Session
import top.aldavo.app.core.SkinManager
import top.aldavo.app.core.skinColor
import top.aldavo.app.ui.auth.LoginActivity
import top.aldavo.app.ui.social.Peer
import top.aldavo.stubs.Store

// Shared by the MainActivity tests of this package.

val app get() = RuntimeEnvironment.getApplication()

/**
 * A new account signed in on the device. Api.sseClient is made once per JVM from the first test's
 * client, so its cookie jar is given this session too, as one app process would have it.
 */
fun signUp(prefix: String): String = StubTestSupport.signUp(prefix).also { StubTestSupport.shareSessionWithStreams() }

private val opened = mutableListOf<ActivityController<*>>()

/** MainActivity set up, notifications already allowed (else its permission request is started first). */
fun openMain(intent: Intent? = null): ActivityController<MainActivity> {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    return Robolectric.buildActivity(MainActivity::class.java, intent).also { opened += it }.setup()
}

/** Ends the screens a test opened (Robolectric leaves them alive) and the stream. */
fun closeAll() {
    opened.forEach { runCatching { it.pause().stop().destroy() } }
    opened.clear()
    GlobalSse.stop()
}

/** The open dialog titled [title] (the update offer may show beside it). */
fun dialog(title: String): AlertDialog {
    var found: AlertDialog? = null
    settle("the dialog $title") {
        found = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull {
            it.isShowing && it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == title
        }
        found != null
    }
    return found!!
}

fun AlertDialog.ok(text: String? = null) {
    if (text != null) findViewById<TextView>(R.id.dialogEdit)!!.text = text
    getButton(AlertDialog.BUTTON_POSITIVE).performClick()
}

/** The shell's own jobs: the launcher gate, tabs, badges, theme, skin, update and logout. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MainShellTest {
    // The stream is a process singleton; each test starts from a stopped one, as a new process does.
    @Before
    fun stopStream() = GlobalSse.stop()

    @After
    fun close() = closeAll()

    @Test
    fun signedOutLauncherGoesToLoginKeepingTheRoomLink() {
        StubTestSupport.startStub()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("${Api.BASE}/chat/abcd2345"))
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        assertEquals(MainActivity::class.java.name, app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className)

        val main = openMain(link.setClass(app, MainActivity::class.java)).get()
        assertTrue(main.isFinishing)
        val login = started(main)
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertEquals(link.dataString, login.dataString)
    }

    @Test
    fun tabsSwitchWithTheirTitleAndThePointsBadgeOpensProfile() {
        signUp("tabs")
        val main = openMain().get()
        val title = main.findViewById<TextView>(R.id.toolbarTitle)
        val search = main.findViewById<View>(R.id.roomSearchButton)
        val badge = main.findViewById<TextView>(R.id.pointsBadge)
        fun shown() = main.supportFragmentManager.fragments.filter { !it.isHidden }.map { it.javaClass.simpleName }
        settle("the points") { badge.text == "◉ 100" }
        assertEquals(1f, badge.alpha)
        assertEquals(listOf("房间", "RoomsFragment", true), listOf(title.text, shown().single(), search.isShown))

        for ((id, name, tab) in listOf(
            Triple(R.id.nav_discover, "推荐", "DiscoverFragment"), Triple(R.id.nav_dms, "私信", "SocialFragment"),
            Triple(R.id.nav_profile, "我的", "ProfileFragment"), Triple(R.id.nav_rooms, "房间", "RoomsFragment"),
        )) {
            main.findViewById<View>(id).performClick()
            settle(name) { shown() == listOf(tab) }
            assertEquals(listOf(name, id == R.id.nav_rooms), listOf(title.text, search.isShown))
        }
        assertEquals(4, main.supportFragmentManager.fragments.size)

        badge.performClick()
        settle("the profile tab") { title.text == "我的" }
    }

    @Test
    fun dmBadgeFollowsTheServerCountAndTheStream() {
        val me = signUp("badge")
        Peer("early").say(me, "在吗")
        val main = openMain().get()
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNav)
        fun count() = nav.getBadge(R.id.nav_dms)?.takeIf { it.isVisible }?.number ?: 0
        settle("the badge from /api/social/badges") { count() == 1 }

        // A message while the screen stays open comes over the global stream.
        val later = Peer("later")
        settle("the stream to open") { later.seesOnline(me) }
        later.say(me, "你好")
        settle("the badge from the stream") { count() == 2 }
    }

    @Test
    fun darkThemeIsToggledAndKeptAcrossRestarts() {
        signUp("theme")
        // Screens other tests left open are still registered with AppCompat, and switching the
        // mode would recreate them too, on a main looper that was reset since.
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
            .get(null) as MutableCollection<*>).clear()
        val controller = openMain()
        val light = controller.get()
        assertEquals("切换至深色模式", light.findViewById<View>(R.id.themeToggle).contentDescription)
        light.findViewById<View>(R.id.themeToggle).performClick()
        settle("the dark screen") { controller.get() !== light }
        assertEquals("切换至浅色模式", controller.get().findViewById<View>(R.id.themeToggle).contentDescription)
        assertTrue(Session.prefs.getBoolean("dark_theme", false))

        // A new process starts in the system's mode until App reads the saved choice.
        controller.pause().stop().destroy()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        app.onCreate()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals("切换至浅色模式", openMain().get().findViewById<View>(R.id.themeToggle).contentDescription)
    }

    @Test
    fun chosenSkinRecreatesTheScreenInIt() {
        signUp("skin")
        val controller = openMain()
        val before = controller.get()
        before.findViewById<View>(R.id.nav_profile).performClick()
        settle("the profile tab") { before.findViewById<View>(R.id.appearanceButton) != null }
        before.findViewById<View>(R.id.appearanceButton).performClick()
        val list = dialog("外观与皮肤").listView
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)  // 暖纸叙事

        settle("the recreated screen") { controller.get() !== before }
        val after = controller.get()
        assertEquals("paper", SkinManager.current().id)
        val paper = ContextThemeWrapper(app, R.style.Theme_AIChatRoom_Paper).skinColor(R.color.bg)
        assertEquals(paper, after.skinColor(R.color.bg))
        assertNotEquals(paper, before.skinColor(R.color.bg))
        // The paper layout: a serif title and the tabs on top; the profile tab is still the one shown.
        val nav = after.findViewById<View>(R.id.bottomNav)
        assertEquals(Typeface.SERIF, after.findViewById<TextView>(R.id.toolbarTitle).typeface)
        assertEquals(1, (nav.parent as ViewGroup).indexOfChild(nav))
        assertEquals("我的", after.findViewById<TextView>(R.id.toolbarTitle).text)
    }

    @Test
    fun updateIsDownloadedAndHandedToTheInstaller() = StubTestSupport.withRelease {
        signUp("update")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val controller = openMain()
        val main = controller.get()
        val offer = dialog("发现新版本")
        assertTrue(offer.findViewById<TextView>(android.R.id.message)!!.text.contains("最新版本：v2.5.0"))
        offer.ok()

        // Without leave to install apps, the system page that grants it opens first.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started(main).action)
        awaitToast("请先允许安装未知来源应用，再点“立即更新”")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        controller.pause().resume()

        val install = started(main)
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("${app.packageName}.fileprovider", install.data!!.authority)
        val apk = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: app.filesDir, "apk/app-update-15.apk")
        assertEquals(apk.name, install.data!!.lastPathSegment)
        assertArrayEquals(synchronized(Store) { Store.release!!.bytes }, apk.readBytes())
    }

    @Test
    fun logoutEndsAtTheLoginScreen() {
        signUp("bye")
        val signedUp = Session.currentUser
        val main = openMain().get()
        // The screen's own profile fetch answers first: a reply landing after the logout would
        // sign the account in again.
        settle("the profile") { Session.currentUser !== signedUp }
        main.findViewById<View>(R.id.logoutButton).performClick()
        dialog("退出登录").ok()
        settle("the login screen") { main.isFinishing }
        assertFalse(Session.isLoggedIn())
        assertEquals(LoginActivity::class.java.name, started(main).component!!.className)
    }
}
