/*
 * Keeps outgoing messages with attachments in a per-account queue that lives on disk and survives
 * restarts. Each job's state is written as job.json under a directory named by the SHA-256 of the
 * account, and init reloads and repairs these files before anything else can run. enqueue adds a
 * job; drain then runs rounds that upload pending files through a shared two-permit semaphore and
 * send ready jobs one at a time, in sequence order for each target. Every state change goes
 * through updateIf, which checks the state, changes it and writes it to disk under diskLock, then
 * publishes a sorted list of snapshots to a StateFlow.
 */
package top.aldavo.app.core

import android.content.Context
import android.util.AtomicFile
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import org.json.JSONArray
import org.json.JSONObject

/**
 * A single process-wide queue; the job map, each job's mutable fields and the job.json writes are
 * guarded by the diskLock monitor.
 */
object AttachmentUploadQueue {

    /**
     * These strings are written to job.json and shown in snapshots. The normal path is queued,
     * then uploading, then ready_to_send, then sending, then sent. Errors turn a job into
     * waiting_network, paused_auth or failed.
     */
    const val STATE_PREPARING = "preparing"
    const val STATE_QUEUED = "queued"
    const val STATE_UPLOADING = "uploading"
    const val STATE_WAITING_NETWORK = "waiting_network"
    const val STATE_READY_TO_SEND = "ready_to_send"
    const val STATE_SENDING = "sending"
    const val STATE_SENT = "sent"
    const val STATE_FAILED = "failed"
    const val STATE_PAUSED_AUTH = "paused_auth"
    const val STATE_CANCELLED = "cancelled"

    /**
     * Set once by init. Because it is lateinit, using the queue before init throws.
     */
    internal lateinit var app: Context
        private set
    private lateinit var root: File
    /**
     * Insertion-ordered map from jobId to job. It is not thread-safe, so this file reads and
     * writes it inside synchronized(diskLock).
     */
    internal val jobs = LinkedHashMap<String, QueueJob>()
    /**
     * Next sequence to hand out in enqueue. init sets it to one past the highest restored
     * sequence, so the order of jobs keeps growing across restarts.
     */
    internal var nextSequence = 1L
    /**
     * Bytes sent so far for each file still uploading, keyed by progressKey. Snapshots and
     * estimatedRemainingBytes read it until the file's uploaded metadata is set.
     */
    internal val liveBytes = ConcurrentHashMap<String, Long>()
    /**
     * Maps a jobId to its running upload task, so that cancel, pauseForLogout and
     * stopActiveForSystem can cancel it.
     */
    internal val activeTasks = ConcurrentHashMap<String, Deferred<Unit>>()
    internal val diskLock = Any()
    /**
     * Only one drain runs at a time; a second caller suspends until the first one returns.
     */
    private val drainMutex = Mutex()
    // 串行化领取下一条待发送任务的临界区。
    private val commitMutex = Mutex()
    /**
     * Because of the SupervisorJob, a failing background cleanup launched here does not cancel the
     * others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _snapshots = MutableStateFlow<List<AttachmentJobSnapshot>>(emptyList())
    val snapshots: StateFlow<List<AttachmentJobSnapshot>> = _snapshots.asStateFlow()

    /**
     * pauseForLogout moves only jobs in these states. Queued, waiting_network and failed jobs keep
     * their state across a logout.
     */
    private val activeStates = setOf(STATE_PREPARING, STATE_UPLOADING,
        STATE_READY_TO_SEND, STATE_SENDING)

    // 这些状态下遇到临时性错误时会自动重试。
    internal val recoverableInFlightStates = setOf(
        STATE_PREPARING,
        STATE_UPLOADING,
        STATE_SENDING,
    )
    /**
     * updateIf never moves a job out of these states. The per-target ordering checks treat them as
     * finished, so they no longer hold back later messages.
     */
    private val terminalStates = setOf(STATE_SENT, STATE_CANCELLED)
    /**
     * Covers every state except sent and cancelled.
     */
    private val cancellableStates = setOf(
        STATE_QUEUED,
        STATE_PREPARING,
        STATE_UPLOADING,
        STATE_WAITING_NETWORK,
        STATE_READY_TO_SEND,
        STATE_SENDING,
        STATE_FAILED,
        STATE_PAUSED_AUTH,
    )
    /**
     * drain picks up jobs in these states for upload, and uploadJobFiles will only move a job to
     * uploading from one of them.
     */
    private val uploadableStates = setOf(
        STATE_QUEUED,
        STATE_PREPARING,
        STATE_UPLOADING,
    )
    // ready/sending 也会触发 drain，使重启或网络中断后可继续按序发送。
    private val resumableStates = uploadableStates + setOf(
        STATE_READY_TO_SEND,
        STATE_SENDING,
    )
    /**
     * Keys start with "jobId|", the same as liveBytes, so cleanupPayloadFiles removes one job's
     * entries by that prefix.
     */
    internal val lastPublishedAt = ConcurrentHashMap<String, Long>()
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, which is seven days.
     */
    private const val TERMINAL_RETENTION_MS = 7L * 24L * 60L * 60L * 1000L
    /**
     * 86,400,000 ms, which is one day.
     */
    private const val PENDING_RETENTION_MS = 24L * 60L * 60L * 1000L

    /**
     * Runs once per process. Under diskLock it deletes stale directories that have no job file,
     * restores the jobs that can be read, gives numbers to jobs without a sequence and removes
     * stray pending files. It publishes at the end.
     */
    fun init(context: Context) {
        // A later call returns here and ignores the new context.
        if (::app.isInitialized) return
        app = context.applicationContext
        // The layout on disk is root/<accountKey>/<jobId>/job.json, with .bak and .new companions.
        root = File(app.filesDir, "attachment_message_queue").also { it.mkdirs() }
        synchronized(diskLock) {
            // 清理没有任何 job 文件且超过保留期的任务子目录，不会删除 account 目录。
            root.listFiles()?.filter { it.isDirectory }.orEmpty()
                .flatMap { account -> account.listFiles()?.filter { it.isDirectory }.orEmpty() }
                .filter { job ->
                    listOf("job.json", "job.json.bak", "job.json.new")
                        .none { File(job, it).exists() }
                }
                .filter { job ->
                    val newestFile = job.walkTopDown().maxOfOrNull { it.lastModified() } ?: 0L
                    // A directory with no files, or with a modified time of 0, gives 0 and is
                    // kept. For example, if the newest file was touched 25 hours ago it falls
                    // inside 1 until now−24h and is deleted; if it was touched 23 hours ago it
                    // stays.
                    newestFile in 1 until (System.currentTimeMillis() - PENDING_RETENTION_MS)
                }
                .forEach { orphanJob ->
                    Log.w("AttachmentQueue",
                        "清理未落盘的孤儿上传目录: ${orphanJob.absolutePath}")
                    orphanJob.deleteRecursively()
                }
            // This second pass loads every job directory that still has any of the three job
            // files.
            root.listFiles()?.filter { it.isDirectory }.orEmpty()
                .flatMap { account -> account.listFiles()?.filter { it.isDirectory }.orEmpty() }
                // 只要存在任一 job 文件就尝试恢复。
                .filter { directory ->
                    listOf("job.json", "job.json.bak", "job.json.new")
                        .any { File(directory, it).exists() }
                }
                .forEach { directory ->
                    val file = File(directory, "job.json")
                    val persistedFiles = listOf(
                        file,
                        File(file.path + ".bak"),
                        File(file.path + ".new"),
                    ).filter { it.exists() }
                    // The age used for retention comes from the newest of the job files that
                    // exist, not from the file that was parsed.
                    val persistedAt = persistedFiles.maxOfOrNull { it.lastModified() } ?: 0L
                    // Tries job.json through AtomicFile first, then the raw .bak and .new files,
                    // and keeps the first one that parses.
                    val parsed = readPersistedJob(file)
                    parsed.getOrNull()?.let { job ->
                        val unsupportedRoomAttachment =
                            job.targetKind == "room" &&
                                job.files.isNotEmpty() &&
                                job.state !in terminalStates
                        // A room job that still holds files and is not finished is marked failed
                        // when it is restored. The error text depends on whether there is text
                        // that retry could send on its own.
                        if (unsupportedRoomAttachment) {
                            job.state = STATE_FAILED
                            job.error = if (job.content.isBlank())
                                "房间不支持附件，请取消这条消息"
                            else
                                "房间不支持附件，点重试将仅发送文字"
                            persist(job)
                        }
                        // A sent or cancelled job last written more than seven days ago is deleted
                        // with its whole directory and is not loaded.
                        if (job.state in terminalStates && persistedAt > 0 &&
                            System.currentTimeMillis() - persistedAt > TERMINAL_RETENTION_MS
                        ) {
                            directory.deleteRecursively()
                            return@forEach
                        }
                        jobs[job.jobId] = job
                    }
                    // A job that cannot be parsed keeps its directory. parse_error.json records
                    // when the failure was first seen, and the directory is deleted seven days
                    // after that.
                    if (parsed.isFailure) {
                        Log.e("AttachmentQueue",
                            "保留无法解析的上传任务: ${file.absolutePath}",
                            parsed.exceptionOrNull())
                        val marker = File(directory, "parse_error.json")
                        val firstSeen =
                            runCatching {
                                JSONObject(marker.readText(Charsets.UTF_8)).optLong("detected_at")
                            }.getOrDefault(0L)
                        if (firstSeen > 0L &&
                            System.currentTimeMillis() - firstSeen > TERMINAL_RETENTION_MS
                        ) {
                            directory.deleteRecursively()
                            return@forEach
                        }
                        // The marker is written only once, so detected_at keeps the first time the
                        // failure was seen rather than moving forward on every start.
                        if (!marker.exists()) {
                            runCatching {
                                atomicWrite(marker, JSONObject()
                                    .put("detected_at", System.currentTimeMillis())
                                    .put("message", parsed.exceptionOrNull()?.message.orEmpty())
                                    .toString())
                            }
                        }
                    }
                }
            // Jobs with no positive sequence (a missing field reads as 0) are numbered after the
            // current highest, in createdAt order. For example, with restored sequences 3 and 7
            // and two zero jobs created at 50 and 100, they get 8 and 9, and nextSequence becomes
            // 10.
            var sequence = jobs.values.maxOfOrNull { it.sequence } ?: 0L
            // If every restored sequence is negative, numbering starts from 0 instead.
            sequence = sequence.coerceAtLeast(0L)
            jobs.values.filter { it.sequence <= 0L }
                .sortedBy { it.createdAt }
                .forEach {
                    sequence += 1L
                    it.sequence = sequence
                    persist(it)
                }
            nextSequence = sequence + 1L
            // This must run after the loading loop, because it keeps exactly the files that the
            // loaded jobs refer to.
            cleanupOrphanPendingFiles()
        }
        // Publishes after leaving diskLock, so collectors do not run while the lock is held.
        publish()
    }

    /**
     * Records the job and writes it to disk on the IO dispatcher and returns its snapshot. The
     * files are referenced by their paths, not copied, and nothing is uploaded until drain runs.
     */
    suspend fun enqueue(
        targetKind: String,
        targetId: String,
        content: String,
        attachments: List<PendingAttachment>,
        requestedClientMessageId: String? = null,
    ): AttachmentJobSnapshot = withContext(Dispatchers.IO) {
        // The job belongs to whoever is signed in at enqueue time. Every later filter compares
        // against this account.
        val account = Session.username
        val now = System.currentTimeMillis()
        val files = attachments.map { attachment ->
            QueueFile(attachment.file.path, safeName(attachment.name),
                attachment.mime, attachment.size)
        }.toMutableList()
        // The job is created, takes its sequence, goes into the map and is written to disk under
        // one lock. Two concurrent enqueues therefore get distinct sequences that increase.
        val job = synchronized(diskLock) {
            // localId is the negated creation time; for example, now = 1000 gives −1000. The
            // client message id is the caller's id when one is given, otherwise a new UUID.
            QueueJob(
                jobId = UUID.randomUUID().toString(),
                clientMessageId = requestedClientMessageId ?: UUID.randomUUID().toString(),
                localId = -now,
                account = account,
                senderDisplay = account,
                senderAvatar = "",
                targetKind = targetKind,
                targetId = targetId,
                content = content,
                createdAt = now,
                sequence = nextSequence++,
                files = files,
                state = STATE_QUEUED,
            ).also {
                jobs[it.jobId] = it
                persist(it)
            }
        }
        publish()
        job.toSnapshot()
    }

    /**
     * Reads the current snapshot list once and keeps only the signed-in account's jobs for this
     * target.
     */
    fun forTarget(kind: String, id: String): List<AttachmentJobSnapshot> = forTarget(snapshots.value, kind, id)

    /** The signed-in account's jobs for one conversation, as they change. */
    fun jobsFor(kind: String, id: String): Flow<List<AttachmentJobSnapshot>> =
        snapshots.map { forTarget(it, kind, id) }

    /**
     * Session.username is read on each call, so jobsFor filters every emission by the account
     * signed in at that moment.
     */
    private fun forTarget(list: List<AttachmentJobSnapshot>, kind: String, id: String) =
        list.filter {
            it.account == Session.username && it.targetKind == kind && it.targetId == id
        }

    /**
     * One drain for the foreground service: nothing to do without a signed-in account or runnable
     * work; otherwise drains with the listener the caller builds.
     */
    suspend fun drainInProcessQueue(listener: () -> (AttachmentJobSnapshot) -> Unit): AttachmentDrainResult = when {
        // The listener factory is not called on these two early returns.
        Session.username.isBlank() -> AttachmentDrainResult.MissingSession
        !hasRunnableWork() -> AttachmentDrainResult.NoRunnableWork
        else -> {
            drain(listener())
            AttachmentDrainResult.Completed
        }
    }

    /**
     * Runs rounds: it uploads every uploadable job of the signed-in account, then sends the ready
     * jobs. It stops when a round had nothing to upload and sent nothing. The result tells whether
     * runnable work is left; for example, if round 1 uploads and sends A and round 2 finds
     * nothing, it returns hasRunnableWork().
     */
    suspend fun drain(onProgress: (AttachmentJobSnapshot) -> Unit = {}): Boolean {
        drainMutex.withLock {
            // One semaphore for the whole drain, so across all jobs in a round at most two callers
            // hold a file slot at once.
            val uploadSemaphore = Semaphore(2)
            while (true) {
                val account = Session.username
                // If the user signs out partway through, the loop ends here.
                if (account.isBlank()) break
                val pending = synchronized(diskLock) {
                    // 这里只挑出待上传的任务；发送由 commitReadyJobs 按序逐条完成。
                    jobs.values
                        .filter { it.account == account && it.state in uploadableStates }
                        .sortedWith(compareBy<QueueJob> { it.sequence }.thenBy { it.createdAt })
                }
                // In supervisorScope, a failing upload task does not cancel the others in the same
                // round, and the call returns only after its children have finished.
                supervisorScope {
                    awaitUploadTasks(pending, uploadSemaphore, onProgress, account)
                }
                // Sending happens only after this round's uploads are done, so jobs that just
                // became ready are sent in the same round.
                val published = commitReadyJobs(account, onProgress)
                if (pending.isEmpty() && !published) {
                    return hasRunnableWork()
                }
            }
            // Reached only through the break on a blank account.
            return hasRunnableWork()
        }
    }

    // drain's first launch of the upload tasks; drain uses awaitUploadTasks (AwaitUploadTasks.kt).
    private fun CoroutineScope.launchUploadTasks(
        pending: List<QueueJob>,
        uploadSemaphore: Semaphore,
        onProgress: (AttachmentJobSnapshot) -> Unit,
    ) {
        pending.forEach { job ->
            val task = async {
                try {
                    uploadJobFiles(job, uploadSemaphore, onProgress)
                } finally {
                    activeTasks.remove(job.jobId)
                }
            }
            activeTasks[job.jobId] = task
        }
    }

    /**
     * Moves the job to uploading only if it is still uploadable and belongs to the signed-in
     * account, then uploads its files. It marks the job ready_to_send, or sends the error to
     * handleFailure.
     */
    internal suspend fun uploadJobFiles(
        job: QueueJob,
        fileSlots: Semaphore,
        onProgress: (AttachmentJobSnapshot) -> Unit,
    ) {
        if (job.account != Session.username) return
        // A false result means the job was cancelled, paused or otherwise moved since drain picked
        // it, so nothing is uploaded.
        if (!updateIf(job, uploadableStates, STATE_UPLOADING, "", onProgress)) return
        try {
            coroutineScope {
                // The fully qualified name calls the top-level function in the package instead of
                // this member function with the same name.
                top.aldavo.app.core.uploadJobFiles(this, job, fileSlots, onProgress)
            }
            // The job is promoted only from uploading. A cancel or logout pause that happened
            // during the upload is therefore not overwritten with ready_to_send.
            updateIf(job, setOf(STATE_UPLOADING),
                STATE_READY_TO_SEND, "", onProgress)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            handleFailure(job, error, onProgress)
        }
    }

    // uploadJobFiles' first loop; uploadJobFiles uses the one in UploadJobFiles.kt.
    private suspend fun uploadFilesInOrder(
        job: QueueJob,
        fileSlots: Semaphore,
        onProgress: (AttachmentJobSnapshot) -> Unit,
    ) {
        job.files.forEach { file ->
            if (file.uploaded != null) return@forEach
            liveBytes[progressKey(job, file)] = 0L
            fileSlots.withPermit {
                val uploaded = MultipartBuilder("file", file.pending())
                    .upload("upload.bin", "/api/uploads/upload",
                        onProgress = { sent, _ ->
                            liveBytes[progressKey(job, file)] = sent
                            publish(job, onProgress)
                        }) as JSONObject
                synchronized(diskLock) {
                    file.uploaded = uploaded
                    persist(job)
                }
                liveBytes[progressKey(job, file)] = file.size
                publish(job, onProgress)
            }
        }
    }

    /**
     * Claims and sends jobs one at a time until nothing can be claimed. It returns true if at
     * least one job was claimed, whether or not its send succeeded.
     */
    internal suspend fun commitReadyJobs(
        account: String,
        onProgress: (AttachmentJobSnapshot) -> Unit,
    ): Boolean {
        var published = false
        while (true) {
            val next = claimNextReadyJob(account, onProgress) ?: break
            // 任务已被原子标记为 sending 后再发送；逐条发送以保持同一目标的消息顺序。
            coroutineScope {
                commitReadyJob(next, onProgress)
            }
            // An attempted send counts as progress, so drain runs another round afterwards.
            published = true
        }
        return published
    }

    // commitReadyJobs' first send; commitReadyJobs uses commitReadyJob (CommitReadyJob.kt).
    private suspend fun sendClaimedJob(next: QueueJob, onProgress: (AttachmentJobSnapshot) -> Unit) {
        sendUploadedJob(next, onProgress)
    }

    /**
     * Under commitMutex and diskLock, picks the ready job with the lowest sequence that has no
     * earlier, unfinished job for the same target, and marks it sending in the same lock. For
     * example, if target T has seq 4 failed and seq 6 ready, job 6 is held back, because failed is
     * not terminal.
     */
    private suspend fun claimNextReadyJob(
        account: String,
        onProgress: (AttachmentJobSnapshot) -> Unit,
    ): QueueJob? = commitMutex.withLock {
        val claimed = synchronized(diskLock) {
            jobs.values
                .filter { it.account == account && it.state == STATE_READY_TO_SEND }
                .sortedWith(compareBy<QueueJob> { it.sequence }.thenBy { it.createdAt })
                .firstOrNull { candidate ->
                    jobs.values.none {
                        it.account == candidate.account &&
                            it.targetKind == candidate.targetKind &&
                            it.targetId == candidate.targetId &&
                            it.sequence < candidate.sequence &&
                            it.state !in terminalStates
                    }
                }
                ?.also { next ->
                    next.state = STATE_SENDING
                    next.error = ""
                    persist(next)
                }
        }
        // The claimed job is published outside diskLock.
        claimed?.let { publish(it, onProgress) }
        claimed
    }

    /**
     * Sends a job that was claimed as sending, using the server metadata from its uploaded files,
     * and records the result only if the job is still sending when the reply arrives.
     */
    internal suspend fun sendUploadedJob(
        job: QueueJob,
        onProgress: (AttachmentJobSnapshot) -> Unit,
    ) {
        // 只发送服务端已返回的附件元数据。
        if (synchronized(diskLock) { job.state } != STATE_SENDING) return
        try {
            val uploadIds = JSONArray()
            val attachments = JSONArray()
            job.files.forEach {
                // A file without upload metadata throws IllegalStateException. handleFailure then
                // marks the job failed.
                val uploaded = it.uploaded ?: throw IllegalStateException("附件上传状态丢失")
                uploadIds.put(uploaded.optString("id"))
                attachments.put(JSONObject(uploaded.toString()))
            }
            // The target id is URL-encoded for the path. "dm" selects the direct-message endpoint,
            // and any other kind selects the room endpoint.
            val encoded = URLEncoder.encode(job.targetId, "UTF-8")
            val endpoint = if (job.targetKind == "dm") {
                "/api/dms/$encoded/send"
            } else {
                "/api/rooms/$encoded/send"
            }
            val response = Api.asObj(Api.post(endpoint, JSONObject()
                .put("content", job.content)
                .put("attachment_ids", uploadIds)
                .put("client_message_id", job.clientMessageId)))
            // A nested message is copied, so the stored result does not share an object with the
            // response.
            val nested = response.optJSONObject("message")
            val message = if (nested != null) {
                JSONObject(nested.toString())
            } else {
                // 响应中没有 message 时，用 message_id 在本地拼出结果消息。
                roomResultMessage(job, response, attachments)
            }
            message.put("client_message_id", job.clientMessageId)
            // If the job was cancelled or paused while the request was in flight, the reply is
            // dropped and the state stays as it is. On success the attempt counter is reset.
            val committed = synchronized(diskLock) {
                if (job.state != STATE_SENDING) {
                    false
                } else {
                    job.serverData = response
                    job.resultMessage = message
                    job.attempt = 0
                    job.state = STATE_SENT
                    job.error = ""
                    persist(job)
                    true
                }
            }
            if (committed) {
                publish(job, onProgress)
                // Local payload files are deleted only after a confirmed send. job.json stays
                // until acknowledge.
                cleanupPayloadFiles(job)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            handleFailure(job, error, onProgress)
        }
    }

    /**
     * Builds a message object with the fields a server message has. It uses message_id for both id
     * and turn_id (0 if that id is missing), and takes the timestamp from a placeholder snapshot
     * at 100% progress.
     */
    private fun roomResultMessage(
        job: QueueJob,
        response: JSONObject,
        attachments: JSONArray,
    ): JSONObject = JSONObject()
        .put("id", response.optLong("message_id"))
        .put("speaker", job.account)
        .put("display_name", job.senderDisplay)
        .put("avatar", job.senderAvatar)
        .put("is_ai", false)
        .put("content", job.content)
        .put("timestamp", AttachmentJobSnapshot(job.jobId, job.clientMessageId, job.localId,
            job.account, job.targetKind, job.targetId, job.content, job.state, 100, "",
            job.createdAt, JSONArray(), null)
            .placeholderJson().optString("timestamp"))
        .put("turn_id", response.optLong("message_id").toString())
        .put("revision", 1)
        .put("attachments", attachments)
        .put("client_message_id", job.clientMessageId)

    /**
     * Only a failed or auth-paused job of the signed-in account can be retried. The attempt
     * counter is cleared and the job resumes from where its uploads reached.
     */
    fun retry(jobId: String) {
        val job = synchronized(diskLock) { jobs[jobId] } ?: return
        if (job.account != Session.username || job.state !in setOf(STATE_FAILED, STATE_PAUSED_AUTH)) {
            return
        }
        // For room jobs with attachments, a job with no text stays failed with a new message.
        // Otherwise its file list is emptied and written to disk before the job resumes.
        if (job.targetKind == "room" && job.files.isNotEmpty()) {
            if (job.content.isBlank()) {
                update(job, STATE_FAILED, "房间不支持附件，无法重发纯附件消息")
                return
            }
            // 房间不支持附件：从任务中摘除附件，仅重发文字。
            val detachedFiles = synchronized(diskLock) {
                val files = job.files.toList()
                job.files.clear()
                persist(job)
                files
            }
            // Runs in the background so that retry itself returns without waiting.
            scope.async { retryRemovedFiles(detachedFiles, job) }
        }
        job.attempt = 0
        // After the files are removed the list is empty, all{} returns true, and the job goes
        // straight to ready_to_send.
        update(job, resumeState(job), "")
        // A failure to schedule is ignored; the job has already been resumed in memory and on
        // disk.
        runCatching { UploadTransferScheduler.schedule(app) }
    }

    fun cancel(jobId: String) {
        val job = synchronized(diskLock) { jobs[jobId] } ?: return
        if (job.account != Session.username) return
        // 先原子地写入 cancelled，之后完成的上传或发送不会再覆盖取消结果。
        if (!updateIf(job, cancellableStates, STATE_CANCELLED, "已取消")) return
        // 中断正在进行的上传任务；已取消的任务不会再被标成 ready。
        activeTasks.remove(jobId)?.cancel()
        // Scheduling again lets other jobs continue after the cancelled one.
        runCatching { UploadTransferScheduler.schedule(app) }
        // Payload files and their server-side uploads are released; job.json stays so the
        // cancelled state survives until acknowledge.
        scope.async { cancelJobFiles(job) }
    }

    // retry's first removal of the detached files; retry uses retryRemovedFiles.
    private fun deleteDetachedFiles(detachedFiles: List<QueueFile>) {
        scope.async { detachedFiles.forEach { File(it.path).delete() } }
    }

    // cancel's first cleanup; cancel uses cancelJobFiles, which also cancels the pending uploads.
    private fun cleanupCancelledFiles(job: QueueJob) {
        scope.async { cleanupPayloadFiles(job) }
    }

    /**
     * Only a sent or cancelled job can be removed. Its whole directory, including job.json, is
     * deleted, so init will not restore it.
     */
    fun acknowledge(jobId: String) {
        val job = synchronized(diskLock) { jobs[jobId] } ?: return
        if (job.state !in setOf(STATE_SENT, STATE_CANCELLED)) return
        // The job leaves the map before its files are deleted.
        synchronized(diskLock) { jobs.remove(jobId) }
        cleanupFiles(job)
        publish()
    }

    /**
     * Pauses the given account's jobs that are in an active state, then cancels their running
     * tasks.
     */
    fun pauseForLogout(account: String) {
        if (account.isBlank()) return
        val active = synchronized(diskLock) {
            jobs.values.filter { it.account == account }.toList()
        }.filter {
            it.state in activeStates
        }
        // The state is written before the task is cancelled. The cancelled upload then fails its
        // own uploading→ready_to_send check instead of overwriting the pause.
        active.forEach {
            update(it, STATE_PAUSED_AUTH, "账号已退出，重新登录后可继续")
            activeTasks.remove(it.jobId)?.cancel()
        }
    }

    /**
     * Paused jobs go back to queued or ready_to_send depending on their uploads. Scheduling
     * happens only when there is work to do.
     */
    fun resumeForSignedInAccount() {
        val account = Session.username
        if (account.isBlank()) return
        val paused = synchronized(diskLock) {
            jobs.values.filter { it.account == account }.toList()
        }
            .filter { it.state == STATE_PAUSED_AUTH }
        paused.forEach { update(it, resumeState(it), "") }
        if (hasPendingWork()) runCatching { UploadTransferScheduler.schedule(app) }
    }

    /**
     * True if the signed-in account has a job that can be resumed or is waiting for the network.
     * Failed, paused and finished jobs do not count.
     */
    fun hasPendingWork(): Boolean {
        val account = Session.username
        if (account.isBlank()) return false
        return synchronized(diskLock) {
            jobs.values.any {
                it.account == account &&
                    it.state in (resumableStates + STATE_WAITING_NETWORK)
            }
        }
    }

    /**
     * Unlike hasPendingWork, a ready_to_send job counts only when no earlier unfinished job for
     * the same target holds it back, which is the same rule claimNextReadyJob uses.
     */
    fun hasRunnableWork(): Boolean {
        val account = Session.username
        if (account.isBlank()) return false
        return synchronized(diskLock) {
            // ready_to_send 只有在同一目标更早的消息都已结束时才算可运行。
            jobs.values.any {
                it.account == account && (
                    it.state in uploadableStates ||
                        it.state == STATE_WAITING_NETWORK ||
                        it.state == STATE_SENDING ||
                        it.state == STATE_READY_TO_SEND && jobs.values.none { job ->
                            job.account == it.account &&
                                job.targetKind == it.targetKind &&
                                job.targetId == it.targetId &&
                                job.sequence < it.sequence &&
                                job.state !in terminalStates
                        }
                    )
            }
        }
    }

    /**
     * There is no check for a blank account here; the comparison uses whatever Session.username
     * holds.
     */
    fun hasWaitingNetwork(): Boolean {
        val account = Session.username
        return synchronized(diskLock) {
            jobs.values.any {
                it.account == account && it.state == STATE_WAITING_NETWORK
            }
        }
    }

    /**
     * Sums the unsent bytes of files not yet uploaded, over jobs in resumable states. For example,
     * a 10,000-byte file with 4,000 bytes in liveBytes adds 6,000; uploaded files add 0.
     */
    fun estimatedRemainingBytes(): Long {
        val account = Session.username
        return synchronized(diskLock) {
            jobs.values
                .filter { it.account == account && it.state in resumableStates }
                .sumOf { job ->
                    job.files.sumOf { file ->
                        if (file.uploaded != null) {
                            // Once the server metadata is stored, the file counts as fully sent.
                            0L
                        } else {
                            (file.size - (liveBytes[progressKey(job, file)] ?: 0L))
                                .coerceAtLeast(0L)
                        }
                    }
                }
        }
    }

    /**
     * Moves the signed-in account's jobs that are waiting for the network back to queued or
     * ready_to_send.
     */
    fun resumeWaitingNetwork() {
        val account = Session.username
        synchronized(diskLock) {
            jobs.values.filter { it.account == account }.toList()
        }
            .filter { it.state == STATE_WAITING_NETWORK }
            .forEach { update(it, resumeState(it), "") }
    }

    /**
     * Only cancels the tasks and leaves job states alone. A job left in uploading is still
     * uploadable, so the next drain picks it up again.
     */
    fun stopActiveForSystem() {
        activeTasks.values.toList().forEach { it.cancel() }
    }

    /**
     * Maps an error to the next state from the ApiException status: −1 waits for the network,
     * 401/403 pauses for sign-in, and 408, 429 and 5xx retry with backoff. Any other error fails
     * the job.
     */
    private suspend fun handleFailure(
        job: QueueJob,
        error: Exception,
        onProgress: (AttachmentJobSnapshot) -> Unit,
    ) {
        val status = (error as? ApiException)?.status
        when {
            status == -1 -> update(job, STATE_WAITING_NETWORK, "等待网络连接", onProgress)
            status == 401 || status == 403 -> update(job, STATE_PAUSED_AUTH,
                "登录状态已失效，重新登录后重试", onProgress)
            // Backoff retries apply only while the job is still preparing, uploading or sending. A
            // job that was cancelled or paused in the meantime is left alone.
            status != null && (status == 408 || status == 429 || status >= 500) -> {
                val failedState = synchronized(diskLock) { job.state }
                if (failedState !in recoverableInFlightStates) return
                val nextAttempt = synchronized(diskLock) {
                    job.attempt += 1
                    job.attempt
                }
                // The sixth consecutive transient error marks the job failed.
                if (nextAttempt > 5) {
                    updateIf(job, setOf(failedState), STATE_FAILED,
                        error.message ?: "上传失败", onProgress)
                } else {
                    // Keeps the same state but shows the retry number in the error, and waits only
                    // if no other change happened first.
                    if (updateIf(job, setOf(failedState), failedState,
                            "第 $nextAttempt 次重试", onProgress)
                    ) {
                        // The wait is 2^attempt seconds: attempt 1 waits 2 s, attempt 3 waits 8 s,
                        // attempt 5 waits 32 s. The caller is suspended for the whole delay.
                        delay((1L shl nextAttempt.coerceAtMost(6)) * 1000L)
                        // After the wait, the job resumes only if it is still in the state it
                        // failed in.
                        updateIf(job, setOf(failedState), resumeState(job), "", onProgress)
                    }
                }
            }
            else -> update(job, STATE_FAILED, error.message ?: "上传失败", onProgress)
        }
    }

    /**
     * For example, with two files and one uploaded, the job goes back to queued; with no files,
     * all{} is true and it goes to ready_to_send.
     */
    internal fun resumeState(job: QueueJob) =
        if (job.files.all { it.uploaded != null }) {
            STATE_READY_TO_SEND
        } else {
            STATE_QUEUED
        }

    /**
     * Skips the expected-state check. updateIf still refuses to move a job out of sent or
     * cancelled.
     */
    private fun update(
        job: QueueJob,
        state: String,
        error: String,
        onProgress: (AttachmentJobSnapshot) -> Unit = {},
    ): Boolean {
        return updateIf(job, null, state, error, onProgress)
    }

    internal fun updateIf(
        job: QueueJob,
        expectedStates: Set<String>?,
        state: String,
        error: String,
        onProgress: (AttachmentJobSnapshot) -> Unit = {},
    ): Boolean {
        // 将状态转换与磁盘提交放在同一把锁内，避免其他线程读到中间态。
        val changed = synchronized(diskLock) {
            // A false result means another thread changed the job first, and the caller must not
            // act as if its transition happened.
            if (expectedStates != null && job.state !in expectedStates) {
                false
            } else if (job.state in terminalStates && job.state != state) {
                false
            } else {
                job.state = state
                job.error = error
                persist(job)
                true
            }
        }
        // Publishing happens outside the lock, and only when something actually changed.
        if (!changed) return false
        publish(job, onProgress)
        return true
    }

    /**
     * Rebuilds the full list ordered by sequence, then createdAt, on every call. onProgress is
     * called only when a job is given.
     */
    internal fun publish(job: QueueJob? = null,
                        onProgress: (AttachmentJobSnapshot) -> Unit = {}) {
        val nextSnapshots = synchronized(diskLock) {
            jobs.values
                .sortedWith(compareBy<QueueJob> { it.sequence }
                    .thenBy { it.createdAt })
                .map { it.toSnapshot() }
        }
        _snapshots.value = nextSnapshots
        job?.let { onProgress(it.toSnapshot()) }
    }

    internal fun snapshot(job: QueueJob): AttachmentJobSnapshot = job.toSnapshot()

    /**
     * Progress comes from file sizes: uploaded files count in full, and others count their
     * liveBytes clamped to the file size. For example, files of 100 and 300 bytes, with the first
     * uploaded and 150 bytes sent of the second, give 250/400, which is 62.
     */
    private fun QueueJob.toSnapshot(): AttachmentJobSnapshot {
        val total = files.sumOf { it.size }.coerceAtLeast(0L)
        val done = files.sumOf { file ->
            if (file.uploaded != null) {
                file.size
            } else {
                (liveBytes[progressKey(this, file)] ?: 0L)
                    .coerceIn(0L, file.size)
            }
        }
        val progress = when {
            state == STATE_SENT -> 100
            // Progress stays at or below 99 until the job is sent. Only sent, or a job without
            // files that is ready or sending, shows 100.
            total > 0L -> (done * 100L / total).toInt().coerceIn(0, 99)
            files.isEmpty() &&
                state in setOf(STATE_READY_TO_SEND, STATE_SENDING, STATE_SENT) -> 100
            else -> 0
        }
        val attachmentJson = JSONArray()
        files.forEach { file ->
            if (file.uploaded != null && state == STATE_SENT) {
                attachmentJson.put(JSONObject(file.uploaded.toString()))
            } else {
                attachmentJson.put(JSONObject()
                    .put("name", file.name)
                    .put("mime", file.mime)
                    .put("size", file.size)
                    .put("is_image", file.mime.startsWith("image/"))
                    .put("local_path", file.path)
                    .put("local_job_id", jobId)
                    .put("upload_state", state)
                    .put("upload_progress", progress)
                    .put("upload_error", error))
            }
        }
        return AttachmentJobSnapshot(
            jobId = jobId,
            clientMessageId = clientMessageId,
            localId = localId,
            account = account,
            targetKind = targetKind,
            targetId = targetId,
            content = content,
            state = state,
            progress = progress,
            error = error,
            createdAt = createdAt,
            attachments = attachmentJson,
            resultMessage = resultMessage?.let { JSONObject(it.toString()) },
        )
    }

    /**
     * Turns a queued file back into the attachment form the upload code takes.
     */
    internal fun pending(file: QueueFile) =
        PendingAttachment(File(file.path), file.name, file.mime, file.size)

    // The first form of pending, used by uploadFilesInOrder; the helper files call pending(file).
    private fun QueueFile.pending() =
        PendingAttachment(File(path), name, mime, size)

    /**
     * Keys start with the jobId, so one job's entries can be removed by the "jobId|" prefix.
     */
    internal fun progressKey(job: QueueJob, file: QueueFile): String =
        "${job.jobId}|${file.path}"

    /**
     * Lowercase hex SHA-256 of the account, 64 characters long. It is used as the directory name
     * in place of the raw account.
     */
    internal fun accountKey(account: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(account.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    internal fun jobDirectory(account: String, jobId: String): File =
        File(File(root, accountKey(account)), jobId)

    /**
     * Keeps only the final path segment and removes control and reserved characters. For example,
     * "dir\\a<b>.txt" becomes "ab.txt". The result is cut to 220 characters, and a blank result
     * becomes "attachment".
     */
    internal fun safeName(raw: String): String =
        raw.substringAfterLast('/').substringAfterLast('\\')
            .filter { it.code >= 32 && it !in "<>:\"/\\|?*" }
            .take(220)
            .ifBlank { "attachment" }

    /**
     * Writes the whole job at once. The callers in this file hold diskLock while calling it. A
     * null uploaded, result_message or server_data leaves that key out of the JSON.
     */
    internal fun persist(job: QueueJob) {
        val target = File(jobDirectory(job.account, job.jobId), "job.json")
        val files = JSONArray()
        job.files.forEach {
            files.put(JSONObject()
                .put("path", it.path).put("name", it.name)
                .put("mime", it.mime).put("size", it.size)
                .put("uploaded", it.uploaded))
        }
        atomicWrite(target, JSONObject()
            .put("version", 1)
            .put("job_id", job.jobId)
            .put("client_message_id", job.clientMessageId)
            .put("local_id", job.localId)
            .put("account", job.account)
            .put("sender_display", job.senderDisplay)
            .put("sender_avatar", job.senderAvatar)
            .put("target_kind", job.targetKind)
            .put("target_id", job.targetId)
            .put("content", job.content)
            .put("created_at", job.createdAt)
            .put("sequence", job.sequence)
            .put("state", job.state)
            .put("error", job.error)
            .put("attempt", job.attempt)
            .put("files", files)
            .put("result_message", job.resultMessage)
            .put("server_data", job.serverData)
            .toString())
    }

    /**
     * Collects every readable version of the job, drops duplicate texts and returns the first one
     * that parses. If none can be read, it fails with a message that the job data does not exist.
     */
    private fun readPersistedJob(target: File): Result<QueueJob> {
        val candidates = mutableListOf<String>()
        runCatching {
            candidates.add(AtomicFile(target).openRead()
                .bufferedReader(Charsets.UTF_8).use { it.readText() })
        }
        listOf(File(target.path + ".bak"), File(target.path + ".new"))
            .filter { it.exists() }
            .forEach { recovery ->
                runCatching { candidates.add(recovery.readText(Charsets.UTF_8)) }
            }
        var lastError: Throwable? = null
        // 依次尝试各候选内容，返回第一个可解析的任务。
        candidates.distinct().forEach { payload ->
            runCatching { parseJob(JSONObject(payload)) }
                .onSuccess { return Result.success(it) }
                .onFailure { lastError = it }
        }
        return Result.failure(lastError
            ?: IllegalStateException("上传任务元数据不存在"))
    }

    /**
     * Missing required keys make getString throw, which readPersistedJob turns into a failure.
     */
    private fun parseJob(json: JSONObject): QueueJob {
        val files = mutableListOf<QueueFile>()
        val array = json.optJSONArray("files") ?: JSONArray()
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            files.add(QueueFile(item.getString("path"),
                item.optString("name").ifBlank { "attachment" },
                item.optString("mime").ifBlank { "application/octet-stream" },
                item.optLong("size"),
                item.optJSONObject("uploaded")))
        }
        // No upload or send survives a restart: preparing and uploading reload as queued.
        var state = json.optString("state").ifBlank { STATE_QUEUED }
        if (state == STATE_PREPARING || state == STATE_UPLOADING) {
            state = STATE_QUEUED
        }
        // A job caught mid-send becomes ready_to_send again if all of its files are uploaded, so
        // it is claimed and sent again under the same client message id.
        if (state == STATE_SENDING) {
            state = if (files.all { it.uploaded != null }) {
                STATE_READY_TO_SEND
            } else {
                STATE_QUEUED
            }
        }
        return QueueJob(
            jobId = json.getString("job_id"),
            clientMessageId = json.getString("client_message_id"),
            localId = json.optLong("local_id", -System.currentTimeMillis()),
            account = json.getString("account"),
            senderDisplay = json.optString("sender_display")
                .ifBlank { json.getString("account") },
            senderAvatar = json.optString("sender_avatar"),
            targetKind = json.getString("target_kind"),
            targetId = json.getString("target_id"),
            content = json.optString("content"),
            createdAt = json.optLong("created_at"),
            sequence = json.optLong("sequence"),
            files = files,
            state = state,
            error = json.optString("error"),
            attempt = json.optInt("attempt"),
            resultMessage = json.optJSONObject("result_message"),
            serverData = json.optJSONObject("server_data"),
        )
    }

    /**
     * AtomicFile writes to a separate file and swaps it in on finishWrite. failWrite discards a
     * partial write, and the error is still rethrown to the caller.
     */
    private fun atomicWrite(target: File, text: String) {
        target.parentFile?.mkdirs()
        val atomicFile = AtomicFile(target)
        var stream: FileOutputStream? = null
        try {
            stream = atomicFile.startWrite()
            stream.write(text.toByteArray(Charsets.UTF_8))
            atomicFile.finishWrite(stream)
        } catch (error: Exception) {
            if (stream != null) atomicFile.failWrite(stream)
            throw error
        }
    }

    /**
     * Deletes the .upload.json and .ready.json files next to each payload.
     */
    private fun cleanupUploadSidecars(job: QueueJob) {
        job.files.forEach {
            File(it.path + ".upload.json").delete()
            File(it.path + ".ready.json").delete()
        }
    }

    internal fun cleanupPayloadFiles(job: QueueJob) {
        // 删除本地附件副本、上传旁路文件与进度记录，保留 job.json。
        liveBytes.keys.removeAll { it.startsWith("${job.jobId}|") }
        lastPublishedAt.keys.removeAll { it.startsWith("${job.jobId}|") }
        cleanupUploadSidecars(job)
        job.files.forEach { File(it.path).delete() }
        // File.delete removes a directory only when it is empty, so a files directory that still
        // holds anything stays.
        File(jobDirectory(job.account, job.jobId), "files").delete()
    }

    /**
     * Removes the whole job directory, job.json included. This is used once a finished job has
     * been acknowledged.
     */
    private fun cleanupFiles(job: QueueJob) {
        liveBytes.keys.removeAll { it.startsWith("${job.jobId}|") }
        val directory = jobDirectory(job.account, job.jobId)
        if (directory.exists()) directory.deleteRecursively()
    }

    // 删除未被任何任务引用且超过保留期的待上传文件。
    private fun cleanupOrphanPendingFiles() {
        // Canonical paths let two different spellings of the same file match.
        val referenced = jobs.values.flatMap { job ->
            job.files.map { File(it.path).canonicalPath }
        }.toSet()
        val expiredBefore = System.currentTimeMillis() - PENDING_RETENTION_MS
        // A file whose canonical path cannot be resolved is treated as referenced and kept. Files
        // with a modified time of 0 are never deleted.
        File(app.filesDir, "pending_attachments").listFiles()
            ?.filter { file ->
                !runCatching { file.canonicalPath in referenced }.getOrDefault(true)
            }
            ?.filter { file ->
                val modified = file.lastModified()
                modified in 1 until expiredBefore
            }
            ?.forEach { it.delete() }
    }

    /**
     * In-memory form of one queued message. state, error, attempt, sequence and files change in
     * place, so other code sees them only through snapshots.
     */
    internal data class QueueJob(
        val jobId: String,
        val clientMessageId: String,
        val localId: Long,
        val account: String,
        val senderDisplay: String,
        val senderAvatar: String,
        val targetKind: String,
        val targetId: String,
        val content: String,
        val createdAt: Long,
        var sequence: Long,
        val files: MutableList<QueueFile>,
        var state: String,
        var error: String = "",
        var attempt: Int = 0,
        var resultMessage: JSONObject? = null,
        var serverData: JSONObject? = null,
    )

    /**
     * uploaded stays null until the server returns metadata. Once it is set, the file is skipped
     * by later uploads and counts as fully sent.
     */
    internal data class QueueFile(
        val path: String,
        val name: String,
        val mime: String,
        val size: Long,
        var uploaded: JSONObject? = null,
    )
}
