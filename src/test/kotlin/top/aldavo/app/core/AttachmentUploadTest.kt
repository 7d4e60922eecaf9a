/*
 * Runs the upload side end to end under Robolectric. Files offered through TestFiles are staged
 * into filesDir/pending_attachments by AttachmentClient.stageUris or ConversationState.
 * enqueueAttachmentUpload then turns them, with the text, into an AttachmentUploadQueue job, and
 * runScheduledJob runs the upload job by hand before uploadJob() reads the newest snapshot for the
 * signed-in account. Most tests register the peer without touching the device session and sign the
 * sender in on the device, so requests go out under the sender's cookie. Failure cases cover a
 * missing staged file, a cancel from the notification, a 404 send retried from its bubble, a
 * server size limit, a lost login and a service run that waits for the network.
 */
package top.aldavo.app.core

import android.net.ConnectivityManager
import android.net.Network
import android.view.ContextThemeWrapper
import android.widget.LinearLayout
import androidx.lifecycle.SavedStateHandle
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import top.aldavo.app.App
import top.aldavo.app.StubTestSupport
import top.aldavo.app.StubTestSupport.settle
import top.aldavo.app.core.AttachmentTestSupport.UPLOAD_JOB
import top.aldavo.app.core.AttachmentTestSupport.app
import top.aldavo.app.core.AttachmentTestSupport.picked
import top.aldavo.app.core.AttachmentTestSupport.registerElsewhere
import top.aldavo.app.core.AttachmentTestSupport.runScheduledJob
import top.aldavo.app.core.AttachmentTestSupport.signUp
import top.aldavo.app.core.AttachmentTestSupport.uploadJob
import top.aldavo.stubs.StubServer

/** Staging picked files, the upload outbox and its runners, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class AttachmentUploadTest {
    @Before
    fun setUp() {
        StubTestSupport.startStub()
        AttachmentTestSupport.resetQueues()
    }

    /**
     * A getter so it follows the current test's Application; tests count its entries to show that
     * failed staging leaves nothing behind.
     */
    private val pendingDir get() = File(app.filesDir, "pending_attachments")

    @Test
    fun stagingKeepsNamesAndCountsCopiedBytes() {
        val report = picked("report.txt", "twelve bytes".toByteArray())
        // The same URI is picked twice: both keep the display name, while the second staged copy
        // gets " (1)" before its extension.
        val staged = runBlocking { AttachmentClient.stageUris(app, listOf(report, report)) }
        assertEquals(listOf("report.txt", "report.txt"), staged.map { it.name })
        assertEquals(listOf("report.txt", "report (1).txt"), staged.map { it.file.name })
        assertEquals(listOf(12L, 12L), staged.map { it.size })
        // The type comes from TestFiles.getType, which maps the txt extension to text/plain.
        assertEquals("text/plain", staged[0].mime)

        // An unreadable pick fails the whole call and leaves nothing staged behind.
        val missing = android.net.Uri.parse("content://${AttachmentTestSupport.TestFiles.AUTHORITY}/gone.txt")
        // The count includes the two copies staged above, so any extra file left by the failing
        // call would change it.
        val before = pendingDir.list()!!.size
        val failure = runCatching { runBlocking { AttachmentClient.stageUris(app, listOf(report, missing)) } }
        assertTrue(failure.isFailure)
        assertEquals(before, pendingDir.list()!!.size)
    }

    /** Job 1: pick files in a DM, send them with text; the upload runs in the background. */
    @Test
    fun pickedFilesAreSentWithTheText() {
        val peer = registerElsewhere("peer")
        signUp("sender")
        val state = ConversationState(SavedStateHandle())
        // prepareUris stages asynchronously; the settle below waits until preparing turns false.
        state.prepareUris(app, listOf(picked("notes.txt", "hello notes".toByteArray()), picked("photo.png", ByteArray(300) { it.toByte() })))
        settle("staging") { !state.preparing }
        // describe() gives the name and the byte count, for example 11 for the eleven bytes of
        // "hello notes".
        assertEquals(listOf("notes.txt · 11 B", "photo.png · 300 B"), state.pendingAttachments.map { it.describe() })
        // A pending file that has gone fails the send, and the others stay staged where they were.
        val gone = PendingAttachment(File(pendingDir, "gone.txt"), "gone.txt", "text/plain", 1)
        assertTrue(runCatching { runBlocking { enqueueAttachmentUpload("dm", state.pendingAttachments + gone, peer, "") } }.isFailure)
        assertTrue(state.pendingAttachments.all { it.file.exists() })

        state.draft = "看看这两个"
        assertTrue(state.send("dm", peer, "看看这两个"))
        // send() returns before the job exists, so the test polls for both the job and the end of
        // sending.
        settle("the job") { uploadJob() != null && !state.sending }
        assertTrue(state.pendingAttachments.isEmpty())
        assertEquals(AttachmentUploadQueue.STATE_QUEUED, uploadJob()!!.state)

        runScheduledJob(UPLOAD_JOB)
        val sent = uploadJob()!!
        assertEquals(AttachmentUploadQueue.STATE_SENT, sent.state)
        val message = sent.resultMessage!!
        assertEquals("看看这两个", message.getString("content"))
        val attachments = Api.objects(message.getJSONArray("attachments"))
        assertEquals(listOf("notes.txt", "photo.png"), attachments.map { it.getString("name") })
        // is_image is read from the message the job got back; only the png is marked as an image.
        assertEquals(listOf(false, true), attachments.map { it.getBoolean("is_image") })
        // The server keeps the bytes it was sent, and the staged copies are gone.
        val back = runBlocking { Api.download("/api/attachments/${attachments[0].getString("id")}", File(app.cacheDir, "back.txt")) }
        assertEquals("hello notes", back.readText())
        assertTrue(pendingDir.list().isNullOrEmpty())
    }

    /** Job 2: cancel an upload from its notification. */
    @Test
    fun uploadIsCancelledFromItsNotification() {
        val peer = registerElsewhere("peer")
        signUp("sender")
        val staged = runBlocking { AttachmentClient.stageUris(app, listOf(picked("big.txt", ByteArray(2048)))) }
        // The returned snapshot feeds UploadNotification.build directly, without running the job.
        val job = runBlocking { enqueueAttachmentUpload("dm", staged, peer, "") }

        val notification = UploadNotification.build(app, job)
        assertEquals("取消", notification.actions.single().title)
        notification.actions.single().actionIntent.send()
        settle("cancel") { uploadJob()?.state == AttachmentUploadQueue.STATE_CANCELLED }
        // The staged file behind the first attachment's local_path is deleted after the cancel,
        // possibly a little later than the state change.
        settle("payload removed") { uploadJob()!!.attachments.getJSONObject(0).getString("local_path").let { !File(it).exists() } }
    }

    /** Job 2: a failed upload is retried from its bubble (a tap on the attachment). */
    @Test
    fun failedJobIsRetriedFromItsBubble() {
        // The name is only generated, never registered, so the send gets 404.
        val peer = StubTestSupport.uniqueName("later")
        signUp("sender")
        val staged = runBlocking { AttachmentClient.stageUris(app, listOf(picked("a.txt", "abc".toByteArray()))) }
        runBlocking { enqueueAttachmentUpload("dm", staged, peer, "hi") }
        runScheduledJob(UPLOAD_JOB)
        // 404 (no such user) is not retried automatically.
        assertEquals(AttachmentUploadQueue.STATE_FAILED, uploadJob()!!.state)
        assertEquals("用户不存在", uploadJob()!!.error)

        // Registers that same name now, so a repeated send finds the user.
        registerElsewhere("later", peer)
        val bubble = LinearLayout(ContextThemeWrapper(app, SkinManager.current().style))
        AttachmentViews.bind(bubble, uploadJob()!!.placeholderJson().getJSONArray("attachments"))
        bubble.getChildAt(0).performClick()
        // The file was uploaded before the send failed, so only the send is repeated.
        assertEquals(AttachmentUploadQueue.STATE_READY_TO_SEND, uploadJob()!!.state)
        runScheduledJob(UPLOAD_JOB)
        assertEquals(AttachmentUploadQueue.STATE_SENT, uploadJob()!!.state)
    }

    @Test
    fun refusedUploadFailsWithTheServersReason() {
        val peer = registerElsewhere("peer")
        signUp("sender")
        // Caps attachments at 4 bytes, so the 5-byte file is refused; finally clears the cap for
        // other tests.
        System.setProperty("stubs.attachments.max_bytes", "4")
        try {
            val staged = runBlocking { AttachmentClient.stageUris(app, listOf(picked("five.txt", "12345".toByteArray()))) }
            runBlocking { enqueueAttachmentUpload("dm", staged, peer, "") }
            runScheduledJob(UPLOAD_JOB)
        } finally {
            System.clearProperty("stubs.attachments.max_bytes")
        }
        assertEquals(AttachmentUploadQueue.STATE_FAILED, uploadJob()!!.state)
        // The first argument is the failure message, which shows the actual error when the prefix
        // differs.
        assertTrue(uploadJob()!!.error, uploadJob()!!.error.startsWith("文件超过"))
    }

    /** A lost login (401) parks the job; signing in again resumes and sends it. */
    @Test
    fun lostLoginPausesUntilSignedInAgain() {
        val peer = registerElsewhere("peer")
        val me = signUp("sender")
        // A text-only job with no attachments, so the 401 comes from the send itself.
        runBlocking { enqueueAttachmentUpload("dm", emptyList(), peer, "text only") }
        Api.clearCookies()
        runScheduledJob(UPLOAD_JOB)
        assertEquals(AttachmentUploadQueue.STATE_PAUSED_AUTH, uploadJob()!!.state)

        // Signing in again resumes the paused job at once, as the assertion right after shows.
        StubTestSupport.signIn(me)
        assertEquals(AttachmentUploadQueue.STATE_READY_TO_SEND, uploadJob()!!.state)
        runScheduledJob(UPLOAD_JOB)
        assertEquals(AttachmentUploadQueue.STATE_SENT, uploadJob()!!.state)
    }

    /**
     * Below Android 14 (or when the system refuses the job) the foreground service runs the queue;
     * without a network the job waits, and the service sends it once the network is back.
     */
    @Test
    fun foregroundServiceWaitsForTheNetwork() {
        val peer = registerElsewhere("peer")
        signUp("sender")
        // With scheduling refused, enqueueAttachmentUpload falls back to starting
        // AttachmentUploadService, captured next.
        shadowOf(app.getSystemService(android.app.job.JobScheduler::class.java)).failOnJob(UPLOAD_JOB)
        runBlocking { enqueueAttachmentUpload("dm", emptyList(), peer, "after the tunnel") }
        val start = shadowOf(app).nextStartedService
        assertEquals(AttachmentUploadService::class.java.name, start.component!!.className)

        StubServer.stop()
        val service = try {
            Robolectric.buildService(AttachmentUploadService::class.java, start).create().startCommand(0, 1).get().also {
                settle("waiting for the network") { uploadJob()?.state == AttachmentUploadQueue.STATE_WAITING_NETWORK }
                // The upload notification keeps the service in the foreground meanwhile.
                assertEquals(UploadNotification.CHANNEL, shadowOf(it).lastForegroundNotification.channelId)
                assertFalse(shadowOf(it).isForegroundStopped)
            }
        } finally {
            StubServer.start()
        }
        val callbacks = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        settle("the network callback") { callbacks.isNotEmpty() }
        // Every registered callback is told the network is back; the service then sends the job
        // and stops itself.
        callbacks.forEach { it.onAvailable(Network(1)) }
        settle("sent") { uploadJob()?.state == AttachmentUploadQueue.STATE_SENT }
        settle("service stopped") { shadowOf(service).isStoppedBySelf }
        // After the send nothing runnable is left, so the service has no reason to run again.
        assertFalse(AttachmentUploadQueue.hasRunnableWork())
    }
}
