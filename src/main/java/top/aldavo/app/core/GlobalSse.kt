/*
 * Keeps one server-sent-event stream open between start() and stop(). start() calls connect(), and
 * the stream's onClosed and onFailure callbacks call scheduleReconnect(), whose delayed task on
 * the scheduler thread calls connect() again. Each connect() captures the current generation, so
 * callbacks, queued events and retries from a stream opened before the latest stop() are ignored.
 * init() must run before any event reaches default handling, because the lateinit app is read
 * there.
 */
package top.aldavo.app.core

import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.Request
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import org.json.JSONObject

/**
 * 全局实时事件通道 /api/stream。
 * 用单个 EventSource + 自动重连（失败后 3/6/9…最大 30s），调用 stop() 时断开。
 * 事件会先 post 到主线程，再分发给当前注册的页面监听器；无监听器处理时交给默认处理。
 */
object GlobalSse {

    interface Listener {
        /** 返回 true 表示事件已处理，调用方不再做默认处理 */
        fun onEvent(event: JSONObject): Boolean
    }

    private lateinit var app: Context
    /**
     * Guarded by its own monitor rather than GlobalSse's; add, remove and the per-event snapshot
     * all lock on this set.
     */
    private val listeners = mutableSetOf<Listener>()

    fun init(context: Context) {
        app = context.applicationContext
    }

    fun addListener(l: Listener) {
        synchronized(listeners) { listeners.add(l) }
    }

    fun removeListener(l: Listener) {
        synchronized(listeners) { listeners.remove(l) }
    }

    @Volatile
    private var running = false
    /**
     * Bumped by stop(). A source reports its close or failure only if no stop() came since it
     * connected: stop() cancels the source, and that cancel arrives later through onFailure, when
     * start() may already have opened a new stream.
     */
    @Volatile
    private var generation = 0
    private var eventSource: EventSource? = null
    private var reconnectAttempts = 0
    private var reconnectTask: ScheduledFuture<*>? = null
    private val scheduler = Executors.newSingleThreadScheduledExecutor()

    @Synchronized
    fun start() {
        // A second start() while running returns here, so it never opens a second stream.
        if (running) return
        running = true
        reconnectAttempts = 0
        connect()
    }

    @Synchronized
    fun stop() {
        running = false
        // The bump comes before the cancel, so the onFailure that the cancel later triggers sees a
        // stale generation and neither reconnects nor calls stop() again.
        generation++
        reconnectTask?.cancel(true)
        reconnectTask = null
        eventSource?.cancel()
        eventSource = null
    }

    private fun connect() {
        if (!running) return
        val current = generation
        val request = Request.Builder().url(Api.BASE + "/api/stream").build()
        val source = EventSources.createFactory(Api.sseClient).newEventSource(
            request,
            object : EventSourceListener() {
                override fun onOpen(eventSource: EventSource, response: Response) {
                    // A successful open resets the backoff, so the next drop waits 3s again rather
                    // than continuing the old series.
                    synchronized(GlobalSse) { reconnectAttempts = 0 }
                }

                override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                    // Data that is not a JSON object is dropped without reaching any listener.
                    val event = try { JSONObject(data) } catch (_: Exception) { return }
                    // 拷贝快照：监听器回调里可能 add/remove 自己，避免并发修改异常
                    val snapshot = synchronized(listeners) { listeners.toList() }
                    Ui.runOnMain {
                        // Events that were queued before stop(), or that come from a source a
                        // stop() replaced, are dropped once they reach the main thread.
                        if (!running || current != generation) return@runOnMain
                        // Every listener in the snapshot gets the event; handled becomes true if
                        // any one of them returns true.
                        var handled = false
                        for (l in snapshot) {
                            // A listener that throws is skipped, so the listeners after it still
                            // run.
                            try {
                                if (l.onEvent(event)) handled = true
                            } catch (_: Exception) {
                            }
                        }
                        if (!handled) GlobalEvents.handleDefault(app, event)
                    }
                }

                override fun onClosed(eventSource: EventSource) {
                    // No generation check here; scheduleReconnect does it with the captured value.
                    scheduleReconnect(current)
                }

                override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                    if (current != generation) return
                    // 401/403：停止重连
                    if (response?.code == 401 || response?.code == 403) {
                        // stop() bumps the generation, so no retry is queued and the stream stays
                        // down until start() is called again.
                        stop()
                    } else {
                        scheduleReconnect(current)
                    }
                }
            }
        )
        // connect() itself runs without the lock when called from the scheduler. If stop() ran
        // while the source was being built, running is now false and the new source is cancelled
        // here rather than stored.
        synchronized(this) {
            if (running) {
                eventSource = source
            } else {
                source.cancel()
            }
        }
    }

    @Synchronized
    private fun scheduleReconnect(sourceGeneration: Int) {
        if (!running || sourceGeneration != generation) return
        // While a retry is still pending, further calls add nothing, so there is at most one
        // queued reconnect.
        if (reconnectTask?.isDone == false) return
        reconnectAttempts += 1
        // Attempt 1 waits 3s and attempt 4 waits 12s; attempt 10 and every later attempt wait 30s.
        val delay = minOf(30L, reconnectAttempts * 3L)
        reconnectTask = scheduler.schedule({
            // A running task's future is not yet done, so clearing it first lets a fast failure of
            // the new connect() schedule a fresh retry.
            synchronized(this) { reconnectTask = null }
            // A stop() during the delay changes the generation, so the retry is skipped.
            if (sourceGeneration == generation) connect()
        }, delay, TimeUnit.SECONDS)
    }
}
