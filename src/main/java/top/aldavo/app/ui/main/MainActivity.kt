/*
 * Hosts the signed-in main screen: a bottom navigation bar switches between four tab fragments
 * kept in one container, while a toolbar shows the title, points, theme toggle, logout and room
 * search. onCreate sends signed-out users to the login screen, starts the background event and
 * notification services, and restores or picks the starting tab. Every tab change, including ones
 * made in code by setting selectedItemId, runs through switchTo and then updateToolbarTitle. Room
 * links can arrive from the launch intent, onNewIntent, the search dialog or the clipboard, and
 * the clipboard check runs again on resume and when the window regains focus.
 */
package top.aldavo.app.ui.main

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import top.aldavo.app.R
import top.aldavo.app.core.ApiException
import top.aldavo.app.core.Badges
import top.aldavo.app.core.Dialogs
import top.aldavo.app.core.DmNotificationService
import top.aldavo.app.core.GlobalSse
import top.aldavo.app.core.MotionSystem
import top.aldavo.app.core.RoomInvite
import top.aldavo.app.core.Session
import top.aldavo.app.core.SkinActivity
import top.aldavo.app.core.SkinLayouts
import top.aldavo.app.core.Ui
import top.aldavo.app.databinding.ActivityMainBinding
import top.aldavo.app.ui.auth.LoginActivity
import top.aldavo.app.ui.discover.DiscoverFragment
import top.aldavo.app.ui.profile.ProfileFragment
import top.aldavo.app.ui.rooms.RoomsFragment
import top.aldavo.app.ui.social.SocialFragment

class MainActivity : SkinActivity() {

  private lateinit var binding: ActivityMainBinding
  /**
   * The fragment currently shown; switchTo hides it before showing the next one, and after
   * recreation it is taken from the restored fragments.
   */
  private var active: Fragment? = null
  private val fragments: MutableMap<Int, Fragment> = LinkedHashMap()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = ActivityMainBinding.inflate(layoutInflater)
    setContentView(binding.root)
    SkinLayouts.installMain(this, binding)
    syncThemeToggle()

    // When signed out, nothing below runs: no services, badge listener or navigation are set up,
    // and goLogin finishes this activity.
    if (!Session.isLoggedIn()) {
      goLogin()
      return
    }

    GlobalSse.start()
    DmNotificationService.start(this)

    // The notification permission is a runtime permission only from API 33, so older devices skip
    // the request.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 4101)
      }
    }

    // The listener stays registered until onDestroy removes it; refresh loads the current counts
    // right away.
    Badges.addListener(badgeListener)
    Badges.refresh()

    // Returning true marks the item as selected. Setting selectedItemId in code also reaches this
    // listener, so switchTab, the points badge and link handling all go through switchTo.
    binding.bottomNav.setOnItemSelectedListener { item ->
      switchTo(item.itemId)
      true
    }
    // After recreation, for example after a theme switch, the fragment manager has already
    // restored the tab fragments by tag, so the one that is not hidden is adopted instead of
    // building a new one.
    if (savedInstanceState != null) {
      val existingEntry = listOf(R.id.nav_discover, R.id.nav_rooms, R.id.nav_dms, R.id.nav_profile)
        .firstNotNullOfOrNull { id ->
          val fragment = supportFragmentManager.findFragmentByTag(id.toString())
          if (fragment != null && !fragment.isHidden) id to fragment else null
        }
      if (existingEntry != null) {
        // active is set before selectedItemId, so the switchTo this triggers finds current ===
        // next and skips the surface fade.
        active = existingEntry.second
        binding.bottomNav.selectedItemId = existingEntry.first
        updateToolbarTitle(existingEntry.first)
      } else {
        switchTo(binding.bottomNav.selectedItemId)
      }
    } else {
      binding.bottomNav.selectedItemId = R.id.nav_rooms
    }
    binding.themeToggle.setOnClickListener { toggleTheme() }

    binding.logoutButton.setOnClickListener {
      lifecycleScope.launch {
        if (Dialogs.confirm(this@MainActivity, "退出登录", "确定退出当前账号吗？", "退出", "取消")) {
          Session.logout()
          goLogin()
        }
      }
    }
    binding.pointsBadge.setOnClickListener { binding.bottomNav.selectedItemId = R.id.nav_profile }
    binding.roomSearchButton.setOnClickListener { showRoomSearch() }

    handleRoomLinkIntent(intent)

    // A 401 means the server rejected the session, so local data is cleared and the user is sent
    // to login. Other failures are ignored and the cached points stay shown.
    lifecycleScope.launch {
      try {
        Session.fetchMe()
        updatePoints()
      } catch (e: ApiException) {
        if (e.status == 401) {
          Session.clearLocal()
          goLogin()
        }
      } catch (_: Exception) {
      }
    }
  }

  /**
   * Each tab fragment is tagged with its item id as a string. It is created once and afterwards
   * only hidden or shown, so its state survives tab switches. For example, going from rooms to
   * discover for the first time hides rooms and adds a DiscoverFragment; going back later just
   * shows rooms again.
   */
  private fun switchTo(itemId: Int) {
    val tag = itemId.toString()
    val current = active
    var next = supportFragmentManager.findFragmentByTag(tag)
    // A tab that does not exist yet (next is null) counts as different, so its first appearance
    // also fades.
    val shouldFadeSurface = current != null && current !== next
    val tx = supportFragmentManager.beginTransaction()
    current?.let { tx.hide(it) }
    if (next == null) {
      next = when (itemId) {
        R.id.nav_discover -> DiscoverFragment()
        R.id.nav_rooms -> RoomsFragment()
        R.id.nav_dms -> SocialFragment()
        else -> ProfileFragment()
      }
      tx.add(R.id.fragmentContainer, next, tag)
    } else {
      tx.show(next)
    }
    // commit is asynchronous, so motion binding waits until the new views are attached to the
    // container.
    tx.runOnCommit { MotionSystem.bindTree(binding.fragmentContainer) }
    tx.commit()
    active = next
    if (shouldFadeSurface) MotionSystem.fadeThrough(binding.fragmentContainer)
    updateToolbarTitle(itemId)
  }

  private fun updateToolbarTitle(itemId: Int) {
    MotionSystem.fadeThrough(binding.toolbarTitle)
    binding.toolbarTitle.text = when (itemId) {
      R.id.nav_discover -> "推荐"
      R.id.nav_rooms -> "房间"
      R.id.nav_dms -> "私信"
      else -> "我的"
    }
    // The search button exists only on the rooms tab, and showing that tab also triggers the
    // clipboard check.
    binding.roomSearchButton.visibility = if (itemId == R.id.nav_rooms) View.VISIBLE else View.GONE
    if (itemId == R.id.nav_rooms) maybeOfferClipboardRoom()
  }

  fun switchTab(itemId: Int) {
    binding.bottomNav.selectedItemId = itemId
  }

  fun updatePoints() {
    val points = Session.totalPoints()
    binding.pointsBadge.text = "◉ " + Ui.formatPoints(points)
    // Zero or negative totals are shown dimmed.
    binding.pointsBadge.alpha = if (points <= 0) 0.5f else 1f
  }

  private fun updateBadge(unread: Int) {
    val badge = binding.bottomNav.getOrCreateBadge(R.id.nav_dms)
    if (unread > 0) {
      badge.isVisible = true
      // The sum is capped for display: for example, 3 friend requests plus 120 unread messages
      // gives 123, shown as 99.
      badge.number = minOf(unread, 99)
    } else {
      badge.isVisible = false
    }
  }

  private fun toggleTheme() {
    val now = SystemClock.elapsedRealtime()
    // themeSwitching guards only this instance. lastThemeSwitchAt lives in the companion, so it
    // outlives the recreation caused by setDefaultNightMode. For example, after a switch at 10000
    // ms, a tap at 10400 on the new activity is ignored, but one at 10700 goes through. A value of
    // 0 means no switch has happened yet.
    if (themeSwitching || (lastThemeSwitchAt != 0L && now - lastThemeSwitchAt < THEME_SWITCH_GUARD_MS)) return
    themeSwitching = true
    lastThemeSwitchAt = now
    binding.themeToggle.isEnabled = false
    val nextDark = !isDarkMode()
    Session.prefs.edit().putBoolean("dark_theme", nextDark).apply()
    binding.themeToggle.animate().scaleX(0.92f).scaleY(0.92f).alpha(0.72f).setDuration(90L).start()
    // The night mode is applied only after the dimming animation ends, and not at all if the
    // activity is already finishing or destroyed.
    binding.root.animate().alpha(0.84f).setDuration(110L).withEndAction {
      if (!isFinishing && !isDestroyed) {
        AppCompatDelegate.setDefaultNightMode(
          if (nextDark) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
        )
      }
    }.start()
  }

  private fun syncThemeToggle() {
    val dark = isDarkMode()
    // The icon shows the mode the tap will switch to, so dark mode shows the sun.
    binding.themeToggle.setImageResource(if (dark) R.drawable.ic_sun else R.drawable.ic_theme)
    binding.themeToggle.contentDescription = if (dark) "切换至浅色模式" else "切换至深色模式"
  }

  private fun isDarkMode(): Boolean =
    (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
      Configuration.UI_MODE_NIGHT_YES

  internal fun goLogin() {
    val login = Intent(this, LoginActivity::class.java)
    // The launch data is forwarded, so a room link opened while signed out reaches LoginActivity.
    // finish removes this screen from the back stack.
    login.data = intent.data
    startActivity(login)
    finish()
  }

  private fun showRoomSearch() {
    lifecycleScope.launch {
      // A null result, such as a cancelled dialog, ends the coroutine without doing anything.
      val value = Dialogs.input(
        this@MainActivity,
        title = "进入房间",
        hint = "粘贴分享链接或输入 8 位房间 ID",
        maxLength = 500,
        okText = "进入",
      ) ?: return@launch
      val extracted = RoomInvite.parseDetails(value)
      if (extracted == null) {
        Ui.toast(this@MainActivity, "请输入有效的房间链接或 8 位房间 ID")
        return@launch
      }
      joinRoom(extracted.roomKey, extracted.invite)
    }
  }

  private fun maybeOfferClipboardRoom() {
    // Newer Android versions let only the focused app read the clipboard, so this waits for window
    // focus. A read that throws is treated as an empty clip.
    if (clipboardPromptShowing || !hasWindowFocus()) return
    val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
    val clip = try {
      if (cm.hasPrimaryClip()) cm.primaryClip?.getItemAt(0)?.coerceToText(this)?.toString() else null
    } catch (_: Throwable) {
      null
    }
    val extracted = RoomInvite.parseLinkDetails(clip)
    if (extracted == null) {
      // A clip that is not a link resets the memory, so the same link copied again later is
      // offered again.
      lastClipboardOffered = null
      return
    }
    val clipKey = clip.orEmpty()
    // Text already offered, or copied by this app itself, is recorded and skipped silently.
    if (clipKey == lastClipboardOffered || RoomInvite.wasCopiedByApp(clipKey)) {
      lastClipboardOffered = clipKey
      return
    }

    lastClipboardOffered = clipKey
    clipboardPromptShowing = true
    lifecycleScope.launch {
      try {
        val ok = Dialogs.confirm(
          this@MainActivity,
          "发现房间邀请链接",
          "剪贴板中有房间邀请（ID：${extracted.roomKey}），是否立即进入？",
          "进入房间",
          "暂不"
        )
        if (ok) joinRoom(extracted.roomKey, extracted.invite)
      } finally {
        // Reset in finally, so a cancelled coroutine or a throwing join does not block later
        // prompts.
        clipboardPromptShowing = false
      }
    }
  }

  private fun handleRoomLinkIntent(source: Intent?) {
    val raw = source?.dataString ?: return
    val extracted = RoomInvite.parseLinkDetails(raw) ?: return
    // Remember the link so the clipboard prompt does not offer it again, and consume the intent data.
    lastClipboardOffered = raw
    source.data = null
    // Selecting rooms runs maybeOfferClipboardRoom through updateToolbarTitle, which is why
    // lastClipboardOffered must be set first.
    binding.bottomNav.selectedItemId = R.id.nav_rooms
    lifecycleScope.launch { joinRoom(extracted.roomKey, extracted.invite) }
  }

  /**
   * Friend requests and unread DMs are added together into the single badge on the DMs tab.
   */
  private val badgeListener: (Int, Int) -> Unit = { friendRequests, dmUnread -> updateBadge(friendRequests + dmUnread) }
  private var themeSwitching = false
  private var clipboardPromptShowing = false
  private var lastClipboardOffered: String? = null

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // setIntent lets later reads of intent, such as goLogin, see the newest data.
    setIntent(intent)
    if (Session.isLoggedIn()) handleRoomLinkIntent(intent)
  }

  override fun onResume() {
    super.onResume()
    Badges.refresh()
    updatePoints()
    if (binding.bottomNav.selectedItemId == R.id.nav_rooms) {
      binding.root.post { maybeOfferClipboardRoom() }
    }
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    // The isInitialized check avoids touching binding if focus changes before onCreate has
    // assigned it.
    if (hasFocus && ::binding.isInitialized && binding.bottomNav.selectedItemId == R.id.nav_rooms) {
      binding.root.post { maybeOfferClipboardRoom() }
    }
  }

  override fun onDestroy() {
    Badges.removeListener(badgeListener)
    super.onDestroy()
  }

  companion object {
    private const val THEME_SWITCH_GUARD_MS = 600L
    private var lastThemeSwitchAt = 0L
  }
}
