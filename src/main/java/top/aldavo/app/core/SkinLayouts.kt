/*
 * Adds skin-specific navigation to the room, direct-message and main screens, and restyles message
 * rows, choosing by SkinManager.current().id. The install methods insert headers and toolbars at
 * index 1 of a root LinearLayout and tag them with private constants. The refresh methods later
 * find these views again by tag to update the header text and the drawer date directory. Date
 * jumps and scene switches share ConversationState with MessageViewport: the anchor fields are set
 * first, then restore scrolls to them. One date-grouping function feeds both the drawer directory
 * and the dialog directory.
 */
package top.aldavo.app.core

import android.app.Activity
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationBarView

import java.util.WeakHashMap

import org.json.JSONObject

import top.aldavo.app.R
import top.aldavo.app.databinding.ActivityChatBinding
import top.aldavo.app.databinding.ActivityDmChatBinding
import top.aldavo.app.databinding.ActivityMainBinding
import top.aldavo.app.ui.chat.ChatMessage

/** Skin-owned reading navigation and layout. */
object SkinLayouts {
    /**
     * Tags let the refresh methods find injected views with findViewWithTag without keeping
     * references; HEADER is shared by the theatre, editorial and social headers on both screens.
     */
    private const val DIRECTORY = "skin.directory"
    private const val HEADER = "skin.header"
    private const val SCENE = "skin.scene"
    private const val TOOLBAR = "skin.toolbar"

    /**
     * Holds the last date groups rendered into each drawer directory so renderDirectory can skip
     * rebuilding; weak keys let a discarded layout be collected without explicit removal.
     */
    private val directoryGroups = WeakHashMap<LinearLayout, List<Pair<String, Long>>>()
    /**
     * Recomputed on every read, so the next adaptMessageRow call sees a skin change; these three
     * skins show rows as plain reading text.
     */
    private val reading get() = SkinManager.current().id in setOf("paper", "editorial", "console")

    /**
     * Converts dp to pixels and truncates: 48 at density 2.75 gives 132.
     */
    private fun View.dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * Header row in the skin's primary text colour, padded 16 dp at the sides and 12 dp at top and
     * bottom.
     */
    private fun label(activity: Activity, text: String) = TextView(activity).apply {
        this.text = text
        textSize = 15f
        setTextColor(activity.skinColor(R.color.text_primary))
        setPadding(dp(16), dp(12), dp(16), dp(12))
    }

    /**
     * The 48 dp minimums keep every toolbar button a usable touch target.
     */
    private fun button(activity: Activity, title: String, action: () -> Unit) = Button(activity).apply {
        text = title
        textSize = 14f
        minHeight = dp(48)
        minWidth = dp(48)
        setOnClickListener { action() }
    }

    /**
     * Puts the actions in one row inside a scroll view with no scrollbar, so any number of buttons
     * fit. The scroll view is inserted at index 1, which pushes down whatever was there, so a
     * header added just before ends up below the toolbar. It is returned so callers can hide or
     * colour it.
     */
    private fun tools(activity: Activity, parent: LinearLayout, actions: List<Pair<String, () -> Unit>>): View {
        val row = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            actions.forEach { (title, action) -> addView(button(activity, title, action)) }
        }
        return HorizontalScrollView(activity).apply {
            tag = TOOLBAR
            isHorizontalScrollBarEnabled = false
            addView(row)
        }.also { parent.addView(it, 1) }
    }

    /**
     * The messages parameter is a function, so directory and scene actions read the list current
     * at click time rather than the list at install.
     */
    fun installRoom(
        activity: Activity,
        b: ActivityChatBinding,
        state: ConversationState,
        messages: () -> List<ChatMessage>,
        roomMenu: () -> Unit,
    ) {
        val id = SkinManager.current().id
        // Expects the message list's container to sit inside the vertical root LinearLayout that
        // receives the header and toolbar.
        val content = b.messagesList.parent as View
        val root = content.parent as LinearLayout
        // The invite button becomes the room menu entry for every skin, including clear, because
        // this runs before the early return.
        b.inviteButton.contentDescription = "房间菜单"
        b.inviteButton.setImageResource(android.R.drawable.ic_menu_more)
        if (id == "clear") return
        val directory = { showRoomDirectory(activity, b, state, messages()) }
        val roster = { b.drawerLayout.openDrawer(GravityCompat.END) }
        when (id) {
            "theatre" -> {
                val header = label(activity, "场景 · ${b.roomName.text}").apply {
                    tag = HEADER
                    setBackgroundColor(activity.skinColor(R.color.accent_soft))
                }.also { root.addView(it, 1) }
                val actionBar = tools(activity, root, listOf("角色席位" to roster, "历史" to directory, "房间" to roomMenu))
                // While the keyboard is shown, hides both the header and the toolbar to leave room
                // for the list and input. Insets are returned unchanged so other listeners still
                // receive them.
                ViewCompat.setOnApplyWindowInsetsListener(header) { view, insets ->
                    val keyboard = insets.isVisible(WindowInsetsCompat.Type.ime())
                    view.isVisible = !keyboard
                    actionBar.isVisible = !keyboard
                    insets
                }
            }
            "editorial" -> {
                // The scene fills the same FrameLayout that holds the list and covers it.
                // refreshRoom finds its inner label through the HEADER tag and fills it with the
                // room name and summary.
                val overlayParent = b.messagesList.parent as FrameLayout
                val scene = ScrollView(activity).apply {
                    tag = SCENE
                    setBackgroundColor(activity.skinColor(R.color.bg))
                    addView(label(activity, "").apply { tag = HEADER; textSize = 20f })
                }
                overlayParent.addView(scene, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                tools(activity, root, listOf(
                    "场景" to { selectRoomScene(b, messages, state, scene, true) },
                    "对话" to { selectRoomScene(b, messages, state, scene, false) },
                    "人物" to roster,
                ))
                // Reopens whichever view was chosen last, as stored in state.sceneSelected.
                selectRoomScene(b, messages, state, scene, state.sceneSelected)
            }
            "social" -> {
                label(activity, "${b.roomName.text}\n会话与成员").apply {
                    tag = HEADER
                    textSize = 19f
                    setBackgroundColor(activity.skinColor(R.color.bg_tertiary))
                }.also { root.addView(it, 1) }
                tools(activity, root, listOf("房间大厅" to { b.backButton.performClick() }, "成员" to roster, "房间" to roomMenu))
            }
            "paper" -> {
                tools(activity, root, listOf("日期目录" to directory, "人物" to roster, "房间" to roomMenu))
                b.drawerPanel.addView(LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; tag = DIRECTORY }, 0)
            }
            "console" -> {
                b.roomName.typeface = Typeface.MONOSPACE
                tools(activity, root, listOf(
                    "连接" to {
                        MaterialAlertDialogBuilder(activity).setTitle("房间连接")
                            .setMessage(if (state.stream?.isConnected == true) "消息流已连接" else "消息流正在连接或等待重连")
                            .setPositiveButton("完成", null).show()
                    },
                    "工具" to roomMenu,
                    "成员" to roster,
                    "日志目录" to directory,
                ))
            }
        }
        // Fills the header and the paper drawer directory once at install; the clear skin has
        // already returned and gets neither.
        refreshRoom(b, state, messages())
    }

    /**
     * Switches between the editorial scene and the message list. The scroll position is captured
     * into state before the list is covered and restored from state when the list comes back. The
     * list is made INVISIBLE rather than GONE, so it keeps its size while hidden.
     */
    private fun selectRoomScene(
        b: ActivityChatBinding,
        messages: () -> List<ChatMessage>,
        state: ConversationState,
        scene: ScrollView,
        showScene: Boolean,
    ) {
        if (showScene) MessageViewport.capture(b.messagesList, messages().map { it.id }, state, true)
        state.sceneSelected = showScene
        scene.isVisible = showScene
        b.messagesList.visibility = if (showScene) View.INVISIBLE else View.VISIBLE
        if (!showScene) MessageViewport.restore(b.messagesList, messages().map { it.id }, state)
        refreshRoom(b, state, messages())
    }

    /**
     * For theatre, the header names the last non-pending message's displayName, or its speaker
     * when that is blank. For editorial it shows the summary, or a placeholder when the summary is
     * null or blank. Social adds the online count. Other skins show only the room name.
     */
    fun refreshRoom(b: ActivityChatBinding, state: ConversationState, messages: List<ChatMessage>) {
        val id = SkinManager.current().id
        val speaker = messages.lastOrNull { !it.pending }?.let { it.displayName.ifBlank { it.speaker } }
        val summary = state.roomSummary?.ifBlank { null } ?: "暂无历史摘要"
        val text = when (id) {
            "theatre" -> "场景 · ${b.roomName.text}${speaker?.let { "\n当前发言：$it" }.orEmpty()}"
            "editorial" -> "${b.roomName.text}\n\n$summary"
            "social" -> "${b.roomName.text}\n${b.onlineCount.text}"
            else -> b.roomName.text
        }
        // Text is only set when it differs, so repeated refreshes don't relayout the header.
        b.root.findViewWithTag<TextView>(HEADER)?.takeIf { it.text.toString() != text.toString() }?.text = text
        (b.root.findViewWithTag<View>(DIRECTORY) as? LinearLayout)?.let { directory ->
            renderDirectory(directory, messages.map { it.id to it.timestamp }) { id ->
                MessageViewport.endGeometry(b.messagesList)
                // A date jump stops following the bottom and anchors on the group's first message
                // with zero offset. Restore then scrolls there, and the jump-to-latest button
                // gives a way back.
                state.followBottom = false
                state.anchorId = id
                state.anchorOffset = 0
                MessageViewport.restore(b.messagesList, messages.map { it.id }, state)
                b.drawerLayout.closeDrawer(GravityCompat.END)
                b.jumpLatest.isVisible = true
            }
        }
    }

    /**
     * The paper skin keeps the directory in the roster drawer, so it is refreshed and the drawer
     * opened. Other skins get a dialog with the same jump, minus closing the drawer.
     */
    fun showRoomDirectory(activity: Activity, b: ActivityChatBinding, state: ConversationState, messages: List<ChatMessage>) {
        if (b.root.findViewWithTag<View>(DIRECTORY) is LinearLayout) {
            refreshRoom(b, state, messages)
            b.drawerLayout.openDrawer(GravityCompat.END)
            return
        }
        showDirectory(activity, messages.map { it.id to it.timestamp }) { id ->
            MessageViewport.endGeometry(b.messagesList)
            state.followBottom = false
            state.anchorId = id
            state.anchorOffset = 0
            MessageViewport.restore(b.messagesList, messages.map { it.id }, state)
            b.jumpLatest.isVisible = true
        }
    }

    /**
     * Groups (id, timestamp) pairs by the first ten characters of the timestamp. Ids of 0 or below
     * are dropped, and a blank prefix gets the unknown-date label. Keys keep first-appearance
     * order, and each group keeps its first id in list order: ids 5, 6, 7 with prefixes A, A, B
     * give [(A, 5), (B, 7)].
     */
    private fun groups(messages: List<Pair<Long, String>>) =
        messages.filter { it.first > 0 }.groupBy { it.second.take(10).ifBlank { "日期未知" } }
            .map { (date, rows) -> date to rows.first().first }

    private fun renderDirectory(parent: LinearLayout, messages: List<Pair<Long, String>>, select: (Long) -> Unit) {
        val next = groups(messages)
        // List equality compares the pairs by value, so an unchanged grouping rebuilds nothing,
        // even though refreshRoom calls this on every refresh.
        if (directoryGroups[parent] == next) return
        directoryGroups[parent] = next
        parent.removeAllViews()
        parent.addView(TextView(parent.context).apply { text = "已加载消息 · 日期目录"; textSize = 15f })
        next.forEach { (date, id) ->
            parent.addView(Button(parent.context).apply {
                text = date; textSize = 14f; minHeight = dp(48); setOnClickListener { select(id) }
            })
        }
        // With no groups, the panel shows its heading plus a placeholder line.
        if (next.isEmpty()) parent.addView(TextView(parent.context).apply { text = "暂无已加载消息" })
    }

    /**
     * Dialog item i maps back to groups[i].second, the first id for that date; with no groups the
     * dialog shows only the close button.
     */
    internal fun showDirectory(activity: Activity, messages: List<Pair<Long, String>>, select: (Long) -> Unit) {
        val groups = groups(messages)
        MaterialAlertDialogBuilder(activity).setTitle("已加载消息 · 日期目录")
            .setItems(groups.map { it.first }.toTypedArray()) { _, i -> select(groups[i].second) }
            .setNegativeButton("关闭", null).show()
    }

    /**
     * DM messages are JSON objects. optLong yields 0 for a missing id, which groups then drops.
     * optString yields an empty string for a missing timestamp, which lands under the unknown-date
     * label.
     */
    fun installDm(
        activity: Activity,
        b: ActivityDmChatBinding,
        state: ConversationState,
        messages: () -> List<JSONObject>,
    ) {
        val root = b.root
        val id = SkinManager.current().id
        if (id == "clear") return
        val directory = {
            showDirectory(activity, messages().map { it.optLong("id") to it.optString("timestamp") }) { item ->
                MessageViewport.endGeometry(b.messagesList)
                state.followBottom = false
                state.anchorId = item
                state.anchorOffset = 0
                MessageViewport.restore(b.messagesList, messages().map { it.optLong("id") }, state)
                b.jumpLatest.isVisible = true
            }
        }
        // Opens the skin chooser; offered in the paper, social and console toolbars.
        val appearance = { SkinManager.showChooser(activity) }
        when (id) {
            "theatre" -> label(activity, "对话 · ${b.peerName.text}").apply { tag = HEADER }.also { root.addView(it, 1) }
            "editorial" -> {
                // In editorial, the DM scene is just this header label, which refreshDm fills with
                // the peer name and status.
                val scene = label(activity, "").apply { tag = HEADER; textSize = 20f }.also { root.addView(it, 1) }
                tools(activity, root, listOf(
                    "对方资料" to { selectDmScene(b, messages, state, scene, true) },
                    "对话" to { selectDmScene(b, messages, state, scene, false) },
                    "日期目录" to directory,
                ))
                selectDmScene(b, messages, state, scene, state.sceneSelected)
            }
            "paper" -> tools(activity, root, listOf("日期目录" to directory, "外观" to appearance))
            "social" -> tools(activity, root, listOf("私信列表" to { b.backButton.performClick() }, "日期目录" to directory, "外观" to appearance))
            "console" -> tools(activity, root, listOf("日志目录" to directory, "外观" to appearance))
        }
        // refreshDm rewrites every HEADER-tagged label, so the initial theatre title is replaced
        // here by the peer name and status.
        refreshDm(b, state, messages())
    }

    /**
     * Unlike the room version, the message list stays visible; only the header is shown or hidden.
     * The list position is still captured and restored around the switch.
     */
    private fun selectDmScene(
        b: ActivityDmChatBinding,
        messages: () -> List<JSONObject>,
        state: ConversationState,
        scene: TextView,
        showScene: Boolean,
    ) {
        if (showScene) MessageViewport.capture(b.messagesList, messages().map { it.optLong("id") }, state, true)
        state.sceneSelected = showScene
        scene.isVisible = showScene
        if (!showScene) MessageViewport.restore(b.messagesList, messages().map { it.optLong("id") }, state)
    }

    fun refreshDm(b: ActivityDmChatBinding, state: ConversationState, messages: List<JSONObject>) {
        val text = "${b.peerName.text}\n${b.peerStatus.text}"
        b.root.findViewWithTag<TextView>(HEADER)?.takeIf { it.text.toString() != text }?.text = text
    }

    /**
     * Outside reading skins, only theatre changes the row, with padding of 18, 14, 18 and 0 dp.
     * Reading skins hide the avatar and bubble and let the text span the full width; paper uses
     * serif and console uses monospace.
     */
    fun adaptMessageRow(root: View) {
        val id = SkinManager.current().id
        if (!reading) {
            if (id == "theatre") (root as? LinearLayout)?.setPadding(root.dp(18), root.dp(14), root.dp(18), 0)
            return
        }
        // Rows without bubbleText are left untouched by the reading skins.
        val text = root.findViewById<TextView>(R.id.bubbleText) ?: return
        root.findViewById<View>(R.id.avatar)?.isVisible = false
        (root as? LinearLayout)?.gravity = Gravity.TOP or Gravity.START
        text.maxWidth = Int.MAX_VALUE
        text.background = null
        text.setTextColor(root.context.skinColor(R.color.text_primary))
        text.setPadding(0, root.dp(8), 0, root.dp(8))
        if (id == "paper") {
            text.typeface = Typeface.SERIF
            // Paper adds 4 dp of extra spacing on top of the 1.12 multiplier; console applies the
            // multiplier alone.
            text.setLineSpacing(root.dp(4).toFloat(), 1.12f)
        }
        if (id == "console") {
            text.typeface = Typeface.MONOSPACE
            text.setLineSpacing(0f, 1.12f)
        }
        // Walks from the text up to root, exclusive, making each ancestor full width and
        // start-aligned. Their backgrounds are cleared so no bubble frame remains; the text's own
        // background was cleared above.
        var parent = text as? View
        while (parent != null && parent !== root) {
            parent.layoutParams = parent.layoutParams.also { it.width = ViewGroup.LayoutParams.MATCH_PARENT }
            if (parent !== text) parent.background = null
            (parent as? LinearLayout)?.gravity = Gravity.START
            parent = parent.parent as? View
        }
        // Keep the attachments container full width.
        root.findViewById<View>(R.id.attachmentsContainer)?.let {
            it.layoutParams = it.layoutParams.also { params -> params.width = ViewGroup.LayoutParams.MATCH_PARENT }
        }
        // Editorial gets a 24 dp left margin; the other reading skins get 18.
        root.setPadding(root.dp(if (id == "editorial") 24 else 18), root.dp(16), root.dp(18), root.dp(12))
    }

    /**
     * Theatre shows a nav label only for the selected item. Editorial and paper move the bottom
     * nav to index 1, near the top. Console and social add toolbars, and clear or unlisted skins
     * change nothing.
     */
    fun installMain(activity: Activity, b: ActivityMainBinding) {
        val id = SkinManager.current().id
        val root = b.root
        when (id) {
            "theatre" -> {
                b.toolbarTitle.textSize = 17f
                b.bottomNav.labelVisibilityMode = NavigationBarView.LABEL_VISIBILITY_SELECTED
            }
            "editorial" -> {
                b.toolbarTitle.textSize = 24f
                root.removeView(b.bottomNav)
                root.addView(b.bottomNav, 1)
            }
            "paper" -> {
                b.toolbarTitle.typeface = Typeface.SERIF
                root.removeView(b.bottomNav)
                root.addView(b.bottomNav, 1)
            }
            "console" -> {
                b.toolbarTitle.typeface = Typeface.MONOSPACE
                // Console buttons drive existing controls: setting the nav selection or clicking
                // the search button runs their handlers as a real tap would.
                tools(activity, root, listOf(
                    "房间" to { b.bottomNav.selectedItemId = R.id.nav_rooms },
                    "搜索" to { b.roomSearchButton.performClick() },
                    "外观" to { SkinManager.showChooser(activity) },
                ))
            }
            "social" -> tools(activity, root, listOf(
                "发现房间" to { b.bottomNav.selectedItemId = R.id.nav_discover },
                "我的房间" to { b.bottomNav.selectedItemId = R.id.nav_rooms },
                "好友与私信" to { b.bottomNav.selectedItemId = R.id.nav_dms },
            )).setBackgroundColor(activity.skinColor(R.color.accent_soft))
        }
    }
}
