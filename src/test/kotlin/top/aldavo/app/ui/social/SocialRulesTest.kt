/*
 * Calls the DM, block and friend-request endpoints directly through Api as the signed-up device
 * user, while Peer accounts act from the other side with call, so both sides of each rule are
 * checked against one server. Refusals of Api calls are checked with refused, given the expected
 * status and detail. Refusals of a Peer's calls are read from the exception message with failure.
 * Each test starts from a fresh SocialTestSupport.reset().
 */
package top.aldavo.app.ui.social

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import top.aldavo.app.App
import top.aldavo.app.core.Api
import top.aldavo.app.ui.social.SocialTestSupport.refused
import top.aldavo.app.ui.social.SocialTestSupport.signUp

/**
 * The rules the social jobs rest on, as the app's calls meet them: a stranger's one message, blocks,
 * and a friend request's states; each refusal once, with the detail the app shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class SocialRulesTest {
    @Before
    fun setUp() = SocialTestSupport.reset()

    /**
     * Returns a suspend lambda instead of making the call, so the same send can be run with
     * runBlocking or handed unrun to refused.
     */
    private fun say(to: String, text: String) = suspend { Api.post("/api/dms/$to/send", JSONObject().put("content", text)) }
    private fun post(path: String, body: JSONObject = JSONObject()) = runBlocking { Api.post(path, body) }
    /**
     * Reads the DM state field from the messages endpoint; these tests expect first, locked,
     * incoming, unlocked and friend.
     */
    private fun state(of: String) = runBlocking { Api.asObj(Api.get("/api/dms/$of/messages")).getString("state") }
    /** How the stand-in refused a call of another account: "<status> <body>". */
    private fun failure(call: () -> Any) = runCatching(call).exceptionOrNull()?.message.orEmpty().substringAfter(": ")
    /**
     * Counts the friend requests waiting for the peer, as reported by the peer's badges endpoint.
     */
    private fun requestsTo(peer: Peer) = peer.call("GET", "/api/social/badges").getInt("friend_requests")

    @Test
    fun aStrangerSendsOneMessageUntilTheOtherReplies() {
        val other = Peer("other")
        val me = signUp("me")
        assertEquals("first", state(other.name))
        runBlocking { say(other.name, "你好")() }
        assertEquals("locked", state(other.name))
        // The receiver sees the same conversation as incoming while the sender is locked.
        assertEquals("incoming", other.call("GET", "/api/dms/$me/messages").getString("state"))
        refused(409, "对方回复前只能发送 1 条消息", say(other.name, "还在吗"))

        // A reply from the other side unlocks the sender, who can then send freely.
        other.say(me, "在的")
        assertEquals("unlocked", state(other.name))
        runBlocking { say(other.name, "太好了")() }
        refused(404, "用户不存在") { Api.get("/api/dms/nobody_$me/messages") }
    }

    @Test
    fun aBlockStopsMessagesAndRequestsBothWaysUntilLifted() {
        val other = Peer("other")
        val me = signUp("me")
        other.say(me, "你好")
        post("/api/users/${other.name}/block")
        refused(409, "你已拉黑对方，请先解除拉黑", say(other.name, "再见"))
        // The block works both ways: the blocked peer's message and friend request are refused
        // too, compared here as the raw status and JSON body.
        assertEquals("409 {\"detail\":\"对方已拒收你的私信\"}", failure { other.say(me, "在吗") })
        assertEquals("409 {\"detail\":\"对方不接受你的好友申请\"}", failure { other.request(me) })
        refused(400, "不能拉黑自己") { Api.post("/api/users/$me/block") }

        // Unblocking succeeds once; a second unblock is refused with 404, and messages go through
        // again.
        runBlocking { Api.del("/api/users/${other.name}/block") }
        refused(404, "对方不在黑名单中") { Api.del("/api/users/${other.name}/block") }
        runBlocking { say(other.name, "好的")() }
    }

    @Test
    fun aFriendRequestIsHandledOnceByTheRightSide() {
        val other = Peer("other")
        val me = signUp("me")
        val ask = { note: String -> suspend { Api.post("/api/friends/requests", JSONObject().put("to", other.name).put("message", note)) } }
        refused(400, "不能添加自己为好友") { Api.post("/api/friends/requests", JSONObject().put("to", me)) }
        refused(400, "附言最多 100 个字", ask("长".repeat(101)))
        val id = Api.asObj(runBlocking { ask("你好")() }).getString("id")
        assertEquals(1, requestsTo(other))
        // A second request while the first is pending is refused with 409.
        refused(409, "已发送过申请，等待对方处理", ask(""))
        // Only the receiver may accept; the sender accepting its own request gets 403.
        refused(403, "只能处理发给你的申请") { Api.post("/api/friends/requests/$id/accept") }

        other.call("POST", "/api/friends/requests/$id/accept")
        assertEquals(0, requestsTo(other))
        assertEquals("friend", state(other.name))
        // An accepted request is no longer pending, so cancelling it gives 404.
        refused(404, "申请不存在或已处理") { Api.post("/api/friends/requests/$id/cancel") }
        refused(409, "你们已经是好友了", ask(""))

        runBlocking { Api.del("/api/friends/${other.name}") }
        refused(404, "对方不是你的好友") { Api.del("/api/friends/${other.name}") }
        // After the friendship is removed, the peer asks back; while that request is pending, this
        // side may neither send its own request nor cancel the peer's.
        val back = other.request(me)
        refused(409, "对方已向你发出申请，请在申请列表中处理", ask(""))
        refused(403, "只能撤回你发出的申请") { Api.post("/api/friends/requests/$back/cancel") }
    }
}
