/*
 * Shows the user's rooms and character library behind four tabs: original, purchased and recent
 * share the room RecyclerView, while the characters tab swaps in the library list. loadRooms
 * fetches my-rooms and the lobby, merges the lobby's online and visit counts into the owned room
 * objects, and stores recently visited rooms. loadLibrary fetches the library the first time the
 * characters tab is opened. Both loads end in renderList, which picks the visible list for the
 * current tab and hands the data plus action callbacks to RoomAdapter or LibraryAdapter. Row
 * actions call back into the fragment, which runs network work in the view lifecycle scope and
 * then reloads.
 */
package top.aldavo.app.ui.rooms

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.net.URLEncoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import top.aldavo.app.core.Api
import top.aldavo.app.core.Dialogs
import top.aldavo.app.core.ImagePick
import top.aldavo.app.core.MotionSystem
import top.aldavo.app.core.Ui
import top.aldavo.app.databinding.FragmentRoomsBinding
import top.aldavo.app.databinding.ItemCharacterLibraryEditBinding
import top.aldavo.app.databinding.ItemRoleEditBinding
import top.aldavo.app.databinding.ItemRoomBinding
import top.aldavo.app.ui.expand.AiExpandActivity
import top.aldavo.app.ui.publish.PublishActivity

/** 我的房间：原创/已购/最近/角色库。 */
class RoomsFragment : Fragment() {

    /**
     * Backing binding, non-null only between onCreateView and onDestroyView; b throws outside that
     * window, so code that may finish after the view is gone reads _b instead.
     */
    private var _b: FragmentRoomsBinding? = null
    private val b get() = _b!!

    /**
     * Both adapters belong to the fragment rather than the view, so they keep their last submitted
     * data across view recreation until renderList resubmits.
     */
    private val adapter = RoomAdapter()
    private val libraryAdapter = LibraryAdapter()
    /**
     * Always one of "original", "purchased", "recent" or "characters"; renderList and RoomAdapter
     * branch on these exact strings.
     */
    private var tab: String = "original"
    /**
     * Rooms from /api/my-rooms, with lobby counts merged in; the original and purchased tabs are
     * both filtered from this one list.
     */
    private var owned: List<JSONObject> = emptyList()
    private var recent: List<JSONObject> = emptyList()
    private var libraryItems: List<LibraryItem> = emptyList()
    /**
     * Set only after a successful library load, so a failed first load is retried on the next tap
     * of the characters tab.
     */
    internal var libraryLoaded = false

    // 用于房间设置中换壁纸。
    internal var wallpaperResult: ((ImagePick.Picked?) -> Unit)? = null
    /**
     * The launcher is created as a property initializer because AndroidX requires result launchers
     * to be registered while the fragment is being created; a null uri means the picker returned
     * nothing, and that case is ignored.
     */
    private val pickImage: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@registerForActivityResult
        viewLifecycleOwner.lifecycleScope.launch { PickImageAction(this@RoomsFragment, uri).run() }
    }

    // The picker's first callback; pickImage uses PickImageAction, which also reports a failed read.
    private fun deliverPickedWallpaper(uri: Uri) {
        viewLifecycleOwner.lifecycleScope.launch {
            val cb = wallpaperResult ?: return@launch
            cb(ImagePick.inlineFromUri(requireContext(), uri))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        _b = FragmentRoomsBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, state: Bundle?) {
        b.roomList.layoutManager = LinearLayoutManager(requireContext())
        b.roomList.adapter = adapter
        b.libraryList.layoutManager = LinearLayoutManager(requireContext())
        b.libraryList.adapter = libraryAdapter
        // Pull-to-refresh reloads rooms only; on the characters tab the swipe container is hidden,
        // so the library has no refresh gesture.
        b.swipeRefresh.setOnRefreshListener { loadRooms() }

        val tabs = mapOf(
            b.tabOriginal to "original",
            b.tabPurchased to "purchased",
            b.tabRecent to "recent",
            b.tabCharacters to "characters"
        )
        // Each button sets the tab and renders at once; on the first switch to characters the list
        // is still empty, so the library arrives later through a second renderList.
        tabs.forEach { (btn, key) ->
            btn.setOnClickListener {
                tab = key
                // Every tab button is passed to animateSelection, together with whether it is the
                // tapped one.
                tabs.keys.forEach { t -> MotionSystem.animateSelection(t, t == btn, t == btn) }
                renderList()
                if (key == "characters" && !libraryLoaded) loadLibrary()
            }
        }
        b.createRoomButton.setOnClickListener {
            // After a room is created, the rooms are reloaded with the spinner showing, not
            // quietly.
            RoomFormDialog.showCreate(requireActivity() as AppCompatActivity, viewLifecycleOwner.lifecycleScope) {
                // 创建成功后刷新
                loadRooms()
            }
        }
        // Matches the current tab, which outlives a recreated view.
        tabs.forEach { (btn, key) -> btn.isSelected = key == tab }
        // Reloads on every view creation, because owned and recent live on the fragment and may be
        // stale.
        loadRooms()
        MotionSystem.bindTree(view)
        MotionSystem.enter(view)
    }

    override fun onResume() {
        super.onResume()
        // 返回页面时静默刷新。
        if (owned.isNotEmpty()) loadRooms(quiet = true)
    }

    /** 拉取「我的房间」+ 大厅数据（在线/访问），合并后渲染。 */
    fun loadRooms(quiet: Boolean = false) {
        if (!quiet) b.swipeRefresh.isRefreshing = true
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The two requests run one after the other; if either throws, owned and recent
                // keep their previous values, because they are assigned only after both responses
                // are parsed.
                val myRoomsJson = Api.asArray(Api.get("/api/my-rooms"))
                val myRooms = Api.objects(myRoomsJson)
                val lobbyJson = Api.asObj(Api.get("/api/lobby"))
                val lobbyMine = lobbyJson.optJSONArray("my_rooms")?.let { Api.objects(it) } ?: emptyList()
                // associateBy keeps the last lobby entry when a room_id repeats.
                val lobbyIndex = lobbyMine.associateBy { it.optString("room_id") }
                // 用大厅数据补在线人数/访问量
                owned = myRooms.map { r ->
                    val extra = lobbyIndex[r.optString("room_id")]
                    // put changes the parsed room objects in place. For example, a lobby entry
                    // {room_id:"a", online_count:3, visits:40} writes 3 and 40 onto room "a".
                    // Rooms with no lobby entry keep whatever my-rooms sent.
                    if (extra != null) {
                        r.put("online_count", extra.optInt("online_count"))
                        r.put("visits", extra.optInt("visits"))
                    }
                    r
                }
                recent = lobbyJson.optJSONArray("visited")?.let { Api.objects(it) } ?: emptyList()
                renderList()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Shows the exception message, or the fallback text if there is none; the lists
                // stay as they were.
                Ui.toast(requireContext(), e.message ?: "加载失败")
            } finally {
                // Runs even on quiet refreshes, so a spinner started by a pull-to-refresh is
                // always cleared. A view destroyed meanwhile has no spinner left to clear.
                _b?.swipeRefresh?.isRefreshing = false
            }
        }
    }

    private fun renderList() {
        val isCharacters = tab == "characters"
        b.swipeRefresh.visibility = if (isCharacters) View.GONE else View.VISIBLE
        b.libraryList.visibility = if (isCharacters) View.VISIBLE else View.GONE
        // The empty label shows only on the characters tab; before the first library load
        // finishes, libraryItems is empty, so the label appears until data arrives.
        b.libraryEmpty.visibility = if (isCharacters && libraryItems.isEmpty()) View.VISIBLE else View.GONE
        if (isCharacters) {
            libraryAdapter.submit(
                libraryItems,
                { item -> editLibraryItem(item) },
                { item -> deleteLibraryItem(item) }
            )
            return
        }
        // A room with no origin_type counts as original because the default is "created"; only the
        // exact value "purchased" goes to the purchased tab, so for example "Purchased" stays
        // under original.
        val list = when (tab) {
            "original" -> owned.filter { it.optString("origin_type", "created") != "purchased" }
            "purchased" -> owned.filter { it.optString("origin_type") == "purchased" }
            else -> recent
        }
        // The tab is passed along so each row can choose its label and its actions per tab.
        adapter.submit(list, tab,
            { key -> openRoom(key) },
            { id, vis -> toggleVisibility(id, vis) },
            { id -> openSettings(id) },
            { room -> openPublish(room) },
            { id, name -> deleteRoom(id, name) })
    }

    /**
     * quiet only suppresses the error toast; unlike loadRooms there is no spinner to manage.
     */
    internal fun loadLibrary(quiet: Boolean = false) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val raw = Api.get("/api/character-library")
                // Accepts a bare array, or an object holding the array under items, roles or
                // characters, checked in that order; any other shape gives an empty list, which
                // still counts as a successful load.
                val rows = when (raw) {
                    is JSONArray -> raw
                    is JSONObject -> raw.optJSONArray("items")
                        ?: raw.optJSONArray("roles")
                        ?: raw.optJSONArray("characters")
                        ?: JSONArray()
                    else -> JSONArray()
                }
                // After mapping, distinctBy keeps the first item for each id, so duplicate rows
                // from the server show once.
                libraryItems = Api.objects(rows).mapNotNull { row ->
                    val role = row.optJSONObject("role") ?: row.optJSONObject("character") ?: row
                    // Id fallback chain: the row's library_role_id, then the role's
                    // library_role_id, role_id and id. For example, the row {"role":{"id":"r7"}}
                    // gets id "r7", and a row with none of these is dropped.
                    val roleId = row.optString("library_role_id").ifBlank {
                        role.optString("library_role_id").ifBlank {
                            role.optString("role_id").ifBlank { role.optString("id") }
                        }
                    }
                    if (roleId.isBlank()) null else {
                        val name = role.optString("name").ifBlank { "未命名角色" }
                        val persona = role.optString("persona").ifBlank { role.optString("summary").ifBlank { role.optString("description") } }
                        // The source is lowercased before matching, so "Market_Purchase" and
                        // "market_purchase" are handled alike.
                        val source = row.optString("source_type").ifBlank { row.optString("origin_type") }.lowercase()
                        // Checks run in order, so "agent_market" matches market first and becomes
                        // a purchased, read-only item; "owned_room" must match exactly; an empty
                        // or unknown source is labeled as self-created.
                        val sourceLabel = when {
                            source.contains("purchas") || source.contains("market") -> "商城已购"
                            source.contains("agent") -> "Agent 创建"
                            source == "owned_room" -> "来自我的房间"
                            else -> "我创建的"
                        }
                        // editable uses the same purchas/market test as the label, so every item
                        // labeled as purchased is read-only and every other item is editable.
                        LibraryItem(roleId, name, persona, sourceLabel, !source.contains("purchas") && !source.contains("market"))
                    }
                }.distinctBy { it.id }
                libraryLoaded = true
                renderList()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (!quiet) Ui.toast(requireContext(), e.message ?: "角色库加载失败")
            }
        }
    }

    /**
     * Both this method and deleteLibraryItem check editable again, even though the adapter already
     * disables the buttons.
     */
    internal fun editLibraryItem(item: LibraryItem) {
        if (!item.editable) {
            Ui.toast(requireContext(), "已购角色不可修改")
            return
        }
        // Reuses the room role editor layout with the assistant checkbox and remove button hidden;
        // the name field is disabled, so only the persona can change.
        val form = ItemRoleEditBinding.inflate(LayoutInflater.from(requireContext()))
        form.roleNameInput.setText(item.name)
        form.roleNameInput.isEnabled = false
        form.rolePersonaInput.setText(item.persona)
        form.roleAssistantCheck.visibility = View.GONE
        form.roleRemoveButton.visibility = View.GONE
        form.roleCompleteButton.visibility = View.VISIBLE
        form.roleCompleteButton.setOnClickListener {
            // Whatever text the expansion returns replaces the persona field.
            AiExpandActivity.launch(
                requireActivity() as AppCompatActivity,
                "ai_persona",
                item.name,
                "",
                form.rolePersonaInput.text.toString().trim(),
                "扩写 AI 人设"
            ) { text -> form.rolePersonaInput.setText(text) }
        }
        Dialogs.custom(
            requireContext(),
            "编辑角色库角色",
            form.root,
            "保存",
            "取消"
        ) {
            // The name field is disabled, so this is normally item.name; the fallback covers a
            // blank field.
            val name = form.roleNameInput.text.toString().trim().ifBlank { item.name }
            val persona = form.rolePersonaInput.text.toString().trim()
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    // The id is URL-encoded so that characters such as slashes are escaped and the
                    // id stays one path segment.
                    Api.put("/api/character-library/${URLEncoder.encode(item.id, "UTF-8")}", JSONObject().apply {
                        put("name", name)
                        // summary gets placeholder text when the persona is blank, while
                        // description and persona are sent as the text, possibly empty.
                        put("summary", persona.ifBlank { "本地角色库角色" })
                        put("description", persona)
                        put("persona", persona)
                        put("avatar_mode", "builtin")
                    })
                    Ui.toast(requireContext(), "角色库已更新")
                    loadLibrary()
                } catch (e: Exception) {
                    Ui.toast(requireContext(), e.message ?: "保存失败")
                }
            }
        }
    }

    internal fun deleteLibraryItem(item: LibraryItem) {
        if (!item.editable) {
            Ui.toast(requireContext(), "已购角色不可删除")
            return
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // The confirmation result is read inside the coroutine; declining ends it before any
            // request is made.
            val ok = Dialogs.confirm(
                requireContext(),
                "移出角色库",
                "确定把「${item.name}」移出角色库吗？该角色会从来源房间退场（历史发言保留）。",
                "移出",
                "取消"
            )
            if (!ok) return@launch
            try {
                Api.del("/api/character-library/${URLEncoder.encode(item.id, "UTF-8")}")
                Ui.toast(requireContext(), "已移出角色库")
                // Cleared before the reload, so if the reload fails, a later switch to the
                // characters tab tries again.
                libraryLoaded = false
                loadLibrary()
            } catch (e: Exception) {
                Ui.toast(requireContext(), e.message ?: "删除失败")
            }
        }
    }

    /**
     * key is the room id, or the room's name when the id is blank (see RoomAdapter).
     */
    internal fun openRoom(key: String) {
        viewLifecycleOwner.lifecycleScope.launch { OpenRoomAction(key, this@RoomsFragment).run() }
    }

    internal fun toggleVisibility(roomId: String, current: String) {
        // Any value other than "public", including the adapter's "hidden" default for a missing
        // visibility, switches to public.
        val next = if (current == "public") "hidden" else "public"
        viewLifecycleOwner.lifecycleScope.launch { toggleVisibilityCoroutine(this@RoomsFragment, roomId, next) }
    }

    internal fun openSettings(roomId: String) {
        // Three callbacks: the first stores cb in wallpaperResult and opens the image picker, the
        // second clears wallpaperResult, and the third reloads rooms quietly.
        showRoomSettings(
            requireActivity() as AppCompatActivity, viewLifecycleOwner.lifecycleScope, roomId,
            { cb ->
                // A failed read (null) has already been toasted by PickImageAction.
                wallpaperResult = { picked -> picked?.let(cb) }
                pickImage.launch("image/*")
            },
            { wallpaperResult = null },
            { loadRooms(quiet = true) }
        )
    }

    /**
     * An existing listing id takes precedence; only rooms without one send room_id, so
     * PublishActivity gets exactly one of the two extras.
     */
    internal fun openPublish(room: JSONObject) {
        val listing = room.optString("market_listing_id")
        val intent = Intent(requireContext(), PublishActivity::class.java)
        if (listing.isNotBlank()) intent.putExtra("listing_id", listing)
        else intent.putExtra("room_id", room.optString("room_id"))
        startActivity(intent)
    }

    internal fun deleteRoom(roomId: String, name: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            val ok = Dialogs.confirm(requireContext(), "删除房间", "确定删除「$name」吗？发布中的模板不会随之删除，但之后不能再从此房间创建新版本。", "删除", "取消")
            if (!ok) return@launch
            try {
                Api.del("/api/rooms/${URLEncoder.encode(roomId, "UTF-8")}")
                Ui.toast(requireContext(), "房间已删除")
                // A quiet reload leaves the spinner alone after a delete.
                loadRooms(quiet = true)
            } catch (e: Exception) {
                Ui.toast(requireContext(), e.message ?: "删除失败")
            }
        }
    }

    /**
     * The binding and the pending wallpaper callback are both dropped when the view goes, so
     * neither outlives it.
     */
    override fun onDestroyView() { wallpaperResult = null; _b = null; super.onDestroyView() }

    /**
     * One library row, flattened from the different server shapes; editable is false for purchased
     * or market items.
     */
    data class LibraryItem(
        val id: String,
        val name: String,
        val persona: String,
        val sourceLabel: String,
        val editable: Boolean
    )

    /** 房间列表适配器。 */
    private class RoomAdapter : RecyclerView.Adapter<RoomAdapter.VH>() {
        /**
         * Holds the latest list and callbacks; submit replaces all of them, and
         * notifyDataSetChanged rebinds every row.
         */
        private var items: List<JSONObject> = emptyList()
        private var tab = "original"
        private var onOpen: (String) -> Unit = {}
        private var onVisibility: (String, String) -> Unit = { _, _ -> }
        private var onSettings: (String) -> Unit = {}
        private var onPublish: (JSONObject) -> Unit = {}
        private var onDelete: (String, String) -> Unit = { _, _ -> }

        fun submit(
            data: List<JSONObject>,
            tab: String,
            onOpen: (String) -> Unit,
            onVisibility: (String, String) -> Unit,
            onSettings: (String) -> Unit,
            onPublish: (JSONObject) -> Unit,
            onDelete: (String, String) -> Unit
        ) {
            items = data; this.tab = tab; this.onOpen = onOpen; this.onVisibility = onVisibility; this.onSettings = onSettings
            this.onPublish = onPublish; this.onDelete = onDelete
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(ItemRoomBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val r = items[position]
            val b = holder.b
            // Every row on the purchased tab counts as purchased, and on other tabs so does any
            // row whose origin_type is purchased.
            val isPurchased = tab == "purchased" || r.optString("origin_type") == "purchased"
            val roomId = r.optString("room_id")
            val name = r.optString("display_name").ifBlank { r.optString("name") }
            // A room with no visibility field is treated as hidden.
            val visibility = r.optString("visibility", "hidden")
            val isPublic = visibility == "public"
            // A missing managed_as defaults to owner, so such rooms get the full owner actions.
            val managedAs = r.optString("managed_as", "owner")
            // 非 owner 管理的房间显示「我管理的」
            val isAdminManaged = managedAs != "owner" && tab != "recent"

            b.roomTitle.text = name
            // Order matters: a room managed by a non-owner shows as managed even if it is also
            // purchased.
            b.roomOrigin.text = when {
                isAdminManaged -> "我管理的"
                isPurchased -> "已购副本"
                tab == "recent" -> "最近"
                else -> "原创"
            }
            // 房间 ID
            b.roomIdLabel.text = "ID: $roomId"
            // Agent 模式徽标
            val isAgent = r.optString("room_mode", "standard").equals("agent", ignoreCase = true)
            b.roomModeBadge.visibility = if (isAgent) View.VISIBLE else View.GONE
            // Missing counts show as 0 through optInt.
            b.roomStats.text = "当前 ${r.optInt("online_count")} 人 · 共访问 ${r.optInt("visits")} 次"

            val showFullActions = tab != "recent"
            // On the recent tab only the settings button can appear, and only for rooms the user
            // can manage.
            if (!showFullActions) {
                // Unlike managedAs above, this reads managed_as with no default, so a recent room
                // without it is manageable only when can_manage is true.
                val canManage = r.optBoolean("can_manage") ||
                    r.optString("managed_as").let { it == "owner" || it == "admin" }
                b.roomActions.visibility = if (canManage) View.VISIBLE else View.GONE
                b.visibilityBadge.visibility = View.GONE
                b.settingsButton.visibility = if (canManage) View.VISIBLE else View.GONE
                // The listener is set to null when the room is not manageable, because holders are
                // reused across rows.
                b.settingsButton.setOnClickListener(
                    if (canManage) View.OnClickListener { onSettings(roomId.ifBlank { name }) } else null
                )
                b.publishButton.visibility = View.GONE
                b.deleteButton.visibility = View.GONE
            } else {
                b.roomActions.visibility = View.VISIBLE
                b.visibilityBadge.visibility = View.VISIBLE
                b.settingsButton.visibility = View.VISIBLE
                if (isPurchased) {
                    // 已购房间：徽标一律 🔒 私有且不可点击。
                    b.visibilityBadge.text = "🔒 私有"
                    // Clearing the listener matters because a recycled holder may still carry
                    // another row's visibility toggle.
                    b.visibilityBadge.setOnClickListener(null)
                } else {
                    b.visibilityBadge.text = if (isPublic) "🌐 公开" else "🔒 隐藏"
                    // Passes the current visibility; the fragment works out the next one.
                    b.visibilityBadge.setOnClickListener { onVisibility(roomId, visibility) }
                }
                // On full-action tabs, settings gets the raw room id, without the name fallback
                // used on the recent tab.
                b.settingsButton.setOnClickListener { onSettings(roomId) }
                val isDirectOwner = managedAs == "owner"
                // 仅非副本且直接拥有的房间可发布
                if (!isPurchased && isDirectOwner) {
                    b.publishButton.visibility = View.VISIBLE
                    // 已有发布模板时显示「管理发布」
                    val listingId = r.optString("market_listing_id")
                    b.publishButton.text = if (listingId.isNotBlank()) "管理发布" else "发布"
                    b.publishButton.setOnClickListener { onPublish(r) }
                } else {
                    b.publishButton.visibility = View.GONE
                }
                // The delete listener is set only for direct owners; for others the button is
                // hidden, so a listener left from a recycled row cannot be tapped.
                b.deleteButton.visibility = if (isDirectOwner) View.VISIBLE else View.GONE
                if (isDirectOwner) b.deleteButton.setOnClickListener { onDelete(roomId, name) }
            }

            // Opening falls back to the room's name when the room id is blank.
            b.root.setOnClickListener { onOpen(roomId.ifBlank { name }) }
        }

        class VH(val b: ItemRoomBinding) : RecyclerView.ViewHolder(b.root)
    }

    /**
     * Lists library items; like RoomAdapter, it takes the whole list and both callbacks on each
     * submit and redraws every row.
     */
    private class LibraryAdapter : RecyclerView.Adapter<LibraryAdapter.VH>() {
        private var items: List<LibraryItem> = emptyList()
        private var onEdit: (LibraryItem) -> Unit = {}
        private var onDelete: (LibraryItem) -> Unit = {}

        fun submit(
            data: List<LibraryItem>,
            onEdit: (LibraryItem) -> Unit,
            onDelete: (LibraryItem) -> Unit
        ) {
            items = data
            this.onEdit = onEdit
            this.onDelete = onDelete
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(ItemCharacterLibraryEditBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            val b = holder.b
            // Uses the first character of the name as the avatar initial, or 角 when the name is
            // empty.
            b.libraryEditInitial.text = item.name.firstOrNull()?.toString() ?: "角"
            b.libraryEditName.text = item.name
            b.libraryEditSource.text = item.sourceLabel + if (item.editable) "" else " · 只读"
            b.libraryEditPersona.text = item.persona.ifBlank { "暂无人设摘要" }
            // Read-only items keep their listeners, but the buttons are disabled; the fragment
            // methods also refuse them with a toast.
            b.libraryEditButton.isEnabled = item.editable
            b.libraryDeleteButton.isEnabled = item.editable
            b.libraryEditButton.setOnClickListener { onEdit(item) }
            b.libraryDeleteButton.setOnClickListener { onDelete(item) }
        }

        class VH(val b: ItemCharacterLibraryEditBinding) : RecyclerView.ViewHolder(b.root)
    }
}
