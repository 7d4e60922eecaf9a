/*
 * Stand-in backend (see StubServer.kt): the event hub behind its server-sent-event streams.
 * A stream subscribes to a channel ("user:<name>" for the global /api/stream; later areas may add
 * e.g. "room:<id>"); endpoints publish JSON events (with "type" inside) to channels or users.
 */
package top.aldavo.stubs

import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue

object Hub {
    /** Put in a queue to end that stream. */
    const val CLOSE = "\u0000close"

    class Sub(val channel: String, val token: String?) {
        val queue = LinkedBlockingQueue<String>()
    }

    private val subs = ConcurrentHashMap<String, CopyOnWriteArrayList<Sub>>()

    fun userChannel(username: String) = "user:$username"

    /** A user's first global stream, and the end of their last one, is a presence change (Friends). */
    fun subscribe(channel: String, token: String?): Sub {
        val list = subs.computeIfAbsent(channel) { CopyOnWriteArrayList() }
        return Sub(channel, token).also { list.add(it); if (list.size == 1) presence(channel, true) }
    }

    fun unsubscribe(sub: Sub) {
        val list = subs[sub.channel] ?: return
        if (list.remove(sub) && list.isEmpty()) presence(sub.channel, false)
    }

    private fun presence(channel: String, online: Boolean) {
        if (channel.startsWith("user:")) Friends.presence(channel.removePrefix("user:"), online)
    }

    fun publish(channel: String, event: JSONObject) {
        val text = event.toString()
        subs[channel]?.forEach { it.queue.offer(text) }
    }

    /** Sends [event] to every open global stream of these users. */
    fun toUsers(usernames: Iterable<String>, event: JSONObject) =
        usernames.toSet().forEach { publish(userChannel(it), event) }

    /** True while the user has at least one global stream open. */
    fun isOnline(username: String): Boolean = subs[userChannel(username)]?.isNotEmpty() == true

    /** Ends the streams opened with this session cookie (logout). */
    fun closeSession(token: String) =
        subs.values.forEach { list -> list.filter { it.token == token }.forEach { it.queue.offer(CLOSE) } }

    fun closeAll() = subs.values.forEach { list -> list.forEach { it.queue.offer(CLOSE) } }
}
