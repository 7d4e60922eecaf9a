/*
 * Streams server-sent events for one room, parses each event body as JSON and hands its "type"
 * string and the object to the handler on the main thread. Every successful open also posts
 * onReconnect to the main thread. When the current connection closes or fails, a single reconnect
 * is scheduled three seconds later. Callbacks from a replaced connection are ignored by comparing
 * their captured generation with the latest one. After close(), no further handler, onReconnect or
 * reconnect call runs.
 */
package top.aldavo.app.ui.chat

import android.os.Handler
import android.os.Looper
import java.net.URLEncoder
import okhttp3.Request
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import org.json.JSONObject
import top.aldavo.app.core.Api

/** 房间 SSE 事件流：GET /api/rooms/{name}/stream。
 *  事件携带通用 "type" 字段，作为 handler 的第一参数下发。 */
class RoomStream(
    private val roomName: String,
    private val handler: (type: String, payload: JSONObject) -> Unit,
    private val onReconnect: () -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())
    private var es: EventSource? = null
    private var reconnectRunnable: Runnable? = null
    @Volatile private var closed = false
    /** Bumped by each connect(), so a replaced source's late close or failure is ignored. */
    @Volatile private var generation = 0
    /**
     * Set true in onOpen; set false whenever a reconnect is scheduled or the source is cancelled.
     */
    @Volatile var isConnected = false
        private set

    fun connect() {
        if (closed) return
        // Bumping before cancelling the old source means any close or failure that the cancel
        // causes sees a stale generation and schedules nothing.
        val current = ++generation
        disconnectSource()
        // URLEncoder uses form encoding, which turns spaces into "+", so "my room" would become
        // "my+room"; the replace turns it into "my%20room" for a path segment.
        val url = Api.BASE + "/api/rooms/" + URLEncoder.encode(roomName, "UTF-8").replace("+", "%20") + "/stream"
        val factory = EventSources.createFactory(Api.sseClient)
        es = factory.newEventSource(Request.Builder().url(url).build(), object : EventSourceListener() {
            override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                // Event bodies that are not valid JSON are dropped without notice.
                val payload = runCatching { JSONObject(data) }.getOrNull() ?: return
                // A payload without a "type" field is still delivered, with an empty type.
                val evtType = payload.optString("type")
                if (closed) return
                // Checked again inside the post because close() may run after posting but before
                // the handler runs.
                main.post { if (!closed) handler(evtType, payload) }
            }
            override fun onOpen(eventSource: EventSource, response: Response) {
                isConnected = true
                if (!closed) main.post { if (!closed) onReconnect() }
            }
            override fun onClosed(eventSource: EventSource) { if (current == generation) scheduleReconnect() }
            override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                if (current == generation) scheduleReconnect()
            }
        })
    }

    private fun scheduleReconnect() {
        isConnected = false
        // The pending-runnable check keeps failure and close together from queuing two reconnects.
        if (closed || reconnectRunnable != null) return
        // Cleared before connect() so that a failure of the new connection can schedule another
        // retry.
        val r = Runnable { reconnectRunnable = null; connect() }
        reconnectRunnable = r
        main.postDelayed(r, 3000)
    }

    private fun disconnectSource() {
        isConnected = false
        es?.cancel()
        es = null
    }

    fun close() {
        closed = true
        // Drops a queued retry so that connect() is not called after closing.
        reconnectRunnable?.let(main::removeCallbacks)
        reconnectRunnable = null
        disconnectSource()
    }
}
