package top.aldavo.app.core

import android.app.Application
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.PersistableBundle
import android.provider.OpenableColumns
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.CookieJar
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowJobService
import top.aldavo.app.StubTestSupport
import top.aldavo.app.StubTestSupport.settle

/** Accounts, picked files and the system's part (running scheduled jobs) for the attachment tests. */
object AttachmentTestSupport {
    const val UPLOAD_JOB = 0x00415550
    const val DOWNLOAD_JOB = 0x00414450
    private const val PASSWORD = "secret1"

    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * The queues are process singletons bound to the first Application, while Robolectric makes a
     * new one per test: binds them to this test's, as App.onCreate does at a process start.
     */
    fun resetQueues() {
        for (queue in listOf<Any>(AttachmentUploadQueue, AttachmentDownloadQueue)) {
            queue.javaClass.getDeclaredField("app").apply { isAccessible = true }.set(queue, null)
            (queue.javaClass.getDeclaredField("jobs").apply { isAccessible = true }.get(queue) as MutableMap<*, *>).clear()
        }
        UploadTransferScheduler.markUidtStopped()
        DownloadTransferScheduler.markUidtStopped()
        AttachmentUploadQueue.init(app)
        AttachmentDownloadQueue.init(app)
        TestFiles.dir = File(app.cacheDir, "picked").apply { mkdirs() }
        Robolectric.setupContentProvider(TestFiles::class.java, TestFiles.AUTHORITY)
        Robolectric.setupContentProvider(TestFiles::class.java, "media")
    }

    /** A new account on the stand-in, signed in on the device. */
    fun signUp(prefix: String): String = StubTestSupport.uniqueName(prefix).also { name ->
        runBlocking {
            Api.post("/api/register", JSONObject().put("username", name).put("password", PASSWORD))
            Session.fetchMe()
        }
    }

    /** A new account on the stand-in only (the device's session is untouched). */
    fun registerElsewhere(prefix: String, name: String = StubTestSupport.uniqueName(prefix)): String {
        val body = JSONObject().put("username", name).put("password", PASSWORD).toString()
            .toRequestBody("application/json".toMediaType())
        Api.client.newBuilder().cookieJar(CookieJar.NO_COOKIES).build()
            .newCall(Request.Builder().url("${Api.BASE}/api/register").post(body).build()).execute()
            .use { check(it.isSuccessful) { "register $name: ${it.code}" } }
        return name
    }

    /**
     * [from] sends [to] a DM carrying one file, through the app's own upload call; then [to] signs
     * in on the device. Returns the attachment as the message carries it.
     */
    fun receiveAttachment(name: String, bytes: ByteArray, mime: String): JSONObject {
        val to = registerElsewhere("recv")
        signUp("send")
        val file = File(app.cacheDir, "outgoing/$name").apply { parentFile?.mkdirs(); writeBytes(bytes) }
        val attachment = runBlocking {
            val uploaded = AttachmentClient.uploadOne(PendingAttachment(file, name, mime, file.length()), "k-$name-${System.nanoTime()}") { _, _, _ -> }
            Api.post("/api/dms/$to/send", JSONObject().put("content", "").put("attachment_ids", org.json.JSONArray().put(uploaded.getString("id"))))
            uploaded
        }
        StubTestSupport.signIn(to)
        return attachment
    }

    /**
     * A file another app offers as content://…/<name>. Its bytes are served through Robolectric's
     * stream registry, as a file descriptor from a provider needs java.io opened to reflection.
     */
    fun picked(name: String, bytes: ByteArray): Uri {
        val file = File(TestFiles.dir, name).apply { writeBytes(bytes) }
        return Uri.parse("content://${TestFiles.AUTHORITY}/$name").also {
            shadowOf(app.contentResolver).registerInputStreamSupplier(it) { file.inputStream() }
        }
    }

    /** Where the app's writes to [uri] (another app's document or a MediaStore entry) land. */
    fun writable(uri: Uri): File = File(TestFiles.dir, uri.lastPathSegment.orEmpty()).also { file ->
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
    }

    /** Runs the job the app scheduled, as the system runs a user-initiated job on Android 14+. */
    fun runScheduledJob(jobId: Int): JobService {
        val scheduler = app.getSystemService(JobScheduler::class.java)
        // The app shows a new job in its queue before it schedules it (both off the main thread).
        settle("job $jobId to be scheduled") { scheduler.getPendingJob(jobId) != null }
        val info = scheduler.getPendingJob(jobId)!!
        scheduler.cancel(jobId)
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.setupService(Class.forName(info.service.className) as Class<JobService>)
        service.onStartJob(JobParameters(null, null, jobId, PersistableBundle(), Bundle(), null, 0, false, false, true, null, null, null))
        settle("job $jobId to finish") { Shadow.extract<ShadowJobService>(service).isJobFinished }
        return service
    }

    fun uploadJob(account: String = Session.username): AttachmentJobSnapshot? =
        AttachmentUploadQueue.snapshots.value.lastOrNull { it.account == account }

    /**
     * Another app's files: content://top.aldavo.test.files/<name> (picked or shared), with a name,
     * size and type. Registered under "media" too, where an insert names the new entry.
     */
    class TestFiles : ContentProvider() {
        companion object {
            const val AUTHORITY = "top.aldavo.test.files"
            lateinit var dir: File
        }

        private fun file(uri: Uri) = File(dir, uri.lastPathSegment.orEmpty())

        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? =
            file(uri).takeIf(File::exists)?.let {
                MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(it.name, it.length())) }
            }

        override fun getType(uri: Uri): String? = when (file(uri).extension) {
            "png" -> "image/png"
            "txt" -> "text/plain"
            "pdf" -> "application/pdf"
            else -> null
        }

        override fun insert(uri: Uri, values: ContentValues?): Uri =
            Uri.withAppendedPath(uri, values?.getAsString(OpenableColumns.DISPLAY_NAME))

        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 1
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (file(uri).delete()) 1 else 0
    }
}
