/*
 * Runs queued attachment downloads inside a foreground service, with at most one drain coroutine
 * at a time. Each start command, and each time the network comes back, calls launchDrain. If no
 * drain is running, it starts a coroutine that claims and processes jobs until none can be
 * claimed; otherwise it sets requestedWhileRunning so the running loop takes the newer start id.
 * When only work waiting for network or retry is left, a connectivity callback is registered.
 * Otherwise the service leaves the foreground and stops with the latest start id. SnapshotNotifier
 * throttles progress notifications.
 */
package top.aldavo.app.core

import android.annotation.SuppressLint
import android.app.NotificationManager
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
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AttachmentDownloadService : Service() {

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others. The whole scope is
     * cancelled in onDestroy.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards running, requestedWhileRunning and latestStartId together, so that launchDrain can
     * check and launch as one step.
     */
    private val runningLock = Any()
    @Volatile private var running: Job? = null
    /**
     * Set when a drain is requested while one is active. The loop reads and clears it after each
     * job.
     */
    private var requestedWhileRunning = false
    private var lastNotificationAt = 0L
    private var latestStartId = 0
    @Volatile private var callbackRegistered = false
    private lateinit var connectivity: ConnectivityManager

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // 网络可用后稍等片刻，再恢复等待网络的任务并重新排空队列
            serviceScope.launch {
                delay(150)
                AttachmentDownloadQueue.resumeWaitingNetwork()
                // The network callback has no start id of its own, so it reuses the newest one
                // recorded.
                val startId = synchronized(runningLock) { latestStartId }
                launchDrain(startId)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        DownloadNotification.channel(this)
        val notification = DownloadNotification.build(this, null)
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        connectivity = getSystemService(ConnectivityManager::class.java)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // maxOf keeps the stored id from ever moving backwards.
        synchronized(runningLock) { latestStartId = maxOf(latestStartId, startId) }
        // stopSelfResult stops the service only if startId is the newest start. START_NOT_STICKY
        // asks the system not to recreate it.
        if (!Session.isLoggedIn() || !AttachmentDownloadQueue.hasRunnableWork()) {
            stopSelfResult(startId)
            return START_NOT_STICKY
        }
        launchDrain(startId)
        return START_STICKY
    }

    /**
     * Called when the dataSync foreground time limit is reached. Active work is stopped through
     * the queue, and the drain job is taken out under the lock and cancelled outside it.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        Log.w(TAG, "dataSync 前台服务达到系统时限，保留任务待恢复")
        AttachmentDownloadQueue.stopActiveForSystem()
        // Clearing running here lets a later launchDrain start a fresh coroutine.
        val job = synchronized(runningLock) {
            requestedWhileRunning = false
            running.also { running = null }
        }
        job?.cancel()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelfResult(startId)
    }

    override fun onDestroy() {
        AttachmentDownloadQueue.stopActiveForSystem()
        val job = synchronized(runningLock) {
            requestedWhileRunning = false
            running.also { running = null }
        }
        job?.cancel()
        if (callbackRegistered) runCatching { connectivity.unregisterNetworkCallback(networkCallback) }
        serviceScope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun launchDrain(startId: Int) {
        val job = synchronized(runningLock) {
            latestStartId = maxOf(latestStartId, startId)
            val current = running
            // A second request launches nothing. It only raises the flag for the running loop.
            if (current?.isActive == true) {
                requestedWhileRunning = true
                return
            }
            requestedWhileRunning = false
            // The coroutine is LAZY so that it is stored in running under the lock before it can
            // execute. It is started after the lock is released.
            serviceScope.launch(start = CoroutineStart.LAZY) {
                val notifier = SnapshotNotifier(this@AttachmentDownloadService, this)
                var currentStartId = startId
                do {
                    val jobId = AttachmentDownloadQueue.claimNext { snapshot -> notifier(snapshot) }
                    if (jobId == null) {
                        if (AttachmentDownloadQueue.hasWaitingOrRetryableWork()) {
                            // The coroutine ends here, but the service stays in the foreground.
                            // onAvailable launches a new drain.
                            registerNetworkCallback()
                        } else {
                            stopAfterDrain(currentStartId)
                        }
                        return@launch
                    }
                    AttachmentDownloadQueue.processClaimed(jobId) { snapshot -> notifier(snapshot) }
                    // Suppose a drain starts with id 1 and ids 2 and 3 arrive during a job.
                    // latestStartId becomes 3, the next pass uses 3, and the final
                    // stopSelfResult(3) matches.
                    val nextStartId = synchronized(runningLock) {
                        if (requestedWhileRunning) {
                            requestedWhileRunning = false
                            // The stop id moves to the newest start id the service was given, so
                            // the final stopSelfResult matches it. A request from the network
                            // callback brings no new start id and leaves it as it is.
                            latestStartId
                        } else {
                            null
                        }
                    }
                    currentStartId = nextStartId ?: currentStartId
                    // Claims again until nothing is left: jobs queued before this start, or put
                    // back for a retry, have no start request of their own.
                } while (true)
            }.also { running = it }
        }
        job.start()
    }

    private fun stopAfterDrain(currentStartId: Int) {
        if (Build.VERSION.SDK_INT >= 24) {
            // DETACH leaves the last notification on screen after the service leaves the
            // foreground.
            stopForeground(STOP_FOREGROUND_DETACH)
        } else {
            @Suppress("DEPRECATION")
            stopForeground(false)
        }
        // If a newer start id arrived after this one was taken, stopSelfResult does nothing and
        // the service keeps running.
        stopSelfResult(currentStartId)
    }

    @SuppressLint("MissingPermission")
    private fun registerNetworkCallback() {
        // The callback is registered at most once and stays registered until onDestroy.
        if (callbackRegistered) return
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        runCatching {
            connectivity.registerNetworkCallback(request, networkCallback)
            callbackRegistered = true
        }.onFailure { error ->
            Log.w(TAG, "监听网络恢复失败，等待下次调度", error)
            // On failure, stopSelf ends the service whatever start ids are outstanding.
            stopSelf()
        }
    }

    private class SnapshotNotifier(
        private val service: AttachmentDownloadService,
        private val scope: CoroutineScope,
    ) : (AttachmentDownloadSnapshot) -> Unit {
        override fun invoke(snapshot: AttachmentDownloadSnapshot) {
            val now = System.currentTimeMillis()
            // An active snapshot refreshes the shared notification at most every 500 ms, except at
            // 100 percent. For example, updates at 0, 200 and 600 ms post only at 0 and 600. An
            // inactive snapshot posts a terminal notification.
            if (snapshot.isActive &&
                (now - service.lastNotificationAt >= 500 || snapshot.progress >= 100)
            ) {
                service.lastNotificationAt = now
                // A failure to post a notification is swallowed so the download goes on.
                runCatching {
                    service.getSystemService(NotificationManager::class.java).notify(
                        NOTIFICATION_ID,
                        DownloadNotification.build(service, snapshot),
                    )
                }
            } else if (!snapshot.isActive) {
                DownloadNotification.postTerminal(service, snapshot)
            }
        }
    }

    private companion object {
        const val TAG = "DownloadScheduler"
        /**
         * The foreground notification and the progress updates share this id, so each update
         * replaces the last.
         */
        const val NOTIFICATION_ID = 3043
    }
}
