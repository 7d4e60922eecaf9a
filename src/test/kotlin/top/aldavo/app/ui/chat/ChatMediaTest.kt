/*
 * Plays a role's reply as speech and gives a role an avatar and a voice, all through the chat
 * activity from ChatTest. The @Before hook makes audio playable. The speech test toggles playback
 * through onSpeech and watches the button label and the adapter's active message. The avatar test
 * walks the role sheet's prompt, generate and pick steps, then checks that the stored avatar is a
 * PNG. Both tests end by waiting for the point total to settle.
 */
package top.aldavo.app.ui.chat

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import top.aldavo.app.R
import top.aldavo.app.core.Api
import top.aldavo.app.core.AttachmentTestSupport
import top.aldavo.app.core.Session

/** A message played as speech; a role's avatar and voice. */
@ConscryptMode(ConscryptMode.Mode.OFF)
class ChatMediaTest : ChatTest() {
    /**
     * Every media source reports a 2000 ms duration with no preparation delay, so the shadowed
     * MediaPlayer can prepare and play whatever URL the speech code hands it.
     */
    @Before
    fun playAnyAudio() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }

    /**
     * Fetches a path synchronously with the app's own client. absoluteUrl must resolve the path,
     * or the !! throws.
     */
    private fun bytes(path: String): ByteArray =
        Api.client.newCall(Request.Builder().url(Api.absoluteUrl(path)!!).build()).execute().use { it.body!!.bytes() }

    /** Job 5: a reply of a role with a voice is spoken, paused and resumed; speech is paid. */
    @Test
    fun aReplyIsSpokenPausedAndResumed() {
        AttachmentTestSupport.signUp("listener")
        val id = createRoom("广播站", listOf("Alice"))
        val role = room(id).roles.single().id
        // The voice is set through the API before the room opens, so the reply is expected to
        // arrive with hasVoice.
        runBlocking { Api.post("/api/rooms/$id/roles/$role/voice", JSONObject().put("voice_prompt", "清亮").put("preview_text", "你好")) }
        val a = openReady(id)
        a.send("念一段")
        val reply = a.awaitReply("念一段")
        assertTrue(reply.hasVoice)

        val list = a.findViewById<RecyclerView>(R.id.messagesList)
        val position = a.adapter.messages.indexOfFirst { it.id == reply.id }
        // The row may not be laid out at once, so the holder is polled before use.
        settle("the reply's row") { list.findViewHolderForAdapterPosition(position) != null }
        val row = list.findViewHolderForAdapterPosition(position)!!.itemView
        row.performLongClick()
        clickItem("语音播报")
        val button = row.findViewById<TextView>(R.id.actionSpeech)
        settle("playback") { button.text == "⏸ 暂停" && a.adapter.activeSpeechMsgId == reply.id }
        // A second onSpeech on the playing message pauses it, and a third resumes it.
        a.onSpeech(reply, button)
        assertEquals("🔊 播报", button.text.toString())
        a.onSpeech(reply, button)
        assertEquals("⏸ 暂停", button.text.toString())
        assertTrue(a.adapter.speechPlaying)
        settle("the points") { Session.totalPoints() == 100 - 5 - 1 - 1 }
    }

    /** Job 9: the role's sheet generates avatar candidates, one is chosen, then a voice is made. */
    @Test
    fun aRoleGetsAnAvatarAndAVoice() {
        AttachmentTestSupport.signUp("painter")
        val id = createRoom("画室", listOf("Alice"))
        val a = openReady(id)
        a.send("你好")
        val reply = a.awaitReply("你好")

        a.onAiAvatarClick(reply)
        settle("the sheet") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.avatarPromptButton) != null }
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<Button>(R.id.avatarPromptButton).performClick()
        settle("the avatar prompt") { sheet.findViewById<EditText>(R.id.avatarPromptInput).text.contains("Alice") }
        sheet.findViewById<Button>(R.id.avatarGenerateButton).performClick()
        val grid = sheet.findViewById<GridLayout>(R.id.avatarCandidates)
        settle("four candidates") { grid.childCount == 4 }
        // Clicking a candidate applies it, and the toast confirms this before the config is read.
        grid.getChildAt(2).performClick()
        settle("the chosen avatar") { ShadowToast.getTextOfLatestToast() == "角色头像已更新" }
        val avatar = runBlocking { Api.asObj(Api.get("/api/rooms/$id/config")) }.getJSONArray("roles").getJSONObject(0).getString("avatar")
        // Bytes 1 to 3 of a PNG file's signature spell PNG, so this checks that the stored avatar
        // is a PNG image.
        assertEquals("PNG", String(bytes(avatar), 1, 3))

        sheet.findViewById<Button>(R.id.voicePromptButton).performClick()
        settle("the voice prompt") { sheet.findViewById<EditText>(R.id.voicePreviewTextInput).text.isNotBlank() }
        sheet.findViewById<Button>(R.id.voiceGenerateButton).performClick()
        settle("the voice") { ShadowToast.getTextOfLatestToast() == "音色已创建并启用" }
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.voicePlayButton).visibility)
        settle("the points") { Session.totalPoints() == 100 - 1 - 4 - 5 }
    }
}
