/*
 * Shows the user's social lists (conversations, friends, user search, friend requests, blocked
 * users) in five tabs that share one RecyclerView. Each loader fetches JSON through Api in the
 * view lifecycle's coroutine scope, maps it into Row values and passes them to render. render
 * checks the result against the current tab, replaces the shared rows list and stops the spinner.
 * The tab field is the shared state: switchTab sets it before loading, and reloadCurrent and the
 * server-sent-event listener read it to pick what to refresh. Action buttons on person rows run
 * closures that open dialogs, call the API and then reload the affected list.
 */
package top.aldavo.app.ui.social

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.URLEncoder
import top.aldavo.app.R
import top.aldavo.app.core.Api
import top.aldavo.app.core.Badges
import top.aldavo.app.core.Dialogs
import top.aldavo.app.core.GlobalSse
import top.aldavo.app.core.MotionSystem
import top.aldavo.app.core.Session
import top.aldavo.app.core.Ui
import top.aldavo.app.core.skinColor
import top.aldavo.app.databinding.FragmentSocialBinding
import top.aldavo.app.databinding.ItemConversationBinding
import top.aldavo.app.databinding.ItemPersonBinding

/**
 * 消息页：会话 | 好友 | 添加（名字搜索 + 申请 + 增删拉黑）| 申请 | 黑名单。
 */
class SocialFragment : Fragment() {

    /** 一行通用数据：分组头 / 私聊会话 / 人员卡片 */
    data class Row(
        val kind: Int, // 0=分组头 1=私聊会话 2=带操作人员卡
        val label: String = "",
        val username: String = "",
        val display: String = "",
        val avatar: String? = null,
        val online: Boolean = false,
        val preview: String = "",
        val time: String = "",
        val unread: Int = 0,
        val sub: String = "",
        val actions: List<Pair<String, () -> Unit>> = emptyList(),
        val requestId: String = ""
    )

    /**
     * Set in onCreateView and cleared in onDestroyView; the b getter asserts non-null, so the
     * binding may only be read while the view exists.
     */
    private var _b: FragmentSocialBinding? = null
    private val b get() = _b!!
    /**
     * Picks which loader reloadCurrent runs and is the key render compares forTab against;
     * switchTab maps any key not in this list to the blocked button.
     */
    private var tab = "messages" // messages / friends / add / requests / blocked
    /**
     * Sole data source for the adapter; only render changes it, replacing all entries and
     * rebinding every item.
     */
    private val rows = ArrayList<Row>()
    private val adapter = SocialAdapter()
    private var conversations: List<JSONObject> = emptyList()

    private inner class SocialAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        // The view type is Row.kind itself: 1 inflates a conversation item, 2 a person card, and
        // any other value, in practice 0, a plain label TextView.
        override fun getItemViewType(position: Int) = rows[position].kind

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inf = LayoutInflater.from(parent.context)
            return when (viewType) {
                1 -> ConvVH(ItemConversationBinding.inflate(inf, parent, false))
                2 -> PersonVH(ItemPersonBinding.inflate(inf, parent, false))
                else -> LabelVH(
                    TextView(parent.context).apply {
                        // Label rows are built in code rather than inflated, so their muted color
                        // and 12sp size are set here.
                        setTextColor(skinColor(requireContext(), R.color.text_muted))
                        textSize = 12f
                        // The padding is 16/12/16/4 dp, which leaves more space above a section
                        // header than below it and visually separates groups.
                        setPadding(Ui.dp(16, context), Ui.dp(12, context), Ui.dp(16, context), Ui.dp(4, context))
                    }
                )
            }
        }

        override fun getItemCount() = rows.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = rows[position]
            when (holder) {
                is LabelVH -> (holder.itemView as TextView).text = row.label
                is ConvVH -> {
                    val hb = holder.b
                    // A blank avatar was turned into null when the Row was built, so bind receives
                    // either a real value or null.
                    hb.avatar.bind(row.display, row.avatar, row.online)
                    hb.name.text = row.display
                    hb.time.text = row.time
                    hb.preview.text = row.preview
                    // Counts above 99 are capped, so 150 shows "99+", 7 shows "7", and 0 hides the
                    // pill entirely.
                    if (row.unread > 0) {
                        hb.unreadPill.visibility = View.VISIBLE
                        hb.unreadPill.text = if (row.unread > 99) "99+" else row.unread.toString()
                    } else {
                        hb.unreadPill.visibility = View.GONE
                    }
                    // The listener is set again on every bind because holders are recycled, so
                    // each row's username must replace the previous one.
                    hb.root.setOnClickListener {
                        DmChatActivity.start(requireContext(), row.username)
                    }
                }
                is PersonVH -> {
                    val hb = holder.b
                    hb.avatar.bind(row.display, row.avatar, row.online)
                    hb.name.text = row.display
                    // The time is appended only when non-blank. A request row shows "message ·
                    // time", while friend and blocked rows, which have no time, show sub alone.
                    hb.sub.text = row.sub + if (row.time.isNotBlank()) " · ${row.time}" else ""
                    // Recycled holders still carry the previous row's buttons, so the container is
                    // emptied before the new ones are added.
                    hb.actions.removeAllViews()
                    for ((label, action) in row.actions) {
                        val btn = MaterialButton(requireContext()).apply {
                            text = label
                            textSize = 11.5f
                            // Danger styling is chosen by label text: only "拉黑" and "删除" get red,
                            // and every other label gets accent, so renaming either label changes
                            // its color.
                            setTextColor(skinColor(requireContext(), if (label in setOf("拉黑", "删除")) R.color.red else R.color.accent))
                            setBackgroundColor(skinColor(requireContext(), if (label in setOf("拉黑", "删除")) R.color.red_soft else R.color.accent_soft))
                            minHeight = Ui.dp(40, context)
                            minimumHeight = Ui.dp(40, context)
                            setPadding(Ui.dp(10, context), Ui.dp(4, context), Ui.dp(10, context), Ui.dp(4, context))
                            // Runs the closure stored in the Row. The closure captured its
                            // username and display values when the list was built.
                            setOnClickListener { action() }
                        }
                        MotionSystem.bind(btn, MotionSystem.Level.MICRO)
                        hb.actions.addView(btn)
                    }
                }
            }
        }
    }

    private class LabelVH(v: View) : RecyclerView.ViewHolder(v)
    private class ConvVH(val b: ItemConversationBinding) : RecyclerView.ViewHolder(b.root)
    private class PersonVH(val b: ItemPersonBinding) : RecyclerView.ViewHolder(b.root)

    /**
     * Inflates the binding that the b getter exposes until onDestroyView clears it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = FragmentSocialBinding.inflate(inflater, container, false)
        return b.root
    }

    /**
     * The adapter and listeners are attached first, then the event listener is registered, and the
     * first switchTab loads the messages tab without animation.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        b.socialList.layoutManager = LinearLayoutManager(requireContext())
        b.socialList.adapter = adapter
        // The add tab has no loader (searchUsers fills it), so a pull there only stops the spinner.
        b.swipeRefresh.setOnRefreshListener { if (tab == "add") b.swipeRefresh.isRefreshing = false else reloadCurrent() }

        // Each tab button is paired with the key that switchTab stores in tab.
        mapOf(
            b.tabMessages to "messages",
            b.tabFriends to "friends",
            b.tabAdd to "add",
            b.tabRequests to "requests",
            b.tabBlocked to "blocked"
        ).forEach { (view, key) ->
            view.setOnClickListener { switchTab(key) }
        }

        b.userSearchButton.setOnClickListener { searchUsers() }
        // Returns true, consuming the event, only for the keyboard search action; any other action
        // returns false and falls through to default handling.
        b.userSearchInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                searchUsers()
                true
            } else false
        }

        // Paired with removeListener in onDestroyView, so events arrive only while this view
        // exists.
        GlobalSse.addListener(sseListener)
        switchTab("messages", animate = false)
        MotionSystem.bindTree(view)
        MotionSystem.enter(view)
    }

    /**
     * tab is assigned before anything loads, so render accepts only results for the newly chosen
     * tab.
     */
    internal fun switchTab(key: String, animate: Boolean = true) {
        tab = key
        val active = when (key) {
            "messages" -> b.tabMessages
            "friends" -> b.tabFriends
            "add" -> b.tabAdd
            "requests" -> b.tabRequests
            else -> b.tabBlocked
        }
        // Every button gets its selected state updated, but only the newly active one animates,
        // and only when animate is true.
        listOf(b.tabMessages, b.tabFriends, b.tabAdd, b.tabRequests, b.tabBlocked).forEach {
            MotionSystem.animateSelection(it, it == active, animate && it == active)
        }
        // The search input row is shown only on the add tab.
        MotionSystem.transitionVisibility(b.searchRow, key == "add")
        MotionSystem.fadeThrough(b.socialList)
        // A load still running for the tab left behind no longer stops the spinner (see render).
        b.swipeRefresh.isRefreshing = false
        reloadCurrent()
    }

    /**
     * There is no branch for "add", so on that tab only searchUsers fills the list.
     */
    private fun reloadCurrent() {
        when (tab) {
            "messages" -> loadConversations()
            "friends" -> loadFriends()
            "requests" -> loadRequests()
            "blocked" -> loadBlocked()
        }
    }

    /**
     * Every loader ends here on success, empty and failure alike, because this is the only place
     * that stops the refresh spinner. The whole list is replaced and rebound. A list for [forTab]
     * that arrives after the user moved to another tab is dropped, so it can't replace that tab's
     * list.
     */
    internal fun render(label: String, list: List<Row>, forTab: String) {
        if (forTab != tab) return
        b.groupLabel.visibility = if (label.isBlank()) View.GONE else View.VISIBLE
        b.groupLabel.text = label
        rows.clear()
        rows.addAll(list)
        adapter.notifyDataSetChanged()
        b.swipeRefresh.isRefreshing = false
    }

    /**
     * Messages such as empty hints and errors are kind-0 rows, so they render as plain label text
     * in the list.
     */
    internal fun emptyRow(label: String) = Row(kind = 0, label = label)

    private val sseListener = object : GlobalSse.Listener {
        override fun onEvent(event: JSONObject): Boolean {
            // Ignores events once the fragment is detached, before b or tab are touched.
            if (!isAdded) return false
            when (event.optString("type")) {
                "dm_message", "profile_updated" -> {
                    // 收到私信或资料变更 → 刷新会话预览（含头像/时间）与未读
                    if (tab == "messages") loadConversations(quiet = true)
                }
                "presence" -> {
                    // 在线/离线变更 → 刷新头像点的在线徽标
                    if (tab == "friends") loadFriends() else if (tab == "messages") loadConversations(quiet = true)
                }
            }
            // 好友相关事件 → 刷新当前标签
            if (event.optString("type").startsWith("friend_")) reloadCurrent()
            return false
        }
    }

    // ── 私信会话 ──
    private fun loadConversations(quiet: Boolean = false) {
        // Quiet reloads triggered by events show no spinner; render still stops the spinner when
        // they finish.
        if (!quiet) b.swipeRefresh.isRefreshing = true
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val obj = Api.asObj(Api.get("/api/dms"))
                // A missing array becomes an empty list, which leads to the hint row below.
                conversations = obj.optJSONArray("conversations")?.let { Api.objects(it) }.orEmpty()
                if (conversations.isEmpty()) {
                    render("", listOf(emptyRow("还没有私信，可从好友标签发起对话")), "messages")
                    return@launch
                }
                // 已解锁/好友关系放上半，陌生人放下半
                val unlocked = conversations.filter { it.optBoolean("is_friend") || it.optString("state") in setOf("unlocked", "friend") }
                // This is the complement of the unlocked filter, so each conversation lands in
                // exactly one group.
                val locked = conversations.filter { it !in unlocked }
                val all = ArrayList<Row>()
                // A group's header is added only when that group has entries, so an all-stranger
                // list has no "会话" header.
                if (unlocked.isNotEmpty()) {
                    all.add(Row(kind = 0, label = "会话"))
                    unlocked.forEach { all.add(convRow(it)) }
                }
                if (locked.isNotEmpty()) {
                    all.add(Row(kind = 0, label = "陌生人 · 回复后解锁"))
                    locked.forEach { all.add(convRow(it)) }
                }
                render("", all, "messages")
            } catch (e: Exception) {
                // On any failure, the exception message, or a fixed fallback, becomes the only
                // row.
                render("", listOf(emptyRow(e.message ?: "加载失败")), "messages")
            }
        }
    }

    private fun convRow(c: JSONObject): Row {
        // A missing last_message is replaced by an empty object, so preview and timestamp read as
        // empty strings instead of throwing.
        val last = c.optJSONObject("last_message") ?: JSONObject()
        // When the current user spoke last, the preview gets a "我：" prefix, for example "我：hello".
        val selfSpeak = last.optString("speaker") == Session.username
        // Falls back to the peer username when display_name is blank.
        val display = c.optString("display_name").ifBlank { c.optString("peer") }
        val peer = c.optString("peer")
        return Row(
            kind = 1,
            username = peer,
            display = display,
            avatar = c.optString("avatar").ifBlank { null },
            online = c.optBoolean("online"),
            preview = (if (selfSpeak) "我：" else "") + last.optString("content"),
            time = Ui.formatTime(last.optString("timestamp")),
            unread = c.optInt("unread")
        )
    }

    // ── 好友 ──
    private fun loadFriends() {
        // Unlike conversations, this loader always shows the spinner, including when an event
        // triggers it.
        b.swipeRefresh.isRefreshing = true
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val obj = Api.asObj(Api.get("/api/friends"))
                val friends = obj.optJSONArray("friends")?.let { Api.objects(it) }.orEmpty()
                if (friends.isEmpty()) {
                    render("", listOf(emptyRow("还没有好友，去“添加”标签搜索用户")), "friends")
                    return@launch
                }
                render("", friends.map { f ->
                    val display = f.optString("display_name").ifBlank { f.optString("username") }
                    val u = f.optString("username")
                    // Each closure captures this friend's u and display; the sub text shows online
                    // or offline from the same flag as the avatar badge.
                    Row(
                        kind = 2,
                        username = u,
                        display = display,
                        avatar = f.optString("avatar").ifBlank { null },
                        online = f.optBoolean("online"),
                        sub = if (f.optBoolean("online")) "在线" else "离线",
                        actions = listOf(
                            "私信" to { DmChatActivity.start(requireContext(), u) },
                            "删除" to { removeFriend(u, display) },
                            "拉黑" to { blockUser(u, display) }
                        )
                    )
                }, "friends")
            } catch (e: Exception) {
                render("", listOf(emptyRow(e.message ?: "加载失败")), "friends")
            }
        }
    }

    // ── 黑名单：blocked_profiles，缺失时兼容纯用户名数组 blocked ──
    internal fun loadBlocked() {
        b.swipeRefresh.isRefreshing = true
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val obj = Api.asObj(Api.get("/api/friends"))
                // blocked_profiles is used when present. Otherwise each name in the plain blocked
                // array is wrapped as an object holding only username, so display falls back to
                // the name and avatar stays null.
                val profiles = obj.optJSONArray("blocked_profiles")?.let { Api.objects(it) }
                    ?: obj.optJSONArray("blocked")?.let { arr ->
                        (0 until arr.length()).map { JSONObject().put("username", arr.optString(it)) }
                    }.orEmpty()
                // An empty result from either form shows the empty-list hint.
                if (profiles.isEmpty()) {
                    render("", listOf(emptyRow("黑名单为空")), "blocked")
                    return@launch
                }
                render("", profiles.map { blocked ->
                    val username = blocked.optString("username")
                    val display = blocked.optString("display_name").ifBlank { username }
                    Row(
                        kind = 2,
                        username = username,
                        display = display,
                        avatar = blocked.optString("avatar").ifBlank { null },
                        sub = "已拉黑，无法向你发送私信或申请",
                        actions = listOf("解除拉黑" to { unblockUser(username) })
                    )
                }, "blocked")
            } catch (e: Exception) {
                render("", listOf(emptyRow(e.message ?: "加载失败")), "blocked")
            }
        }
    }

    private fun searchUsers() {
        // Surrounding spaces are trimmed; an empty query shows a toast and returns before the
        // spinner starts.
        val query = b.userSearchInput.text.toString().trim()
        if (query.isEmpty()) {
            Ui.toast(requireContext(), "请输入名字")
            return
        }
        b.swipeRefresh.isRefreshing = true
        // The results show each user's friend or request state (SearchUsersAction).
        viewLifecycleOwner.lifecycleScope.launch { SearchUsersAction(query, this@SocialFragment)() }
    }

    // searchUsers' first lookup; searchUsers uses SearchUsersAction (with each user's friend state).
    private fun lookUpUsers(query: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val obj = Api.asObj(Api.get("/api/users/search?q=" + URLEncoder.encode(query, "UTF-8")))
                val users = obj.optJSONArray("users")?.let { Api.objects(it) }.orEmpty()
                if (users.isEmpty()) {
                    render("", listOf(emptyRow("没有找到用户")), "add")
                    return@launch
                }
                render("", users.map { u ->
                    val username = u.optString("username")
                    val display = u.optString("display_name").ifBlank { username }
                    Row(
                        kind = 2,
                        username = username,
                        display = display,
                        avatar = u.optString("avatar").ifBlank { null },
                        online = u.optBoolean("online"),
                        actions = listOf("加好友" to { requestFriend(username, display) })
                    )
                }, "add")
            } catch (e: Exception) {
                render("", listOf(emptyRow(e.message ?: "搜索失败")), "add")
            }
        }
    }

    // ── 好友申请 ──
    internal fun loadRequests() {
        b.swipeRefresh.isRefreshing = true
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Incoming and outgoing requests come from one response, and each missing array
                // counts as empty.
                val obj = Api.asObj(Api.get("/api/friends/requests"))
                val incoming = obj.optJSONArray("incoming")?.let { Api.objects(it) }.orEmpty()
                val outgoing = obj.optJSONArray("outgoing")?.let { Api.objects(it) }.orEmpty()
                val all = ArrayList<Row>()
                // Both section headers are always added; an empty section gets a placeholder row
                // instead of disappearing.
                all.add(Row(kind = 0, label = "收到的申请"))
                if (incoming.isEmpty()) {
                    all.add(emptyRow("暂无收到的申请"))
                } else {
                    incoming.forEach { req ->
                        val display = req.optString("from_display_name").ifBlank { req.optString("from") }
                        val from = req.optString("from")
                        all.add(
                            Row(
                                kind = 2,
                                username = from,
                                display = display,
                                avatar = req.optString("from_avatar").ifBlank { null },
                                sub = req.optString("message").ifBlank { "想添加你为好友" },
                                time = Ui.formatTime(req.optString("created_at")),
                                requestId = req.optString("id"),
                                actions = listOf(
                                    "接受" to { handleRequest(req.optString("id"), "accept") },
                                    "拒绝" to { handleRequest(req.optString("id"), "reject") }
                                )
                            )
                        )
                    }
                }
                all.add(Row(kind = 0, label = "我发出的"))
                if (outgoing.isEmpty()) {
                    all.add(emptyRow("暂无发出的申请"))
                } else {
                    outgoing.forEach { req ->
                        val to = req.optString("to")
                        all.add(
                            Row(
                                kind = 2,
                                username = to,
                                display = req.optString("to_display_name").ifBlank { req.optString("to") },
                                avatar = req.optString("to_avatar").ifBlank { null },
                                sub = "等待对方处理",
                                time = Ui.formatTime(req.optString("created_at")),
                                requestId = req.optString("id"),
                                actions = listOf("撤回" to { handleRequest(req.optString("id"), "cancel") })
                            )
                        )
                    }
                }
                render("", all, "requests")
            } catch (e: Exception) {
                render("", listOf(emptyRow(e.message ?: "加载失败")), "requests")
            }
        }
    }

    internal fun requestFriend(username: String, display: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            // A null result from the dialog ends the coroutine without posting; an empty message
            // is allowed and sent as-is, up to 100 characters.
            val message = Dialogs.input(
                context = requireContext(),
                title = "添加 $display 为好友",
                hint = "附言（可选）",
                allowEmpty = true,
                maxLength = 100,
                positive = "发送申请"
            ) ?: return@launch
            try {
                Api.post("/api/friends/requests", JSONObject().put("to", username).put("message", message))
                Ui.toast(requireContext(), "好友申请已发送")
                // On the add tab the search reruns with the current input; otherwise requests
                // reload, and render keeps that result only if the requests tab is selected.
                if (tab == "add") searchUsers() else loadRequests()
                Badges.refresh()
            } catch (e: Exception) {
                // Any failure shows its message, or a fixed fallback, as a toast, and nothing is
                // reloaded.
                Ui.toast(requireContext(), e.message ?: "发送失败")
            }
        }
    }

    internal fun handleRequest(id: String, action: String) {
        // HandleRequestAction posts the action, toasts the outcome and reloads requests and badges.
        viewLifecycleOwner.lifecycleScope.launch { HandleRequestAction(id, action, this@SocialFragment)() }
    }

    // handleRequest's first action; handleRequest uses HandleRequestAction.
    private fun postRequestAction(id: String, action: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                Api.post("/api/friends/requests/" + URLEncoder.encode(id, "UTF-8") + "/" + action, JSONObject())
                loadRequests()
                Badges.refresh()
            } catch (e: Exception) {
                Ui.toast(requireContext(), e.message ?: "操作失败")
            }
        }
    }

    internal fun removeFriend(username: String, display: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            val ok = Dialogs.confirm(
                requireContext(),
                "删除好友",
                "确定删除「$display」吗？",
                "删除", "取消"
            )
            // Cancelling the confirmation leaves everything unchanged.
            if (!ok) return@launch
            try {
                // URLEncoder applies form encoding, turning spaces into "+". Replacing "+" with
                // "%20" suits a path segment, so "a b" becomes "a%20b", while a literal "+" was
                // already encoded as %2B and is unaffected.
                Api.del("/api/friends/" + URLEncoder.encode(username, "UTF-8").replace("+", "%20"))
                Ui.toast(requireContext(), "已删除好友")
                loadFriends()
            } catch (e: Exception) {
                Ui.toast(requireContext(), e.message ?: "操作失败")
            }
        }
    }

    internal fun blockUser(username: String, display: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            val ok = Dialogs.confirm(
                requireContext(),
                "拉黑用户",
                "拉黑「$display」后会解除好友关系，并禁止其发送私信和好友申请。",
                "拉黑", "取消"
            )
            // The block request is sent only after the user confirms.
            if (!ok) return@launch
            try {
                // Uses the same path encoding as removeFriend. Friends reload afterwards because
                // the dialog states that blocking also removes the friendship.
                Api.post("/api/users/" + URLEncoder.encode(username, "UTF-8").replace("+", "%20") + "/block", JSONObject())
                Ui.toast(requireContext(), "已拉黑")
                loadFriends()
            } catch (e: Exception) {
                Ui.toast(requireContext(), e.message ?: "操作失败")
            }
        }
    }

    internal fun unblockUser(username: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Unblocking asks for no confirmation; on success the blocked list reloads so the
                // row disappears.
                Api.del("/api/users/" + URLEncoder.encode(username, "UTF-8").replace("+", "%20") + "/block")
                Ui.toast(requireContext(), "已解除拉黑")
                loadBlocked()
            } catch (e: Exception) {
                Ui.toast(requireContext(), e.message ?: "操作失败")
            }
        }
    }

    /**
     * The listener is removed before the binding is cleared, so no event handler runs against a
     * null binding; coroutines in the view lifecycle scope are cancelled along with the view.
     */
    override fun onDestroyView() {
        GlobalSse.removeListener(sseListener)
        _b = null
        super.onDestroyView()
    }
}
