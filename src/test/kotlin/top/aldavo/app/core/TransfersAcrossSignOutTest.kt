/*
 * Queues one download and one upload while signed in, logs out, then signs the same user in again
 * and runs the scheduled jobs by hand. Logout must park the download in the paused-for-auth state
 * and leave the upload queue with nothing runnable. After the new sign-in both jobs finish: the
 * download's file holds the received bytes and the upload is marked sent.
 */
package top.aldavo.app.core

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import top.aldavo.app.App
import top.aldavo.app.StubTestSupport
import top.aldavo.app.core.AttachmentTestSupport.DOWNLOAD_JOB
import top.aldavo.app.core.AttachmentTestSupport.UPLOAD_JOB
import top.aldavo.app.core.AttachmentTestSupport.runScheduledJob

/** Job 7: sign out while transfers wait; they continue after signing in again. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class TransfersAcrossSignOutTest {
    @Before
    fun setUp() {
        StubTestSupport.startStub()
        // The queues are reset for each test so that a job from an earlier test cannot be the
        // single snapshot or the latest upload checked below.
        AttachmentTestSupport.resetQueues()
    }

    @Test
    fun waitingTransfersResumeAfterSigningInAgain() {
        val meta = AttachmentTestSupport.receiveAttachment("song.txt", "la la la".toByteArray(), "text/plain")
        val me = Session.username
        val peer = AttachmentTestSupport.registerElsewhere("peer")
        AttachmentDownloadQueue.enqueue(meta, AttachmentDownloadQueue.MODE_OPEN)
        runBlocking { enqueueAttachmentUpload("dm", emptyList(), peer, "written offline") }

        runBlocking { Session.logout() }
        assertEquals(AttachmentDownloadQueue.STATE_PAUSED_AUTH, AttachmentDownloadQueue.snapshots.value.single().state)
        assertFalse(AttachmentUploadQueue.hasRunnableWork())

        // The jobs are run explicitly after sign-in, download first and then upload, so the
        // assertions see their finished state.
        StubTestSupport.signIn(me)
        runScheduledJob(DOWNLOAD_JOB)
        runScheduledJob(UPLOAD_JOB)
        val download = AttachmentDownloadQueue.latestFor(meta.getString("id"))!!
        assertEquals(AttachmentDownloadQueue.STATE_COMPLETE, download.state)
        assertEquals("la la la", File(download.localPath).readText())
        assertEquals(AttachmentUploadQueue.STATE_SENT, AttachmentTestSupport.uploadJob()!!.state)
    }
}
