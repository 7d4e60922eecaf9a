/*
 * Checks the AI expand flow launched from the create-room dialog. A complete button starts
 * AiExpandActivity with the field's text and a name, a streamed reply becomes a draft, and apply
 * writes the draft back into the same field of the dialog, which stays open. ui rebinds the expand
 * screen's generated binding from the content view's first child, because the test holds only the
 * activity. The second half leaves an expansion while its request is running. It then checks that
 * the stream call ends and that a later apply with the same intent no longer reaches the form.
 */
package top.aldavo.app.ui.rooms

import android.app.Activity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import top.aldavo.app.App
import top.aldavo.app.R
import top.aldavo.app.StubTestSupport
import top.aldavo.app.StubTestSupport.awaitToast
import top.aldavo.app.StubTestSupport.settle
import top.aldavo.app.StubTestSupport.signUp
import top.aldavo.app.core.Api
import top.aldavo.app.core.Session
import top.aldavo.app.databinding.ActivityAiExpandBinding
import top.aldavo.app.databinding.ItemRoleEditBinding
import top.aldavo.app.ui.expand.AiExpandActivity
import top.aldavo.stubs.Store

/** AI expand (job 9): a streamed expansion applied into the field it came from, or cancelled. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class AiExpandTest {
    private fun Activity.ui() = ActivityAiExpandBinding.bind(findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))

    @Test
    fun anExpansionIsAppliedIntoItsFieldAndACancelledOneIsNot() {
        signUp("writer")
        StubTestSupport.shareSessionWithStreams()
        val host = openRooms()
        host.b.createRoomButton.performClick()
        val dialog = dialogWith(R.id.roomNameInput)
        val form = dialog.roomForm()

        // A role's persona needs the role's name first.
        ItemRoleEditBinding.bind(form.rolesContainer.getChildAt(0)).roleCompleteButton.performClick()
        awaitToast("请先填写角色名")

        form.roomNameInput.setText("雾城")
        form.backgroundInput.setText("山中小城")
        form.backgroundCompleteButton.performClick()
        // The background button does not expand in place. It starts AiExpandActivity, and that
        // intent carries the room name typed above as expand_name.
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(AiExpandActivity::class.java.name, intent.component?.className)
        assertEquals("雾城", intent.getStringExtra("expand_name"))
        // The expand screen is built from that same intent, so it shows the background title and
        // takes the field's current text, 山中小城, as its draft.
        val expand = Robolectric.buildActivity(AiExpandActivity::class.java, intent).setup().get()
        val ui = expand.ui()
        assertEquals("扩写房间背景", ui.titleText.text.toString())
        assertEquals("山中小城", ui.draftInput.text.toString())

        ui.promptInput.setText("常年有雾")
        ui.sendButton.performClick()
        // The wait ends when send is enabled again and the thread holds two entries. The second
        // entry's text view, at child 2, must contain the prompt.
        settle("the reply") { ui.sendButton.isEnabled && ui.threadContainer.childCount == 2 }
        assertTrue(((ui.threadContainer.getChildAt(1) as LinearLayout).getChildAt(2) as TextView).text.contains("常年有雾"))
        ui.draftButton.performClick()
        // The draft button appends the reply to the existing draft on a new line: 山中小城, a newline,
        // then 常年有雾.
        settle("the draft") { ui.draftInput.text.toString() == "山中小城\n常年有雾" }
        ui.applyButton.performClick()
        assertTrue(expand.isFinishing)
        // Apply both finishes the expand screen and writes the draft into backgroundInput of the
        // dialog still open on the host.
        assertEquals("山中小城\n常年有雾", form.backgroundInput.text.toString())

        form.personaCompleteButton.performClick()
        val second = shadowOf(host).nextStartedActivity
        // The persona expansion carries Session.displayName as its expand_name rather than the
        // room name.
        assertEquals(Session.displayName, second.getStringExtra("expand_name"))
        val cancelled = Robolectric.buildActivity(AiExpandActivity::class.java, second).setup()
        // Leaving while its reply is held up (here by the stand-in) ends the reply's request too.
        fun expanding() = Api.sseClient.dispatcher.runningCalls().any { it.request().url.encodedPath == "/api/ai-expand/stream" }
        // These steps run while holding the Store monitor. The request must be seen running before
        // back is pressed, and it must be gone within 5000 ms once the activity is destroyed.
        synchronized(Store) {
            cancelled.get().ui().promptInput.setText("爱下棋")
            cancelled.get().ui().sendButton.performClick()
            settle("the request") { expanding() }
            cancelled.get().ui().backButton.performClick()
            assertTrue(cancelled.get().isFinishing)
            // pause, stop and destroy finish the lifecycle, so the activity's teardown has run
            // before the wait for the call to end.
            cancelled.pause().stop().destroy()
            settle("the request to end", 5_000) { !expanding() }
        }
        // Its callback went with it: applying the same session later changes nothing.
        val late = Robolectric.buildActivity(AiExpandActivity::class.java, second).setup().get().ui()
        late.draftInput.setText("迟到的人设")
        late.applyButton.performClick()
        assertEquals("", form.personaInput.text.toString())
    }
}
