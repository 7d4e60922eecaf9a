/*
 * Runs received attachments end to end under Robolectric. Each test has AttachmentTestSupport send
 * a file from a fresh account, then queues a download or triggers one from the UI. It then runs
 * the scheduled download job by hand and checks the AttachmentDownloadQueue entry, the written
 * bytes and the notification on DownloadNotification.CHANNEL. Most checks read state through
 * download(), which returns the latest queue entry for an attachment id. The service test instead
 * makes the JobScheduler refuse the job, so AttachmentDownloadService runs the queue and its stop
 * is checked against the start id it was given.
 */
package top.aldavo.app.core

import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.provider.MediaStore
import android.view.ContextThemeWrapper
import android.widget.LinearLayout
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import top.aldavo.app.core.AttachmentTestSupport.DOWNLOAD_JOB
import top.aldavo.app.core.AttachmentTestSupport.app
import top.aldavo.app.core.AttachmentTestSupport.receiveAttachment
import top.aldavo.app.core.AttachmentTestSupport.runScheduledJob
import top.aldavo.app.ui.attachments.AttachmentImageActivity
import top.aldavo.app.ui.attachments.AttachmentSaveActivity
import top.aldavo.stubs.Store
import top.aldavo.stubs.StubServer

/** Opening and saving received attachments through the download queue and its job. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class AttachmentDownloadTest {
    @Before
    fun setUp() {
        StubTestSupport.startStub()
        // Rebinds both queue singletons to this test's Application and clears their jobs. Without
        // this, state from an earlier test's Application would leak in.
        AttachmentTestSupport.resetQueues()
    }

    /**
     * A getter rather than a stored value, so each access shadows the NotificationManager of the
     * current test's Application.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * The !! fails the test right here with a NullPointerException when the queue holds no entry
     * for the id.
     */
    private fun download(attachmentId: String) = AttachmentDownloadQueue.latestFor(attachmentId)!!

    /** Job 4: a full-size image not on the device is downloaded first; its notification opens it. */
    @Test
    fun imageIsDownloadedThenOpenedFromTheNotification() {
        // The values run 0..250 and then start over, so index 251 is 0 and index 300 is 49; the
        // byte compare below catches truncated or shifted content.
        val bytes = ByteArray(5000) { (it % 251).toByte() }
        val meta = receiveAttachment("cat.png", bytes, "image/png")
        // The full-size image is not on the device yet, so the viewer finishes at once instead of
        // showing anything; the job run below shows that it queued a download.
        val viewer = Robolectric.buildActivity(AttachmentImageActivity::class.java, AttachmentImageActivity.intent(app, meta)).setup().get()
        assertTrue(viewer.isFinishing)

        // runScheduledJob waits for the job to be pending, cancels it, starts the JobService
        // itself and waits until the service reports the job finished. The state read next is
        // therefore final.
        runScheduledJob(DOWNLOAD_JOB)
        val done = download(meta.getString("id"))
        assertEquals(AttachmentDownloadQueue.STATE_COMPLETE, done.state)
        assertArrayEquals(bytes, File(done.localPath).readBytes())

        // single() fails unless exactly one notification remains on the download channel, so a
        // leftover progress notification would also fail here.
        val shown = notifications.allNotifications.single { it.channelId == DownloadNotification.CHANNEL }
        assertEquals("打开", shown.actions.single().title)
        // Replays the notification's content intent into a fresh viewer; with the file now cached,
        // the activity stays open.
        val open = shadowOf(shown.contentIntent).savedIntent
        val again = Robolectric.buildActivity(AttachmentImageActivity::class.java, open).setup().get()
        assertFalse(again.isFinishing)
    }

    /** Job 5: a tap on a file downloads it; the next tap opens it in another app. */
    @Test
    fun fileIsDownloadedThenOpenedInAnotherApp() {
        val meta = receiveAttachment("minutes.pdf", "%PDF-1.4 minutes".toByteArray(), "application/pdf")
        val bubble = LinearLayout(ContextThemeWrapper(app, SkinManager.current().style))
        AttachmentViews.bind(bubble, JSONArray().put(meta))
        // The first click finds nothing cached, so it queues a download rather than opening a
        // viewer.
        bubble.getChildAt(0).performClick()
        runScheduledJob(DOWNLOAD_JOB)
        assertEquals(AttachmentDownloadQueue.STATE_COMPLETE, download(meta.getString("id")).state)

        // The bubble is bound again after the download completes; this second click is expected to
        // start an ACTION_VIEW.
        AttachmentViews.bind(bubble, JSONArray().put(meta))
        bubble.getChildAt(0).performClick()
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        // The file is handed over as a content URI under the app's FileProvider authority, with a
        // read grant, rather than as a file path.
        assertEquals("${app.packageName}.fileprovider", view.data!!.authority)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    /** Job 6: save to the public gallery, and to a place picked in the system's document picker. */
    @Test
    fun attachmentIsSavedToTheGalleryAndToAPickedPlace() {
        val bytes = "a picture".toByteArray()
        val meta = receiveAttachment("beach.png", bytes, "image/png")
        // TestFiles is also registered under the "media" authority, and its insert appends
        // DISPLAY_NAME to the URI. An insert named beach.png therefore yields exactly this URI,
        // whose writes land in TestFiles.dir/beach.png.
        val gallery = AttachmentTestSupport.writable(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "beach.png"))
        AttachmentDownloadQueue.enqueue(meta, AttachmentDownloadQueue.MODE_PUBLIC)
        runScheduledJob(DOWNLOAD_JOB)
        // Entries are filtered by mode because one attachment ends up with both a MODE_PUBLIC and
        // a MODE_SAF entry in this test.
        val saved = AttachmentDownloadQueue.snapshots.value.single { it.mode == AttachmentDownloadQueue.MODE_PUBLIC }
        assertEquals(AttachmentDownloadQueue.STATE_COMPLETE, saved.state)
        assertTrue(saved.resultUri.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()))
        assertArrayEquals(bytes, gallery.readBytes())

        val picker = Robolectric.buildActivity(AttachmentSaveActivity::class.java,
            Intent(app, AttachmentSaveActivity::class.java).putExtra("attachment_meta", meta.toString())).setup().get()
        // The save activity asks for a document picker straight away, offering the attachment's
        // name as the title.
        val request = shadowOf(picker).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        assertEquals("beach.png", request.intent.getStringExtra(Intent.EXTRA_TITLE))
        val target = Uri.parse("content://${AttachmentTestSupport.TestFiles.AUTHORITY}/copy-of-beach.png")
        val copy = AttachmentTestSupport.writable(target)
        // Hands the picker the chosen target. The activity then finishes, and the queued MODE_SAF
        // job writes into the file registered for that URI.
        shadowOf(picker).receiveResult(request.intent, android.app.Activity.RESULT_OK, Intent().setData(target))
        assertTrue(picker.isFinishing)
        runScheduledJob(DOWNLOAD_JOB)
        assertEquals(AttachmentDownloadQueue.STATE_COMPLETE,
            AttachmentDownloadQueue.snapshots.value.single { it.mode == AttachmentDownloadQueue.MODE_SAF }.state)
        assertArrayEquals(bytes, copy.readBytes())
    }

    /** A download that does not hash to the attachment's sha256 is deleted and fails (with a retry). */
    @Test
    fun corruptDownloadIsRejected() {
        val meta = receiveAttachment("data.txt", "the real bytes".toByteArray(), "text/plain")
        // Replaces the expected digest only in the local meta. The server still serves the real
        // bytes, which do not match, so the check after the download fails.
        meta.put("sha256", "0".repeat(64))
        AttachmentDownloadQueue.enqueue(meta, AttachmentDownloadQueue.MODE_OPEN)
        runScheduledJob(DOWNLOAD_JOB)
        val failed = download(meta.getString("id"))
        assertEquals(AttachmentDownloadQueue.STATE_FAILED, failed.state)
        assertEquals("下载文件校验失败", failed.error)
        // null here shows that the rejected file was deleted rather than kept in the cache.
        assertNull(AttachmentClient.cachedFile(app, meta))
        val shown = notifications.allNotifications.single { it.channelId == DownloadNotification.CHANNEL }
        assertEquals("重试", shown.actions.single().title)
        shown.actions.single().actionIntent.send()
        // The retry PendingIntent is handled asynchronously, so the test polls until the entry is
        // back in STATE_QUEUED.
        settle("the retry") { download(meta.getString("id")).state == AttachmentDownloadQueue.STATE_QUEUED }
    }

    /** Job 4: the progress notification's action cancels the download. */
    @Test
    fun downloadIsCancelledFromItsNotification() {
        val meta = receiveAttachment("long.txt", ByteArray(4096), "text/plain")
        val queued = AttachmentDownloadQueue.enqueue(meta, AttachmentDownloadQueue.MODE_OPEN)
        // The notification is built straight from the queued entry, before any job has run, to
        // reach its cancel action.
        DownloadNotification.build(app, queued).actions.single { it.title == "取消" }.actionIntent.send()
        settle("the cancel") { download(meta.getString("id")).state == AttachmentDownloadQueue.STATE_CANCELLED }
        // Running the job after the cancel must leave the entry cancelled and write no cached
        // file.
        runScheduledJob(DOWNLOAD_JOB)
        assertEquals(AttachmentDownloadQueue.STATE_CANCELLED, download(meta.getString("id")).state)
        assertNull(AttachmentClient.cachedFile(app, meta))
    }

    /**
     * Below Android 14 the foreground service downloads. A network callback while it runs brings
     * no start of its own, so the service stops under the last start id it was given.
     */
    @Test
    fun foregroundServiceStopsUnderItsLastStart() {
        val meta = receiveAttachment("map.txt", "a map".toByteArray(), "text/plain")
        fun state() = download(meta.getString("id")).state
        // With scheduling refused, enqueue starts AttachmentDownloadService, which is picked up
        // through nextStartedService.
        shadowOf(app.getSystemService(JobScheduler::class.java)).failOnJob(DOWNLOAD_JOB)
        // With the StubServer down, the service's first attempt ends in STATE_WAITING_NETWORK and
        // registers a network callback.
        StubServer.stop()
        val service = try {
            AttachmentDownloadQueue.enqueue(meta, AttachmentDownloadQueue.MODE_OPEN)
            // startCommand(0, 1) gives the service start id 1, the only start it ever receives.
            Robolectric.buildService(AttachmentDownloadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
                .also { settle("waiting for the network") { state() == AttachmentDownloadQueue.STATE_WAITING_NETWORK } }
        } finally {
            // finally restarts the server even when the wait above times out.
            StubServer.start()
        }
        val callbacks = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        settle("the network callback") { callbacks.isNotEmpty() }
        // Both callbacks fire while this thread holds the Store monitor. The second arrives once
        // the state is already DOWNLOADING, and the 500 ms sleep leaves the service time to react
        // before the monitor is released.
        synchronized(Store) {
            callbacks.first().onAvailable(Network(1))
            settle("the download") { state() == AttachmentDownloadQueue.STATE_DOWNLOADING }
            callbacks.first().onAvailable(Network(2))
            Thread.sleep(500)
        }
        settle("service stopped") { shadowOf(service).isStoppedBySelf }
        assertEquals(AttachmentDownloadQueue.STATE_COMPLETE, state())
        // The second network callback brought no start of its own, so the service must stop with
        // id 1 from the startCommand above.
        assertEquals(1, shadowOf(service).stopSelfResultId)
    }

    /** The download policy per status: 410 (a withdrawn upload) expires the job, 401 waits for a login. */
    @Test
    fun withdrawnUploadExpiresAndLostLoginPauses() {
        AttachmentTestSupport.signUp("owner")
        val file = File(app.cacheDir, "draft.txt").apply { writeText("draft") }
        val item = PendingAttachment(file, "draft.txt", "text/plain", file.length())
        val meta = runBlocking { AttachmentClient.uploadOne(item, "draft-0") { _, _, _ -> } }
        // Cancelling the upload after it finished withdraws it, so the server answers the later
        // download with 410.
        runBlocking { AttachmentClient.cancelUpload(item) }
        AttachmentDownloadQueue.enqueue(meta, AttachmentDownloadQueue.MODE_OPEN)
        runScheduledJob(DOWNLOAD_JOB)
        assertEquals(AttachmentDownloadQueue.STATE_EXPIRED, download(meta.getString("id")).state)

        val other = receiveAttachment("later.txt", "later".toByteArray(), "text/plain")
        // Dropping the session cookies makes the download request come back 401.
        Api.clearCookies()
        AttachmentDownloadQueue.enqueue(other, AttachmentDownloadQueue.MODE_OPEN)
        runScheduledJob(DOWNLOAD_JOB)
        assertEquals(AttachmentDownloadQueue.STATE_PAUSED_AUTH, download(other.getString("id")).state)
    }
}
