/*
 * Feeds ShareReceiverActivity an ACTION_SEND_MULTIPLE intent with text and two picked files, picks
 * the only listed conversation and presses send. The activity is expected to close and leave one
 * upload job aimed at the chosen peer. Running that job by hand produces a message whose content
 * is the shared text and whose attachments keep the order of EXTRA_STREAM.
 */
package top.aldavo.app.ui.attachments

import android.content.Intent
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import top.aldavo.app.App
import top.aldavo.app.R
import top.aldavo.app.StubTestSupport
import top.aldavo.app.StubTestSupport.settle
import top.aldavo.app.core.Api
import top.aldavo.app.core.AttachmentTestSupport
import top.aldavo.app.core.AttachmentTestSupport.app
import top.aldavo.app.core.AttachmentTestSupport.picked
import top.aldavo.app.core.AttachmentUploadQueue

/** Job 3: files and text shared from another app are sent to a chosen conversation. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ShareReceiverTest {
    @Before
    fun setUp() {
        StubTestSupport.startStub()
        AttachmentTestSupport.resetQueues()
    }

    @Test
    fun sharedFilesAndTextAreSentToTheChosenConversation() {
        // The other one writes first: between strangers, a second message waits for a reply.
        val sharer = AttachmentTestSupport.registerElsewhere("sharer")
        // This signs the device in as the peer and returns the peer's name. The next line posts as
        // the peer, before the device switches to the sharer.
        val peer = AttachmentTestSupport.signUp("friend")
        runBlocking { Api.post("/api/dms/$sharer/send", JSONObject().put("content", "在吗")) }
        StubTestSupport.signIn(sharer)
        val share = Intent(app, ShareReceiverActivity::class.java)
            .setAction(Intent.ACTION_SEND_MULTIPLE)
            .putExtra(Intent.EXTRA_TEXT, "旅行照片")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(
                picked("day1.png", ByteArray(64) { 1 }), picked("plan.txt", "day 2: hike".toByteArray())))
        val activity = Robolectric.buildActivity(ShareReceiverActivity::class.java, share).setup().get()
        val targets = activity.findViewById<RecyclerView>(R.id.targetsList)
        // Exactly one row is expected: the conversation opened by the peer's message.
        settle("the conversation list") { targets.childCount == 1 }
        targets.getChildAt(0).performClick()
        activity.findViewById<Button>(R.id.sendButton).performClick()
        settle("the share to close") { activity.isFinishing }

        // Only the target is checked before the job is run.
        val job = AttachmentTestSupport.uploadJob()!!
        assertEquals(peer, job.targetId)
        AttachmentTestSupport.runScheduledJob(AttachmentTestSupport.UPLOAD_JOB)
        val message = AttachmentTestSupport.uploadJob()!!.resultMessage!!
        assertEquals("旅行照片", message.getString("content"))
        assertEquals(listOf("day1.png", "plan.txt"), Api.objects(message.getJSONArray("attachments")).map { it.getString("name") })
        // single() also fails if more than one upload was queued.
        assertTrue(AttachmentUploadQueue.snapshots.value.single().state == AttachmentUploadQueue.STATE_SENT)
    }
}
