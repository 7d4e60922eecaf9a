package top.aldavo.app.ui.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.net.URLEncoder
import kotlinx.coroutines.launch
import org.json.JSONObject
import top.aldavo.app.core.Api
import top.aldavo.app.core.ConversationState
import top.aldavo.app.core.MessageViewport
import top.aldavo.app.core.MotionSystem
import top.aldavo.app.core.RoomInvite
import top.aldavo.app.core.Session
import top.aldavo.app.core.SkinActivity
import top.aldavo.app.core.SkinLayouts
import top.aldavo.app.core.SkinManager
import top.aldavo.app.core.Ui
import top.aldavo.app.databinding.ActivityChatBinding

/**
 * Chat screen for one room; it keeps an auto-follow-bottom mode that the user can leave by
 * scrolling and re-enter via the jump-to-latest button.
 */
class ChatActivity : SkinActivity(), MessageAdapter.Callbacks {

    private lateinit var b: ActivityChatBinding
    private lateinit var adapter: MessageAdapter
    private lateinit var state: ConversationState
    /**
     * Bound to the main looper so typing callbacks run on the UI thread; all of them are cleared
     * in onDestroy.
     */
    private val typingHandler = Handler(Looper.getMainLooper())
    private var activePlayer: MediaPlayer? = null

    private lateinit var roomName: String

    private fun copyInviteLink() {
        val roomId = roomConfig?.optString("room_id") ?: return
        lifecycleScope.launch {
            try {
                // Managers get a freshly created invite path; everyone else shares the plain room path.
                val path = if (roomConfig?.optBoolean("can_manage") == true) {
                    val response = Api.post(
                        "/api/rooms/${URLEncoder.encode(roomId, "UTF-8")}/invites",
                        JSONObject()
                    )
                    // A blank path in the response falls back to the plain room path, so a link is
                    // always produced.
                    Api.asObj(response).optString("path").ifBlank { "/chat/$roomId" }
                } else {
                    "/chat/$roomId"
                }
                val link = Api.BASE + path
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("AI 聊天室邀请链接", link))
                RoomInvite.noteCopiedByApp(link)
                Ui.toast(this@ChatActivity, "邀请链接已复制")
            } catch (error: Exception) {
                Ui.toast(
                    this@ChatActivity,
                    error.message ?: "邀请链接创建失败"
                )
            }
        }
    }

    private fun showRoomMenu() {
        val items = arrayOf(
            "复制邀请链接",
            "刷新房间信息",
            "外观与皮肤",
            "浅色 / 深色",
            "消息目录"
        )
        MaterialAlertDialogBuilder(this)
            .setTitle(roomName)
            .setItems(items) { _, which ->
                when (which) {
                    0 -> {
                        // Invites are offered only to managers or in public rooms.
                        if (roomConfig?.optBoolean("can_manage") == true ||
                            roomConfig?.optString("visibility") == "public"
                        ) {
                            copyInviteLink()
                        } else {
                            Ui.toast(this, "当前房间不允许邀请")
                        }
                    }
                    1 -> lifecycleScope.launch { roomMenuAction() }
                    2 -> SkinManager.showChooser(this)
                    3 -> {
                        // The theme is read from the current configuration and flipped. The choice
                        // is saved before it is applied, because applying it may recreate the
                        // activity.
                        val dark = resources.configuration.uiMode and
                            Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
                        Session.prefs.edit().putBoolean("dark_theme", !dark).apply()
                        AppCompatDelegate.setDefaultNightMode(
                            if (!dark) AppCompatDelegate.MODE_NIGHT_YES
                            else AppCompatDelegate.MODE_NIGHT_NO
                        )
                    }
                    4 -> SkinLayouts.showRoomDirectory(
                        this,
                        b,
                        state,
                        adapter.messages
                    )
                }
            }
            .show()
    }

    private fun enableBottomFollow() {
        followBottom = true
        newMessagesWhileDetached = 0
        MessageViewport.restore(
            b.messagesList,
            adapter.messages.map { it.id },
            state
        )
        MotionSystem.transitionVisibility(b.jumpLatest, false)
    }

    private fun detachBottomFollow() {
        // Returning early here means only the first detach captures the viewport, and it is
        // captured while follow mode is still on.
        if (!followBottom) return
        captureViewport(userInitiated = true)
        followBottom = false
        MessageViewport.restore(
            b.messagesList,
            adapter.messages.map { it.id },
            state
        )
        MotionSystem.transitionVisibility(b.jumpLatest, true)
    }

    private fun scrollToBottom(enableFollow: Boolean = false) {
        if (enableFollow) enableBottomFollow()
        // This guard avoids scrolling to position -1 when the list is empty.
        if (adapter.itemCount > 0) {
            b.messagesList.scrollToPosition(adapter.itemCount - 1)
        }
    }

    private fun autoScroll(countAsNewMessage: Boolean = false) {
        // While detached, only messages counted as new raise the counter and show the jump button.
        if (followBottom) scrollToBottom() else if (countAsNewMessage) {
            newMessagesWhileDetached++
            b.jumpLatest.contentDescription =
                if (newMessagesWhileDetached > 0) {
                    "回到最新一条消息，$newMessagesWhileDetached 条新消息"
                } else "回到最新一条消息"
            MotionSystem.transitionVisibility(b.jumpLatest, true)
        }
    }

    override fun onDestroy() {
        state.unbindStream()
        activePlayer?.apply {
            // Listeners are cleared before release so no player callback reaches a destroyed
            // activity.
            setOnPreparedListener(null)
            setOnCompletionListener(null)
            setOnErrorListener(null)
            release()
        }
        activePlayer = null
        typingHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private data class AgentStatusNotice(val text: String, val warning: Boolean)

    private data class HistoryWindow(
        val latest: JSONObject,
        val oldest: JSONObject,
        val messages: List<JSONObject>,
        val knownIds: Set<Long>,
        val knownNonPendingIds: Set<Long>
    )

    companion object {
        fun start(ctx: Context, roomKey: String) {
            ctx.startActivity(
                Intent(ctx, ChatActivity::class.java)
                    .putExtra("room_key", roomKey)
            )
        }
    }
}
