/*
 * Keeps app-wide counts of friend requests and unread direct messages. refresh fetches them on an
 * IO coroutine, stores them and passes both numbers to listeners on the main thread. Listeners sit
 * in a synchronized set that is copied before dispatch, so callbacks can add or remove listeners
 * without touching the set being iterated.
 */
package top.aldavo.app.core

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 角标：调用 [refresh] 时拉取 `/api/social/badges`，
 * 保存好友请求数与私信未读数，并在主线程通知监听器。
 */
object Badges {
    var friendRequests: Int = 0
        private set
    var dmUnread: Int = 0
        private set

    private val listeners = mutableSetOf<(Int, Int) -> Unit>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val refreshSequence = AtomicLong()

    /**
     * 注册关心未读数变化的回调；每次刷新成功后都会回调。
     */
    fun addListener(l: (Int, Int) -> Unit) = synchronized(listeners) { listeners.add(l) }
    /**
     * 移除对应监听器，避免页面销毁后仍接收回调。
     */
    fun removeListener(l: (Int, Int) -> Unit) = synchronized(listeners) { listeners.remove(l) }

    /**
     * 重新拉取角标数据；请求失败时忽略。
     */
    fun refresh() {
        // Each call takes a new number. For example, if calls 1 and 2 overlap and call 1 finishes
        // last, its result is dropped because the counter already reads 2.
        val sequence = refreshSequence.incrementAndGet()
        scope.launch {
            try {
                // A response that is not a JSON object becomes an empty object, so optInt sets
                // both counts to 0.
                val json = Api.get("/api/social/badges") as? JSONObject ?: JSONObject()
                // 只采用最新一次刷新的结果。
                if (sequence == refreshSequence.get()) {
                    friendRequests = json.optInt("friend_requests")
                    dmUnread = json.optInt("dm_unread")
                    val snapshot = synchronized(listeners) { listeners.toList() }
                    // Listeners receive the field values read when the main-thread block runs,
                    // which a later refresh may already have changed.
                    Ui.runOnMain { snapshot.forEach { it(friendRequests, dmUnread) } }
                }
            } catch (e: Exception) {
            }
        }
    }
}
