/*
 * Drives the social tab opened by SocialTestSupport.openSocial, after Peer accounts have set up
 * friends, messages and requests on the server. host.rows() gives the visible list as strings,
 * with section headers and empty-state notes as rows of their own, and the assertions expect a
 * row's parts to be separated by " | ". host.tap presses a named button in a person's row, and
 * answer confirms the dialog that follows, optionally with text. Loading and stream updates are
 * asynchronous, so each step waits with settle on the expected rows or toast.
 */
package top.aldavo.app.ui.social

import android.view.View
import android.widget.EditText
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.util.ReflectionHelpers
import top.aldavo.app.App
import top.aldavo.app.R
import top.aldavo.app.core.Api
import top.aldavo.app.StubTestSupport.toast
import top.aldavo.app.core.Badges
import top.aldavo.app.ui.social.SocialTestSupport.answer
import top.aldavo.app.ui.social.SocialTestSupport.befriend
import top.aldavo.app.ui.social.SocialTestSupport.openChat
import top.aldavo.app.ui.social.SocialTestSupport.openSocial
import top.aldavo.app.ui.social.SocialTestSupport.row
import top.aldavo.app.ui.social.SocialTestSupport.rows
import top.aldavo.app.ui.social.SocialTestSupport.settle
import top.aldavo.app.ui.social.SocialTestSupport.signUp
import top.aldavo.app.ui.social.SocialTestSupport.tab
import top.aldavo.app.ui.social.SocialTestSupport.tap

/** Jobs 1–5: the social tab's conversations, friends, search, requests and blocked list. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class, qualifiers = "h900dp")
@ConscryptMode(ConscryptMode.Mode.OFF)
class SocialTabTest {
    @Before
    fun setUp() = SocialTestSupport.reset()

    @After
    fun tearDown() = SocialTestSupport.closeAll()

    @Test
    fun conversationsAreSplitFromStrangersWithUnreadCountsAndRefreshLive() {
        val pal = Peer("pal")
        val odd = Peer("odd")
        val me = signUp("me")
        befriend(pal)
        pal.say(me, "晚上好")
        odd.say(me, "你好，在吗")
        val host = openSocial()
        // Four rows: a header, the friend's conversation, the strangers' header, then the
        // stranger's conversation; each conversation row ends with its unread count of 1.
        settle("the conversations") { host.rows().size == 4 }
        assertEquals("会话", host.rows()[0])
        assertTrue(host.rows()[1].startsWith(pal.name) && "晚上好" in host.rows()[1] && host.rows()[1].endsWith(" | 1"))
        assertEquals("陌生人 · 回复后解锁", host.rows()[2])
        assertTrue(host.rows()[3].startsWith(odd.name) && "你好，在吗" in host.rows()[3] && host.rows()[3].endsWith(" | 1"))

        settle("my stream") { pal.seesOnline(me) }
        pal.say(me, "还在吗")
        // A live message updates the friend's row in place, with the new last text and the unread
        // count now 2.
        settle("the live refresh") { "还在吗" in host.row(pal.name) && host.row(pal.name).endsWith(" | 2") }
    }

    @Test
    fun friendsShowWhoIsOnline() {
        val up = Peer("up")
        val down = Peer("down")
        val me = signUp("me")
        befriend(up)
        befriend(down)
        val host = openSocial()
        host.tab(R.id.tabFriends)
        settle("my stream") { up.seesOnline(me) }
        // The peer comes online only once this user's stream is connected; signing out again must
        // turn the friend's status back to offline.
        up.goOnline()
        settle("the friend online") { "在线" in host.row(up.name) && "离线" in host.row(down.name) }
        up.signOut()
        settle("the friend offline") { "离线" in host.row(up.name) }
        // Every friend row ends with its three actions.
        assertTrue(host.row(down.name).endsWith(" | 私信 | 删除 | 拉黑"))
    }

    @Test
    fun aBlankSearchSaysSoAndARequestGoesWithItsNote() {
        val wanted = Peer("want")
        signUp("me")
        val host = openSocial()
        host.tab(R.id.tabAdd)
        // A pull on this tab, which has no list to reload, stops at once.
        val spinner = host.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        spinner.isRefreshing = true
        // Reads SwipeRefreshLayout's private mListener to fire the refresh callback the way a pull
        // would, since setting isRefreshing alone does not call it.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(spinner, "mListener").onRefresh()
        assertFalse(spinner.isRefreshing)
        // Searching with an empty field only shows a toast asking for a name.
        host.findViewById<View>(R.id.userSearchButton).performClick()
        assertEquals("请输入名字", toast())
        // The spaces around the name check that the search trims its input before looking up the
        // user.
        host.findViewById<EditText>(R.id.userSearchInput).setText(" ${wanted.name} ")
        host.findViewById<View>(R.id.userSearchButton).performClick()
        settle("the result") { "加好友" in host.row(wanted.name) }
        host.tap(wanted.name, "加好友")
        // answer types this note into the dialog and confirms; the wanted peer then sees it as the
        // request's message.
        answer("一起玩吧")
        settle("the request") { toast() == "好友申请已发送" && "等待处理" in host.row(wanted.name) }
        val incoming = wanted.call("GET", "/api/friends/requests").getJSONArray("incoming").getJSONObject(0)
        assertEquals("一起玩吧", incoming.getString("message"))
    }

    @Test
    fun requestsAreAcceptedRejectedAndCancelled() {
        val asker = Peer("ask")
        val pest = Peer("pest")
        val wanted = Peer("want")
        val me = signUp("me")
        asker.request(me, "我是同学")
        pest.request(me)
        // This user's outgoing request is made through Api directly, so the tab shows it in the
        // sent section.
        runBlocking { Api.post("/api/friends/requests", org.json.JSONObject().put("to", wanted.name).put("message", "")) }
        val host = openSocial()
        host.tab(R.id.tabRequests)
        // Five rows: a header and the two incoming requests, the sent-section header at index 3,
        // then the outgoing request.
        settle("the requests") { host.rows().size == 5 }
        assertTrue("我是同学" in host.row(asker.name) && "想添加你为好友" in host.row(pest.name))
        assertEquals("我发出的", host.rows()[3])
        assertTrue("等待对方处理" in host.row(wanted.name) && host.row(wanted.name).endsWith(" | 撤回"))

        host.tap(asker.name, "接受")
        // A handled request leaves the list; row returns an empty string when no row matches the
        // name.
        settle("the accept") { toast() == "已添加好友" && host.row(asker.name).isEmpty() }
        host.tap(pest.name, "拒绝")
        settle("the reject") { toast() == "已拒绝" && host.row(pest.name).isEmpty() }
        host.tap(wanted.name, "撤回")
        // Once all three requests are handled, both sections show their empty-state rows.
        settle("the cancel") { toast() == "已撤回申请" && host.rows().containsAll(listOf("暂无收到的申请", "暂无发出的申请")) }
        // Accepting made this user the asker's first friend, as the asker's friend list shows.
        assertEquals(me, asker.call("GET", "/api/friends").getJSONArray("friends").getJSONObject(0).getString("username"))
        // The pending-request badge returns to zero once nothing is waiting.
        settle("the badge") { Badges.friendRequests == 0 }
    }

    @Test
    fun friendsAreRemovedAndBlockedAndUnblockedAndStrangersBlockedFromTheChat() {
        val gone = Peer("gone")
        val rude = Peer("rude")
        val pest = Peer("pest")
        val me = signUp("me")
        befriend(gone)
        befriend(rude)
        val host = openSocial()
        host.tab(R.id.tabFriends)
        settle("the friends") { host.rows().size == 2 }
        host.tap(gone.name, "删除")
        // Removing a friend needs a confirm dialog, answered here with no text.
        answer()
        settle("the removal") { toast() == "已删除好友" && host.rows().size == 1 }
        host.tap(rude.name, "拉黑")
        answer()
        // With both friends gone, the list holds only its empty-state row.
        settle("the block") { toast() == "已拉黑" && host.rows() == listOf("还没有好友，去“添加”标签搜索用户") }
        host.tab(R.id.tabBlocked)
        settle("the blocked list") { "已拉黑，无法向你发送私信或申请" in host.row(rude.name) }
        host.tap(rude.name, "解除拉黑")
        settle("the unblock") { toast() == "已解除拉黑" && host.rows() == listOf("黑名单为空") }

        // A message from a stranger gives the chat a block button in its header.
        pest.say(me, "加我")
        val chat = openChat(pest.name)
        settle("the header") { chat.findViewById<View>(R.id.blockButton).visibility == View.VISIBLE }
        chat.findViewById<View>(R.id.blockButton).performClick()
        answer()
        // Blocking from the chat closes the activity after the toast.
        settle("the chat to close") { toast() == "已拉黑" && chat.isFinishing }
        host.tab(R.id.tabBlocked)
        // The stranger blocked from the chat shows up on the blocked list as well.
        settle("the blocked list") { host.row(pest.name).isNotEmpty() }
    }
}
