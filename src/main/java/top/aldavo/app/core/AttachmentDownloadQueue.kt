/*
 * Keeps a per-account queue of attachment downloads in memory and mirrors each job to its own JSON
 * file, so queued work survives process death and is reloaded by init. enqueue validates and
 * deduplicates a request, stores the job and asks DownloadTransferScheduler to run it. drain, or
 * the claimNext then processClaimed pair, takes queued jobs one at a time under drainMutex and
 * hands them to drainJob, while process downloads, verifies and optionally copies a file. Every
 * state change goes through update, which writes the job under diskLock and republishes the whole
 * list on snapshots. init must run first, since app and root are set only there.
 */
package top.aldavo.app.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AtomicFile
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import top.aldavo.app.ui.attachments.AttachmentImageActivity

/**
 * 附件列表的统一后台下载队列。
 * 任务按账号隔离持久化，支持取消、暂停与重试。
 */
object AttachmentDownloadQueue {
    /**
     * States are stored as these strings. Queued, downloading, saving and waiting_network count as
     * active. Complete, cancelled and expired are terminal, and update refuses to move a job out
     * of them. Failed and paused_auth are neither; they stay put until retry, cancel or a new
     * sign-in requeues them.
     */
    const val STATE_QUEUED = "queued"; const val STATE_DOWNLOADING = "downloading"; const val STATE_SAVING = "saving"
    const val STATE_COMPLETE = "complete"; const val STATE_FAILED = "failed"; const val STATE_CANCELLED = "cancelled"
    const val STATE_EXPIRED = "expired"; const val STATE_PAUSED_AUTH = "paused_auth"; const val STATE_WAITING_NETWORK = "waiting_network"
    /**
     * The open mode keeps the file only in the app cache. Public also copies it through
     * AttachmentClient.saveToPublic, and saf writes it to the user-chosen targetUri.
     */
    const val MODE_OPEN = "open"; const val MODE_PUBLIC = "public"; const val MODE_SAF = "saf"
    /**
     * handleFailure requeues failures with status 408, 429 or 500 and above this many times, then
     * marks the job failed.
     */
    private const val MAX_AUTO_RETRIES = 3
    /**
     * Seven days, or 604,800,000 ms. init deletes terminal job files whose last write is older
     * than this.
     */
    private const val TERMINAL_RETENTION_MS = 7L * 24L * 60L * 60L * 1000L
    /**
     * This is 8 MiB kept free beyond the attachment size: a 100 MiB attachment needs 108 MiB of
     * usable space before it is queued or fetched.
     */
    private const val SPACE_RESERVE = 8L * 1024L * 1024L
    private lateinit var app: Context
    private lateinit var root: File
    /**
     * Guards jobs and every job file write. jobs is a plain LinkedHashMap, so each read or change
     * of it takes this lock; publish and update take it as well.
     */
    private val diskLock = Any()
    /**
     * Serialises drain and claimNext, so only one caller picks a queued job at a time and two
     * workers never take the same one.
     */
    private val drainMutex = Mutex()
    private val jobs = LinkedHashMap<String, DownloadJob>()
    /**
     * Holds the time of the last progress write for each job id. progress uses it to write and
     * publish at most once every 750 ms.
     */
    private val lastPersistedAt = ConcurrentHashMap<String, Long>()
    /**
     * Holds running download tasks by job id. cancel, pauseForLogout and stopActiveForSystem
     * remove and cancel entries here to stop work in flight.
     */
    internal val activeTasks = ConcurrentHashMap<String, Deferred<Unit>>()
    private val _snapshots = MutableStateFlow<List<AttachmentDownloadSnapshot>>(emptyList())
    /**
     * Lists every loaded job of every account, newest first, and publish replaces the whole list
     * on each change.
     */
    val snapshots: StateFlow<List<AttachmentDownloadSnapshot>> = _snapshots.asStateFlow()
    private val activeStates = setOf(STATE_QUEUED, STATE_DOWNLOADING, STATE_SAVING, STATE_WAITING_NETWORK)
    private val terminalStates = setOf(STATE_COMPLETE, STATE_CANCELLED, STATE_EXPIRED)
    /**
     * Returns at once when already initialised, so repeated calls load the directory only once.
     */
    fun init(context: Context) {
        if (::app.isInitialized) return
        app = context.applicationContext
        root = File(app.filesDir, "attachment_download_queue").apply { mkdirs() }
        synchronized(diskLock) {
            // Each file holds one job. A file that fails to parse, through bad JSON or a missing
            // job_id, account or attachment_id, is logged and left on disk. A job caught
            // mid-download or mid-save is put back to queued with its error cleared and rewritten,
            // because no task runs for it any more.
            root.listFiles()?.filter { it.isFile }?.forEach { file ->
                runCatching { parseJob(JSONObject(file.readText(Charsets.UTF_8))) }
                    .onSuccess { job ->
                        if (job.state == STATE_DOWNLOADING || job.state == STATE_SAVING) { job.state = STATE_QUEUED; job.error = ""; persist(job) }
                        // Age comes from the file's modification time, which each persist moves
                        // forward. A complete job last written eight days ago is deleted, while
                        // one written yesterday is loaded.
                        if (job.state in terminalStates && System.currentTimeMillis() - file.lastModified() > TERMINAL_RETENTION_MS) { file.delete() } else { jobs[job.jobId] = job }
                    }
                    .onFailure { Log.e("AttachmentDownload", "保留无法解析的下载任务: ${file.absolutePath}", it) }
            }
        }
        // Publishes after loading so collectors see the restored jobs.
        publish()
    }
    /**
     * Returns the snapshot of either a reused matching job or a new one, and throws on bad input,
     * missing sign-in, an unavailable attachment or too little space.
     */
    fun enqueue(meta: JSONObject, mode: String, targetUri: String = ""): AttachmentDownloadSnapshot {
        check(::app.isInitialized) { "下载队列尚未初始化" }
        val account = Session.username.ifBlank { throw IllegalStateException("请先登录") }
        if (mode !in setOf(MODE_OPEN, MODE_PUBLIC, MODE_SAF)) throw IllegalArgumentException("不支持的下载目标")
        if (mode == MODE_SAF && targetUri.isBlank()) throw IllegalArgumentException("请先选择保存位置")
        val attachmentId = meta.optString("id").ifBlank { error("附件标识不完整") }
        val cached = AttachmentClient.cachedFile(app, meta, false)
        // The attachment counts as unavailable when its state is expired or cancelled, or its
        // expires_at is at or before now. Such a request still passes when a cached copy already
        // exists.
        val expired = meta.optString("state").lowercase() in setOf("expired", "cancelled") ||
            Ui.parseIso(meta.optString("expires_at"))?.time?.let { it <= System.currentTimeMillis() } == true
        check(cached != null || !expired) { if (meta.optString("state") == "cancelled") "附件已取消" else "附件已过期" }
        // Takes the newest job with the same account, attachment and mode, and for saf the same
        // target uri. That job is reused unless it ended cancelled, expired or complete. A
        // complete open-mode job is still reused, since its cached file can be opened again.
        val existing = synchronized(diskLock) { jobs.values.filter { it.account == account && it.attachmentId == attachmentId && it.mode == mode && (mode != MODE_SAF || it.targetUri == targetUri) }.maxByOrNull { it.createdAt } }
            ?.takeIf { it.state !in setOf(STATE_CANCELLED, STATE_EXPIRED, STATE_COMPLETE) || (mode == MODE_OPEN && it.state == STATE_COMPLETE) }
        if (existing != null) {
            // A failed or auth-paused match is requeued with its retry count reset, rather than
            // being duplicated.
            if (existing.state == STATE_FAILED || existing.state == STATE_PAUSED_AUTH) retry(existing.jobId)
            // A job still waiting may have missed its schedule; scheduling again is harmless.
            else if (existing.state in activeStates) runCatching { DownloadTransferScheduler.schedule(app) }
            return snapshot(existing)
        }
        // size is -1 when meta has none, and the space check below runs only for positive sizes.
        val size = meta.optLong("size", -1L)
        if (size > 0L && AttachmentClient.cacheRoot(app, account, attachmentId).usableSpace < size + SPACE_RESERVE) {
            val name = meta.optString("name"); throw IllegalStateException("应用存储空间不足，无法下载 ${name.ifBlank { "附件" }}")
        }
        // safeName cleans the name, and the hash is lowercased. total starts at the known size, or
        // at 0 when the size is unknown.
        val job = DownloadJob(UUID.randomUUID().toString(), account, attachmentId, safeName(meta.optString("name").ifBlank { "attachment" }), meta.optString("mime").ifBlank { "application/octet-stream" }, size, meta.optString("sha256").lowercase(), meta.optString("expires_at"), mode, targetUri, System.currentTimeMillis(), STATE_QUEUED, total = size.coerceAtLeast(0L))
        // The job is stored in memory and on disk before anything is published, so no snapshot
        // shows a job that a restart would lose.
        synchronized(diskLock) { jobs[job.jobId] = job; persist(job) }
        publish()
        // A scheduling failure is only logged. The job stays persisted as queued, and a later
        // enqueue of the same attachment reschedules it.
        runCatching { DownloadTransferScheduler.schedule(app) }.onFailure { Log.w("AttachmentDownload", "后台下载调度失败，任务已保留", it) }
        return snapshot(job)
    }
    /**
     * Returns the newest job of any mode for this attachment and the current account. It returns
     * null when signed out or when the id is blank.
     */
    fun latestFor(attachmentId: String): AttachmentDownloadSnapshot? {
        val account = Session.username.takeIf { it.isNotBlank() && attachmentId.isNotBlank() } ?: return null
        val job = synchronized(diskLock) { jobs.values.filter { it.account == account && it.attachmentId == attachmentId }.maxByOrNull { it.createdAt } }
        return job?.let(::snapshot)
    }
    fun snapshot(jobId: String): AttachmentDownloadSnapshot? = synchronized(diskLock) { jobs[jobId] }?.let(::snapshot)
    /**
     * Only the owning account may retry, and only from failed or paused_auth; jobs in other states
     * are left as they are. Resetting the attempt counter restores all three automatic retries.
     */
    fun retry(jobId: String) {
        val job = synchronized(diskLock) { jobs[jobId] } ?: return
        if (job.account == Session.username && job.state in setOf(STATE_FAILED, STATE_PAUSED_AUTH)) {
            update(job, STATE_QUEUED, resetAttempt = true); runCatching { DownloadTransferScheduler.schedule(app) }
        }
    }
    /**
     * Any non-terminal job of the signed-in account can be cancelled, including failed and paused
     * ones. The cancelled state is written before the task is cancelled. Because cancelled is
     * terminal, any later update from the running task is ignored.
     */
    fun cancel(jobId: String) {
        val job = synchronized(diskLock) { jobs[jobId] } ?: return
        if (job.account == Session.username && job.state !in terminalStates) { update(job, STATE_CANCELLED, "已取消"); activeTasks.remove(jobId)?.cancel() }
    }
    /**
     * Moves each active job of the given account, including those waiting for network, to
     * paused_auth and cancels its running task. Failed jobs are left unchanged.
     */
    fun pauseForLogout(account: String) {
        if (account.isBlank()) return
        val targets = synchronized(diskLock) { jobs.values.filter { it.account == account && it.state in activeStates } }
        targets.forEach { update(it, STATE_PAUSED_AUTH, "账号已退出，重新登录后可继续"); activeTasks.remove(it.jobId)?.cancel() }
    }
    /**
     * Requeues the signed-in account's paused_auth jobs with fresh attempt counts, and schedules
     * only when some job is active.
     */
    fun resumeForSignedInAccount() {
        val account = Session.username.takeIf { it.isNotBlank() } ?: return
        synchronized(diskLock) { jobs.values.filter { it.account == account } }
            .filter { it.state == STATE_PAUSED_AUTH }
            .forEach { update(it, STATE_QUEUED, resetAttempt = true) }
        if (hasRunnableWork()) runCatching { DownloadTransferScheduler.schedule(app) }
    }

    /**
     * Waiting jobs return to queued with their attempt count kept. This method schedules nothing
     * itself.
     */
    fun resumeWaitingNetwork() {
        val account = Session.username.takeIf { it.isNotBlank() } ?: return
        synchronized(diskLock) { jobs.values.filter { it.account == account } }
            .filter { it.state == STATE_WAITING_NETWORK }
            .forEach { update(it, STATE_QUEUED) }
    }

    fun hasWaitingNetwork(): Boolean {
        val account = Session.username.takeIf { it.isNotBlank() } ?: return false
        return synchronized(diskLock) { jobs.values.any { it.account == account && it.state == STATE_WAITING_NETWORK } }
    }

    /** Nothing is claimable but jobs wait for the network: the service stays and listens. */
    fun hasWaitingOrRetryableWork(): Boolean = hasWaitingNetwork()

    /**
     * Active includes waiting_network, so this returns true even when every job is only waiting
     * for the network.
     */
    fun hasRunnableWork(): Boolean {
        val account = Session.username.takeIf { it.isNotBlank() } ?: return false
        return synchronized(diskLock) { jobs.values.any { it.account == account && it.state in activeStates } }
    }

    /**
     * Sums, over active jobs, the expected size (or total) minus the bytes done, counting each
     * size as at least 1. The result is at least 1, and exactly 1 when signed out. For example, a
     * 1000-byte job with 400 done plus a job of unknown size with total 0 gives 600 + 1 = 601.
     */
    fun estimatedRemainingBytes(): Long {
        val account = Session.username.takeIf { it.isNotBlank() } ?: return 1L
        return synchronized(diskLock) {
            jobs.values.filter { it.account == account && it.state in activeStates }.sumOf {
                ((it.expectedSize.takeIf { size -> size > 0L } ?: it.total).coerceAtLeast(1L) - it.bytes.coerceAtLeast(0L))
            }.coerceAtLeast(1L)
        }
    }

    /**
     * Rereads the signed-in account on every turn, so a logout between jobs ends the loop. The
     * return value tells whether active work remains, such as jobs waiting for the network.
     */
    suspend fun drain(onProgress: (AttachmentDownloadSnapshot) -> Unit = {}): Boolean = drainMutex.withLock {
        while (coroutineContext.isActive) {
            val account = Session.username.takeIf { it.isNotBlank() } ?: break
            val next = nextQueued(account) ?: break
            // coroutineScope returns only after every child that drainJob starts has finished, so
            // jobs run strictly one after another.
            coroutineScope { drainJob(next, onProgress) }
        }
        hasRunnableWork()
    }

    /** For the foreground service: marks the oldest queued job downloading and returns its id. */
    suspend fun claimNext(onProgress: (AttachmentDownloadSnapshot) -> Unit): String? = drainMutex.withLock {
        val account = Session.username.takeIf { it.isNotBlank() } ?: return@withLock null
        val next = nextQueued(account) ?: return@withLock null
        // Marking the job downloading under the mutex is what claims it. nextQueued sees only
        // queued jobs, so the next claimNext moves on to another job.
        update(next, STATE_DOWNLOADING, onProgress = onProgress)
        next.jobId
    }

    /** Runs a job claimNext handed out, registered so cancel and logout can stop it. */
    suspend fun processClaimed(jobId: String, onProgress: (AttachmentDownloadSnapshot) -> Unit) {
        // Does nothing unless the job is still downloading. A job cancelled or paused between
        // claimNext and this call is skipped.
        val job = synchronized(diskLock) { jobs[jobId] }?.takeIf { it.state == STATE_DOWNLOADING } ?: return
        coroutineScope { drainJob(job, onProgress) }
    }

    /**
     * Picks one queued job of the account through the comparator chain, and drain and claimNext
     * run that job next.
     */
    private fun nextQueued(account: String): DownloadJob? = synchronized(diskLock) {
        jobs.values.filter { it.account == account && it.state == STATE_QUEUED }
            .minWithOrNull(JobIdTieBreakComparator(DrainCreatedAtComparator()))
    }

    // drain's first pass; drain uses nextQueued and drainJob (DrainJob.kt).
    private suspend fun drainInOrder(onProgress: (AttachmentDownloadSnapshot) -> Unit): Boolean = drainMutex.withLock {
        while (coroutineContext.isActive) {
            val account = Session.username.takeIf { it.isNotBlank() } ?: break
            val next = synchronized(diskLock) { jobs.values.filter { it.account == account && it.state == STATE_QUEUED }.minWithOrNull(compareBy({ it.createdAt }, { it.jobId })) } ?: break
            coroutineScope { drainJob(next, onProgress) }
        }
        hasRunnableWork()
    }

    /**
     * Puts the signed-in account's downloading and saving jobs back to queued so a later run
     * restarts them. It then cancels and forgets every registered task, whatever its account.
     */
    fun stopActiveForSystem() {
        val account = Session.username
        synchronized(diskLock) { jobs.values.filter { it.account == account && it.state in setOf(STATE_DOWNLOADING, STATE_SAVING) } }
            .forEach { update(it, STATE_QUEUED) }
        activeTasks.values.forEach { it.cancel() }; activeTasks.clear()
    }
    fun openCompleted(context: Context, jobId: String) {
        val job = synchronized(diskLock) { jobs[jobId] } ?: return
        // Opening is refused with a toast unless the job's own account is signed in. When
        // openIntent returns null, for example because the cached file is gone, nothing happens.
        if (Session.username.isBlank() || job.account != Session.username) { Ui.toast(context, "请登录下载该文件的账号后再打开"); return }
        openIntent(context, jobId)?.let { AttachmentClient.startView(context, it) }
    }
    /**
     * What opening a finished job starts: the saved copy, the image viewer, or another app for
     * the cached file. Notifications use it directly, since a receiver may not start activities.
     */
    internal fun openIntent(context: Context, jobId: String): Intent? {
        val job = synchronized(diskLock) { jobs[jobId] } ?: return null
        // A saved copy comes first: public and saf jobs set resultUri on success. Open-mode jobs
        // fall back to the cached file, and a missing file gives null.
        return when {
            job.resultUri.isNotBlank() -> AttachmentClient.viewIntent(Uri.parse(job.resultUri), job.mime)
            // Images open in the in-app viewer with their metadata and local path.
            // FLAG_ACTIVITY_NEW_TASK is added because the context may not be an activity.
            job.localPath.isNotBlank() -> File(job.localPath).takeIf(File::exists)?.let { file ->
                if (job.mime.startsWith("image/")) AttachmentImageActivity.intent(context, JSONObject().put("id", job.attachmentId).put("name", job.name).put("mime", job.mime).put("size", job.expectedSize).put("sha256", job.expectedSha256).put("expires_at", job.expiresAt).put("local_path", file.absolutePath))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                else AttachmentClient.viewIntent(AttachmentClient.fileUri(context, file), job.mime)
            }
            else -> null
        }
    }
    // openCompleted's first opening; openCompleted uses openIntent.
    private fun openInPlace(context: Context, job: DownloadJob) {
        when {
            job.resultUri.isNotBlank() -> AttachmentClient.openUri(context, Uri.parse(job.resultUri), job.mime)
            job.localPath.isNotBlank() -> File(job.localPath).takeIf(File::exists)?.let { file ->
                if (job.mime.startsWith("image/")) AttachmentImageActivity.start(context, JSONObject().put("id", job.attachmentId).put("name", job.name).put("mime", job.mime).put("size", job.expectedSize).put("sha256", job.expectedSha256).put("expires_at", job.expiresAt).put("local_path", file.absolutePath))
                else AttachmentClient.openFile(context, file, job.mime)
            }
        }
    }
    // process's first download call; process passes a ProcessProgressForwarder instead.
    private suspend fun downloadWithProgress(job: DownloadJob, remote: JSONObject, onProgress: (AttachmentDownloadSnapshot) -> Unit): File {
        return AttachmentClient.ensureCached(app, remote, false) { done, total -> progress(job, done, total, onProgress) }
    }
    /**
     * A CancellationException is rethrown, so a stopped coroutine is not recorded as a failure.
     * Every other exception is classified by handleFailure.
     */
    internal suspend fun process(job: DownloadJob, onProgress: (AttachmentDownloadSnapshot) -> Unit) {
        try {
            update(job, STATE_DOWNLOADING, onProgress = onProgress)
            // This builds metadata in the shape AttachmentClient expects for a server attachment,
            // pointing at the attachment's API path.
            val remote = JSONObject()
                .put("id", job.attachmentId)
                .put("name", job.name)
                .put("mime", job.mime)
                .put("size", job.expectedSize)
                .put("sha256", job.expectedSha256)
                .put("expires_at", job.expiresAt)
                .put("download_url", "/api/attachments/${job.attachmentId}")
            // A cached copy is reused only when it passes verify. A mismatched copy is deleted and
            // fetched again.
            var file = AttachmentClient.cachedFile(app, remote)
            if (file != null && !verify(file, job)) { file.delete(); file = null }
            if (file == null) {
                // Throws instead of waiting. A plain exception like this one reaches
                // handleFailure's else branch and fails the job without an automatic retry.
                if (job.expectedSize > 0L && AttachmentClient.cacheRoot(app, job.account, job.attachmentId).usableSpace < job.expectedSize + SPACE_RESERVE) throw IllegalStateException("应用存储空间不足")
                file = AttachmentClient.ensureCached(app, remote, false, ProcessProgressForwarder(job, onProgress))
                // A fresh download that fails verify is deleted, and the job fails without an
                // automatic retry.
                if (!verify(file, job)) { file.delete(); throw IllegalStateException("下载文件校验失败") }
            }
            job.localPath = file.absolutePath
            // force skips the 750 ms throttle, so the stored byte count matches the full file
            // before saving starts.
            progress(job, file.length(), file.length(), onProgress, force = true)
            // Open mode needs no further step once the file is cached.
            when (job.mode) {
                // The saving state is persisted before the copy, and resultUri is set only after
                // the copy returns.
                MODE_PUBLIC -> { update(job, STATE_SAVING, onProgress = onProgress); job.resultUri = AttachmentClient.saveToPublic(app, file, job.name, job.mime).toString() }
                MODE_SAF -> { update(job, STATE_SAVING, onProgress = onProgress); saveToSaf(job, file); job.resultUri = job.targetUri }
            }
            // If the job was cancelled meanwhile, this complete update is ignored because
            // cancelled is terminal.
            job.attempt = 0; update(job, STATE_COMPLETE, onProgress = onProgress)
        } catch (ce: CancellationException) { throw ce }
        catch (error: Exception) { handleFailure(job, error, onProgress) }
    }
    private suspend fun handleFailure(job: DownloadJob, error: Exception, onProgress: (AttachmentDownloadSnapshot) -> Unit) {
        // Only an ApiException carries a status. Status -1 is treated as no network, and any other
        // exception type falls to else and fails.
        when ((error as? ApiException)?.status) {
            -1 -> update(job, STATE_WAITING_NETWORK, "等待网络连接", onProgress = onProgress)
            401, 403 -> update(job, STATE_PAUSED_AUTH, "登录状态已失效，重新登录后可继续", onProgress = onProgress)
            410 -> update(job, STATE_EXPIRED, "附件已过期，无法下载", onProgress = onProgress)
            // Each retry waits 1 shl attempt seconds after requeueing the job: attempts 1, 2 and 3
            // wait 2, 4 and 8 s. The fourth such failure marks the job failed.
            408, 429, in 500..Int.MAX_VALUE -> {
                job.attempt++
                if (job.attempt <= MAX_AUTO_RETRIES) { update(job, STATE_QUEUED, "第 ${job.attempt} 次重试", onProgress = onProgress); delay((1L shl job.attempt) * 1_000L); return }
                update(job, STATE_FAILED, error.message ?: "下载失败", onProgress = onProgress)
            }
            else -> update(job, STATE_FAILED, error.message ?: "下载失败", onProgress = onProgress)
        }
    }
    /**
     * Checks for cancellation before each buffer. A null output stream throws. Any failure,
     * cancellation included, deletes the target through the content resolver, ignores an error
     * from that delete and rethrows.
     */
    private suspend fun saveToSaf(job: DownloadJob, source: File) {
        val uri = Uri.parse(job.targetUri)
        try {
            app.contentResolver.openOutputStream(uri, "w")?.use { output ->
                source.inputStream().buffered().use { input ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) { currentCoroutineContext().ensureActive(); val read = input.read(buffer); if (read < 0) break; output.write(buffer, 0, read) }
                }
            } ?: throw IllegalStateException("无法写入所选位置")
        } catch (error: Exception) { runCatching { app.contentResolver.delete(uri, null, null) }; throw error }
    }
    /**
     * Size is checked only when expectedSize is non-negative: -1 means unknown, and 0 requires an
     * empty file. The hash is checked only when one was given, and lowercase hex is compared
     * ignoring case.
     */
    private fun verify(file: File, job: DownloadJob): Boolean {
        if (!file.exists()) return false
        if (job.expectedSize >= 0L && file.length() != job.expectedSize) return false
        if (job.expectedSha256.isBlank()) return true
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input -> val buffer = ByteArray(DEFAULT_BUFFER_SIZE); while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) } }
        return digest.digest().joinToString("") { "%02x".format(it) }.equals(job.expectedSha256, ignoreCase = true)
    }
    /**
     * Negative byte counts are clamped to 0, and total changes only when positive. The first call
     * for a job always writes, since the stored time defaults to 0; after that, a call 300 ms
     * later is skipped and one 800 ms later is written.
     */
    internal fun progress(job: DownloadJob, bytes: Long, total: Long, onProgress: (AttachmentDownloadSnapshot) -> Unit, force: Boolean = false) {
        job.bytes = bytes.coerceAtLeast(0L); if (total > 0L) job.total = total
        val now = System.currentTimeMillis(); val previous = lastPersistedAt[job.jobId] ?: 0L
        if (force || now - previous >= 750L) { lastPersistedAt[job.jobId] = now; synchronized(diskLock) { persist(job) }; publish(job, onProgress) }
    }
    private fun update(job: DownloadJob, state: String, error: String = "", resetAttempt: Boolean = false, onProgress: (AttachmentDownloadSnapshot) -> Unit = {}) {
        synchronized(diskLock) {
            // Terminal states are sticky. A same-state update still passes, and a refused update
            // neither persists nor publishes anything.
            if (job.state in terminalStates && job.state != state) return
            job.state = state
            job.error = error
            if (resetAttempt) job.attempt = 0
            persist(job)
        }
        // Publishing happens outside the lock, because publish takes diskLock itself.
        publish(job, onProgress)
    }
    private fun publish(job: DownloadJob? = null, onProgress: (AttachmentDownloadSnapshot) -> Unit = {}) {
        // Sorting by negated createdAt puts the newest job first.
        _snapshots.value = synchronized(diskLock) { jobs.values.sortedBy { -it.createdAt }.map(::snapshot) }
        job?.let { onProgress(snapshot(it)) }
    }
    private fun snapshot(job: DownloadJob): AttachmentDownloadSnapshot {
        val total = (if (job.total > 0L) job.total else job.expectedSize).coerceAtLeast(0L)
        // A complete job always shows 100. Otherwise the value is capped at 99, so 512 of 1024
        // bytes gives 50, and 1024 of 1024 before completion still gives 99. An unknown total
        // gives 0.
        val percent = if (job.state == STATE_COMPLETE) 100 else if (total > 0L) ((job.bytes * 100L) / total).toInt().coerceIn(0, 99) else 0
        return AttachmentDownloadSnapshot(job.jobId, job.account, job.attachmentId, job.name, job.mime, job.mode, job.state, percent, job.error, job.localPath, job.resultUri, job.createdAt)
    }
    /**
     * Each job has its own file named after its jobId, written atomically and tagged with version
     * 1.
     */
    private fun persist(job: DownloadJob) = atomicWrite(File(root, "${job.jobId}.json"), JSONObject()
        .put("version", 1).put("job_id", job.jobId).put("account", job.account).put("attachment_id", job.attachmentId)
        .put("name", job.name).put("mime", job.mime).put("expected_size", job.expectedSize).put("expected_sha256", job.expectedSha256)
        .put("expires_at", job.expiresAt).put("mode", job.mode).put("target_uri", job.targetUri).put("created_at", job.createdAt)
        .put("state", job.state).put("bytes", job.bytes).put("total", job.total).put("error", job.error)
        .put("attempt", job.attempt).put("local_path", job.localPath).put("result_uri", job.resultUri).toString())
    /**
     * job_id, account and attachment_id are required, and getString throws when one is missing. A
     * blank mode becomes open, a blank state becomes queued, and a missing created_at becomes now.
     */
    private fun parseJob(json: JSONObject) = DownloadJob(json.getString("job_id"), json.getString("account"), json.getString("attachment_id"), json.optString("name").ifBlank { "attachment" }, json.optString("mime").ifBlank { "application/octet-stream" }, json.optLong("expected_size", -1L), json.optString("expected_sha256"), json.optString("expires_at"), json.optString("mode").ifBlank { MODE_OPEN }, json.optString("target_uri"), json.optLong("created_at", System.currentTimeMillis()), json.optString("state").ifBlank { STATE_QUEUED }, json.optLong("bytes"), json.optLong("total"), json.optString("error"), json.optInt("attempt"), json.optString("local_path"), json.optString("result_uri"))
    /**
     * AtomicFile replaces the target only on finishWrite. On error, failWrite discards the partial
     * write, the previous content stays, and the error is rethrown.
     */
    private fun atomicWrite(target: File, text: String) { target.parentFile?.mkdirs(); val atomic = AtomicFile(target); var stream: FileOutputStream? = null; try { stream = atomic.startWrite(); stream.write(text.toByteArray(Charsets.UTF_8)); atomic.finishWrite(stream) } catch (error: Exception) { stream?.let(atomic::failWrite); throw error } }
    /**
     * Keeps the last path segment and drops control and reserved characters. For example,
     * "a/b\c:d.txt" becomes "cd.txt"; the result is capped at 240 characters, and a blank result
     * becomes "attachment".
     */
    private fun safeName(raw: String) = raw.substringAfterLast('/').substringAfterLast('\\').filterNot { it.code < 32 || it in "<>:\"/\\|?*" }.take(240).ifBlank { "attachment" }
    /**
     * One object per job is shared through jobs and changed in place by update, progress and
     * process. The request fields are fixed, while state, bytes, total, error, attempt and the
     * result paths change as the job runs.
     */
    internal data class DownloadJob(
        val jobId: String,
        val account: String,
        val attachmentId: String,
        val name: String,
        val mime: String,
        val expectedSize: Long,
        val expectedSha256: String,
        val expiresAt: String,
        val mode: String,
        val targetUri: String,
        val createdAt: Long,
        var state: String,
        var bytes: Long = 0L,
        var total: Long = 0L,
        var error: String = "",
        var attempt: Int = 0,
        var localPath: String = "",
        var resultUri: String = ""
    )
}
