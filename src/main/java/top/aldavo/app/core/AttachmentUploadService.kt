/*
 * Drains the attachment upload queue from a foreground service, with one drain coroutine at a
 * time. runningLock guards running, requestedWhileRunning and latestStartId. A request that
 * arrives during a drain only sets a flag, and the active loop then runs another pass. When jobs
 * wait for connectivity, a network callback restarts draining. Both onDestroy and onTimeout halt
 * the active upload and cancel the loop.
 */
package top.aldavo.app.core

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.IBinder
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * AttachmentUploadService：处理「前台上传」相关功能。
 *
 * 逻辑角色：Android 系统能力封装。
 */
class AttachmentUploadService : Service() {
    /**
     * SupervisorJob keeps one failed drain or callback coroutine from cancelling the scope;
     * onDestroy cancels the whole scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var connectivity: ConnectivityManager
    private val runningLock = Any()
    @Volatile private var running: Job? = null
    /**
     * Read and cleared under runningLock by the active loop to decide whether it runs one more
     * pass.
     */
    private var requestedWhileRunning = false
    /**
     * Highest startId seen, so stopSelfResult(latestStartId) matches the newest start command the
     * loop knows of.
     */
    private var latestStartId = 0
    @Volatile private var callbackRegistered = false
    internal var lastNotificationAt = 0L

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            serviceScope.launch {
                // 网络恢复后稍等片刻，再恢复等待网络的任务并重新排空队列。
                delay(150L)
                AttachmentUploadQueue.resumeWaitingNetwork()
                // Passing the stored startId keeps the callback's drain from lowering
                // latestStartId.
                val startId = synchronized(runningLock) { latestStartId }
                launchDrain(startId)
            }
        }
    }

    /**
     * 创建通知渠道并以前台服务方式启动，同时获取 ConnectivityManager。
     */
    override fun onCreate() {
        super.onCreate()
        UploadNotification.channel(this)
        val notification = UploadNotification.build(this, null)
        // Android 10 及以上以 dataSync 类型启动前台服务。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(UploadNotification.ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(UploadNotification.ID, notification)
        }
        connectivity = getSystemService(ConnectivityManager::class.java)
    }

    /**
     * 已登录且队列中有可运行任务时开始排空队列，否则停止服务。
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        synchronized(runningLock) { latestStartId = maxOf(latestStartId, startId) }
        // 在这里重新读取队列，没有可运行任务时停止服务，避免服务无限驻留。
        if (Session.isLoggedIn() && AttachmentUploadQueue.hasRunnableWork()) {
            launchDrain(startId)
            return START_STICKY
        }
        stopSelfResult(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * 停止当前上传、取消运行中的任务、注销网络回调并取消协程作用域。
     */
    override fun onDestroy() {
        AttachmentUploadQueue.stopActiveForSystem()
        val old = synchronized(runningLock) {
            // Clearing the flag before cancelling means a loop that reaches its check first exits
            // instead of draining again.
            requestedWhileRunning = false
            running.also { running = null }
        }
        old?.cancel()
        if (callbackRegistered) runCatching { connectivity.unregisterNetworkCallback(networkCallback) }
        serviceScope.cancel()
        super.onDestroy()
    }

    /**
     * 当 Android 的 dataSync 前台服务时限到达时由系统回调。
     *
     * 停止当前上传，保留分片等待续传，并移除前台通知后停止服务。
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        Log.w(TAG, "dataSync 前台服务达到系统时限，保留分片等待续传")
        AttachmentUploadQueue.stopActiveForSystem()
        val old = synchronized(runningLock) {
            requestedWhileRunning = false
            running.also { running = null }
        }
        old?.cancel()
        stopForeground(STOP_FOREGROUND_REMOVE)
        // Uses the startId the system passed in, so a newer start command keeps the service
        // running.
        stopSelfResult(startId)
    }

    /**
     * 串行排空上传队列；已有任务在运行时只标记需要再排空一轮。
     * @param startId 本次启动的 startId，用于记录最新的 startId。
     */

    private fun launchDrain(startId: Int) {
        val job = synchronized(runningLock) {
            latestStartId = maxOf(latestStartId, startId)
            // A live drain absorbs this request: the flag makes its loop run one more pass, and
            // the early return starts nothing.
            if (running?.isActive == true) {
                requestedWhileRunning = true
                return
            }
            requestedWhileRunning = false
            // With LAZY start, running is assigned inside the lock before the coroutine can run
            // and set running back to null itself.
            serviceScope.launch(start = CoroutineStart.LAZY) {
                while (true) {
                    when (AttachmentUploadQueue.drainInProcessQueue { AttachmentProgressListener(this@AttachmentUploadService, this) }) {
                        // Only jobs waiting for the network can be left: stay in the foreground
                        // until it comes back, else the work is done.
                        AttachmentDrainResult.Completed ->
                            if (AttachmentUploadQueue.hasWaitingNetwork()) registerNetworkCallback()
                            else stopSelfResult(latestStartId)
                        // Even after stopSelfResult the loop still reaches the flag check below,
                        // so a pending request can trigger another pass.
                        AttachmentDrainResult.NoRunnableWork, AttachmentDrainResult.MissingSession ->
                            stopSelfResult(latestStartId)
                    }
                    // Deciding and clearing running in one locked step means a new request cannot
                    // see an active job that is about to exit without draining.
                    val shouldStop = synchronized(runningLock) {
                        if (requestedWhileRunning) {
                            requestedWhileRunning = false
                            false
                        } else {
                            running = null
                            true
                        }
                    }
                    if (shouldStop) return@launch
                }
            }.also { running = it }
        }
        job.start()
    }

    /**
     * 注册网络恢复回调；注册失败时停止服务。
     */

    private fun registerNetworkCallback() {
        // Registers at most once per service instance; the callback stays registered until
        // onDestroy.
        if (callbackRegistered) return
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        runCatching {
            connectivity.registerNetworkCallback(request, networkCallback)
            // Set only after registration succeeds, so onDestroy unregisters only a callback that
            // was registered.
            callbackRegistered = true
        }.onFailure { error ->
            Log.w(TAG, "监听网络恢复失败，等待下次应用调度", error)
            stopSelf()
        }
    }

    private companion object { const val TAG = "UploadScheduler" }
}
