/*
 * Lets the signed-in user turn one of their own rooms into a market entry: choose a source room,
 * fill in a title, summary, tags, cover, wallpaper, background, an optional opening AI message and
 * a price, then save a draft or submit it. onCreate wires the controls and fetches the tag list,
 * then the room list. Choosing a room loads its config, which fills the role picker and any blank
 * fields. Saving validates the form, uploads picked images so their URLs go into the payload, then
 * creates or updates the draft. Submitting saves first and publishes only after a successful save.
 * Fields such as draftId, listingId, coverUrl and selectedTags carry state between these steps.
 */
package top.aldavo.app.ui.publish

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import android.content.res.ColorStateList
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.google.android.material.chip.Chip
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import top.aldavo.app.R
import top.aldavo.app.core.Api
import top.aldavo.app.core.Dialogs
import top.aldavo.app.core.ImagePick
import top.aldavo.app.core.MotionSystem
import top.aldavo.app.core.Session
import top.aldavo.app.core.SkinActivity
import top.aldavo.app.core.Ui
import top.aldavo.app.core.skinColor
import top.aldavo.app.databinding.ActivityPublishBinding
import top.aldavo.app.ui.discover.MarketDetailActivity

class PublishActivity : SkinActivity() {
    private lateinit var binding: ActivityPublishBinding
    /** The binding under the name the helper files use. */
    internal val b: ActivityPublishBinding get() = binding
    /**
     * Rooms from /api/my-rooms after purchased copies and rooms owned by someone else are dropped.
     * The list has the same order as roomIds, so one spinner position indexes both.
     */
    private var rooms: List<JSONObject> = emptyList()
    /**
     * Room ids in spinner order. An empty list means the spinner holds only a placeholder row, and
     * validation then rejects the form.
     */
    internal var roomIds: List<String> = emptyList()
    /**
     * Roles of the selected room that are not marked disabled, in the same order as the
     * opening-role spinner rows.
     */
    private var roles: List<JSONObject> = emptyList()
    /**
     * Tag names from the server plus any custom tags the user added, so a custom chip stays
     * visible after it is deselected.
     */
    private var availableTags: List<String> = emptyList()
    /**
     * A linked set, so tags keep their insertion order in the payload and can't repeat; chip
     * clicks, addCustomTag and hydrateDraft cap it at MAX_TAGS.
     */
    private val selectedTags = linkedSetOf<String>()
    /**
     * Blank until a save response or hydrateDraft supplies an id. While blank, saving POSTs a new
     * draft; once set, saving PUTs to that draft.
     */
    private var draftId = ""
    /**
     * Sent as listing_id only when non-blank, so a fresh draft carries no listing reference.
     */
    private var listingId = ""
    /**
     * Source room of a hydrated draft. loadRooms uses it as the spinner target when the intent
     * carries no room id.
     */
    private var draftSourceRoomId = ""
    /**
     * Server URL of the uploaded cover. Blank means no cover unless pendingCover still holds
     * picked bytes.
     */
    private var coverUrl = ""
    private var wallpaperUrl = ""
    /**
     * Picked image bytes that have not been uploaded yet. uploadPendingFiles clears this once the
     * upload succeeds.
     */
    internal var pendingCover: ImagePick.Picked? = null
    internal var pendingWallpaper: ImagePick.Picked? = null
    /**
     * Role name from a loaded draft, kept until renderRoles finds it among the current room's
     * roles. Because it is only cleared on a match, it survives a room whose roles lack it.
     */
    private var pendingOpeningRole = ""
    /**
     * Set just before the picker opens and read in pickedImage. Any value other than "cover" fills
     * the wallpaper slot.
     */
    internal var pickKind = "cover"
    /**
     * Guards saveDraftInternal against overlapping saves. It is reset in a finally block, so a
     * failed save cannot leave it stuck.
     */
    private var busy = false
    /**
     * Ensures onResume loads the listing named in the intent only once per activity instance.
     */
    private var hydrated = false

    /** A picked image goes through pickedImage, which also reports an image that can't be read. */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@registerForActivityResult
        // A null uri means the picker was dismissed, so nothing changes.
        lifecycleScope.launch { pickedImage(uri) }
    }

    // The picker's first callback; pickImage uses pickedImage (PublishActivityPickImage.kt).
    private fun readPickedImage(uri: Uri) {
        // If ImagePick.read returns null, the block ends without any message. An exception shows a
        // toast only when it carries a message.
        lifecycleScope.launch {
            runCatching {
                val picked = ImagePick.read(this@PublishActivity, uri) ?: return@runCatching
                if (pickKind == "wallpaper") {
                    pendingWallpaper = picked
                    showImage(binding.wallpaperPreview, binding.wallpaperEmpty, picked.bytes, null)
                } else {
                    pendingCover = picked
                    showImage(binding.coverPreview, binding.coverEmpty, picked.bytes, null)
                }
            }.onFailure { error -> error.message?.let { Ui.toast(this@PublishActivity, it) } }
        }
    }

    /**
     * Listeners are attached before any data arrives. loadRooms runs after the tag request
     * finishes, whether or not that request failed, because runCatching absorbs a tag failure.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPublishBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.backButton.setOnClickListener { finish() }
        binding.refreshRoomsButton.setOnClickListener { loadRooms() }
        binding.uploadCoverButton.setOnClickListener { pickKind = "cover"; pickImage.launch("image/*") }
        binding.uploadWallpaperButton.setOnClickListener { pickKind = "wallpaper"; pickImage.launch("image/*") }
        // Both the pending bytes and the stored URL are cleared, so validation will require a new
        // cover before saving.
        binding.removeCoverButton.setOnClickListener {
            pendingCover = null
            coverUrl = ""
            showImage(binding.coverPreview, binding.coverEmpty, null, null)
        }
        binding.removeWallpaperButton.setOnClickListener {
            pendingWallpaper = null
            wallpaperUrl = ""
            showImage(binding.wallpaperPreview, binding.wallpaperEmpty, null, null)
        }
        binding.addTagButton.setOnClickListener { addCustomTag() }
        binding.priceModeGroup.setOnCheckedChangeListener { _, _ -> syncPriceMode() }
        // Disabled inputs fade to 0.52 alpha over 170 ms. Their text is kept, and collectPayload
        // ignores it while the switch is off.
        binding.openingEnabled.setOnCheckedChangeListener { _, checked ->
            binding.openingRoleSelect.isEnabled = checked
            binding.openingMessageInput.isEnabled = checked
            binding.openingRoleSelect.animate().alpha(if (checked) 1f else 0.52f).setDuration(170L).start()
            binding.openingMessageInput.animate().alpha(if (checked) 1f else 0.52f).setDuration(170L).start()
        }
        binding.saveDraftButton.setOnClickListener { saveDraft(showSuccess = true) }
        binding.submitPublishButton.setOnClickListener { submitPublish() }
        // The placeholder row shown for an empty room list lies outside roomIds.indices, so
        // selecting it loads nothing.
        binding.roomSelect.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                if (position in roomIds.indices) selectRoom(roomIds[position], preserveValues = true)
            }
            override fun onNothingSelected(parent: AdapterView<*>) = Unit
        }
        lifecycleScope.launch {
            runCatching {
                val tags = Api.asObj(Api.get("/api/market/tags"))
                // Tags are read from "tags" or, failing that, from "items". Blank names are
                // dropped, and if both keys are absent the list is empty.
                val items = tags.optJSONArray("tags") ?: tags.optJSONArray("items")
                availableTags = items?.let { Api.objects(it).map { item -> item.optString("name") }.filter { it.isNotBlank() } }.orEmpty()
                renderTags()
            }
            loadRooms()
        }
    }

    /**
     * Rebuilds rooms, roomIds and the spinner. On any failure it shows a toast and keeps the
     * previous lists.
     */
    internal fun loadRooms() {
        lifecycleScope.launch {
            runCatching {
                // origin_type 为 purchased、is_purchased 或 source_listing_id 非空即视为购买副本，不允许重新发布；
                // 创建者与当前用户不一致的房间也会被排除。
                rooms = Api.objects(Api.asArray(Api.get("/api/my-rooms"))).filter { r ->
                    val originType = r.optString("origin_type", "created")
                    if (originType == "purchased") return@filter false
                    if (r.optBoolean("is_purchased")) return@filter false
                    if (r.optString("source_listing_id").isNotBlank()) return@filter false
                    val username = Session.username
                    val owner = r.optString("creator").ifBlank { r.optString("owner") }
                    // The owner check applies only when both the session username and the room's
                    // creator or owner are known; a room with neither field passes.
                    if (username.isNotBlank() && owner.isNotBlank() && owner != username) return@filter false
                    true
                }
                // The id falls back to "id" when "room_id" is blank. Indexes match rooms and the
                // spinner names.
                roomIds = rooms.map { it.optString("room_id").ifBlank { it.optString("id") } }
                // Rooms that already have a listing id get a suffix but remain selectable.
                val names = rooms.map {
                    it.optString("display_name").ifBlank { it.optString("name") } +
                        if (it.optString("market_listing_id").isNotBlank() || it.optString("listing_id").isNotBlank()) "（已上架）" else ""
                }
                if (roomIds.isEmpty()) {
                    binding.roomHint.visibility = View.VISIBLE
                    binding.roomHint.text = "没有可发布的原创房间。请先到“房间”页创建并完善一个房间。"
                    // The single placeholder row leaves roomIds empty, so onItemSelected ignores
                    // it and validationMessage reports that no room is selected.
                    binding.roomSelect.adapter = ArrayAdapter(
                        this@PublishActivity,
                        android.R.layout.simple_spinner_dropdown_item,
                        listOf("暂无原创房间")
                    )
                } else {
                    binding.roomHint.visibility = View.GONE
                    binding.roomSelect.adapter = ArrayAdapter(
                        this@PublishActivity,
                        android.R.layout.simple_spinner_dropdown_item,
                        names
                    )
                    // 带了房间 ID 就把 Spinner 指过去；列表里找不到时直接加载该房间的配置。
                    val targetRoom = intent.getStringExtra(EXTRA_ROOM_ID) ?: draftSourceRoomId
                    if (targetRoom.isNotBlank()) {
                        val idx = roomIds.indexOf(targetRoom)
                        // When the target is in the list, the spinner selection goes through
                        // onItemSelected to selectRoom. Otherwise the room's config is loaded
                        // directly.
                        if (idx >= 0) binding.roomSelect.setSelection(idx)
                        else selectRoom(targetRoom, preserveValues = true)
                    }
                }
            }.onFailure { Ui.toast(this@PublishActivity, it.message ?: "房间加载失败") }
        }
    }

    /**
     * Every call passes preserveValues = true, so title and background are filled only when they
     * are blank. The title comes from the matching rooms entry's display_name, not from the
     * config; a room missing from rooms gets no title.
     */
    private fun selectRoom(roomId: String, preserveValues: Boolean) {
        lifecycleScope.launch {
            binding.roomHint.visibility = View.VISIBLE
            binding.roomHint.text = "正在读取房间配置…"
            runCatching {
                val config = Api.asObj(Api.get("/api/rooms/${URLEncoder.encode(roomId, "UTF-8")}/config"))
                // A config without "roles" yields an empty list, and renderRoles then shows its
                // placeholder row.
                roles = config.optJSONArray("roles")?.let(Api::objects)
                    ?.filter { !it.optBoolean("disabled") }
                    .orEmpty()
                renderRoles()
                val fallback = rooms.firstOrNull {
                    it.optString("room_id").ifBlank { it.optString("id") } == roomId
                }
                if (!preserveValues || binding.titleInput.text.isBlank()) {
                    fallback?.optString("display_name").orEmpty().takeIf(String::isNotBlank)?.let { binding.titleInput.setText(it) }
                }
                // Likewise, the background is only filled in when the user left it empty.
                if (!preserveValues || binding.backgroundInput.text.isBlank()) {
                    binding.backgroundInput.setText(config.optString("background"))
                }
                binding.roomHint.text = "已选择房间 · ${roles.size} 个 AI 角色"
            }.onFailure {
                // Api.get threw before roles was reassigned, so the previous roles and role
                // spinner stay in place.
                binding.roomHint.text = "房间配置读取失败：${it.message}"
            }
        }
    }

    /**
     * When there are no roles, the single placeholder row is used, and validationMessage rejects
     * that exact text as a role.
     */
    private fun renderRoles() {
        val names = roles.map { it.optString("name") }
        binding.openingRoleSelect.adapter = if (names.isEmpty()) {
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listOf("当前房间没有有效 AI 角色"))
        } else {
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, names)
        }
        // For example, if a draft names "Guide" and the new room has roles ["Host", "Guide"], row
        // 1 is selected and the pending name is cleared.
        if (pendingOpeningRole.isNotBlank()) {
            val index = names.indexOf(pendingOpeningRole)
            if (index >= 0) {
                binding.openingRoleSelect.setSelection(index)
                pendingOpeningRole = ""
            }
        }
    }

    /**
     * Rebuilds every chip on each call. The union with selectedTags shows selected tags that are
     * missing from the server list, and distinct keeps the first occurrence's position.
     */
    private fun renderTags() {
        binding.tagGroup.removeAllViews()
        (availableTags + selectedTags).distinct().forEach { tag ->
            val chip = Chip(this).apply {
                text = tag
                isCheckable = true
                isChecked = tag in selectedTags
                isClickable = true
                chipBackgroundColor = ColorStateList.valueOf(skinColor(context, if (tag in selectedTags) R.color.accent_soft else R.color.bg_input))
                setTextColor(skinColor(context, if (tag in selectedTags) R.color.accent else R.color.text_secondary))
                textSize = 13f
                setOnClickListener {
                    // A checkable chip has already flipped its state when the click listener runs,
                    // so isChecked is the new state. For example, with 5 tags selected, checking a
                    // sixth reverts it and shows the limit toast.
                    if (isChecked) {
                        if (selectedTags.size >= MAX_TAGS && tag !in selectedTags) {
                            Ui.toast(this@PublishActivity, "最多选择 $MAX_TAGS 个标签")
                            isChecked = false
                            return@setOnClickListener
                        }
                        selectedTags += tag
                    } else selectedTags -= tag
                    // The full redraw refreshes the selection colours of every chip.
                    renderTags()
                }
            }
            binding.tagGroup.addView(chip)
            MotionSystem.bind(chip, MotionSystem.Level.MICRO)
        }
    }

    /**
     * Validates the typed tag, enforces the shared limit, adds it to availableTags and selects it.
     * A tag that is already selected only clears the input.
     */
    private fun addCustomTag() {
        val tag = binding.customTagInput.text.toString().trim()
        // The pattern allows 2 to 12 word characters, CJK ideographs or hyphens. For example, "ab"
        // passes, while "a" and "two words" fail.
        if (!Regex("""^[\w\u4e00-\u9fff-]{2,12}$""").matches(tag)) {
            Ui.toast(this, "标签需为 2-12 位中文、字母、数字、下划线或短横线")
            return
        }
        // A custom tag counts toward the same limit as the chips.
        if (tag !in selectedTags && selectedTags.size >= MAX_TAGS) {
            Ui.toast(this, "最多选择 $MAX_TAGS 个标签")
            return
        }
        // Adding the tag here keeps its chip on screen after it is deselected.
        if (tag !in availableTags) availableTags = availableTags + tag
        binding.customTagInput.setText("")
        if (tag in selectedTags) renderTags() else {
            selectedTags += tag
        }
        renderTags()
    }

    /**
     * The price field is shown only in paid mode; in free mode collectPayload sends 0 whatever the
     * field holds.
     */
    private fun syncPriceMode() {
        val paid = binding.paidMode.isChecked
        MotionSystem.transitionVisibility(binding.priceInput, paid)
    }

    /**
     * Bytes take priority over a URL, and the URL is resolved through Api.absoluteUrl. With
     * neither, any pending Glide load is cleared and the empty label is shown.
     */
    internal fun showImage(image: ImageView, empty: TextView, bytes: ByteArray?, url: String?) {
        when {
            bytes != null -> {
                image.isVisible = true
                empty.isVisible = false
                Glide.with(this).load(bytes).centerCrop().into(image)
            }
            !url.isNullOrBlank() -> {
                image.isVisible = true
                empty.isVisible = false
                Glide.with(this).load(Api.absoluteUrl(url)).centerCrop().into(image)
            }
            else -> {
                Glide.with(this).clear(image)
                image.isVisible = false
                empty.isVisible = true
            }
        }
    }

    /**
     * Runs inside saveDraftInternal's try block, so an exception aborts the save. If the cover
     * upload succeeds and the wallpaper upload fails, coverUrl is kept and pendingCover is
     * cleared, so a retry uploads only the wallpaper.
     */
    private suspend fun uploadPendingFiles() {
        pendingCover?.let {
            setStatus("正在上传封面…")
            val uploaded = Api.asObj(Api.upload(
                "/api/market/uploads/cover",
                "file",
                it.fileName,
                it.mime,
                it.bytes,
                mapOf("kind" to "cover", "draft_id" to draftId)
            ))
            // Falls back to "path" when the response has no "url".
            coverUrl = uploaded.optString("url").ifBlank { uploaded.optString("path") }
            pendingCover = null
        }
        pendingWallpaper?.let {
            setStatus("正在上传房间背景…")
            val uploaded = Api.asObj(Api.upload(
                "/api/market/uploads/background",
                "file",
                it.fileName,
                it.mime,
                it.bytes,
                mapOf("kind" to "background", "draft_id" to draftId)
            ))
            wallpaperUrl = uploaded.optString("url").ifBlank { uploaded.optString("path") }
            pendingWallpaper = null
        }
    }

    /**
     * Builds the request body from the current form and state fields. It does no validation of its
     * own and relies on validationMessage running first.
     */
    private fun collectPayload(): JSONObject {
        val openingEnabled = binding.openingEnabled.isChecked
        val price = if (binding.paidMode.isChecked) {
            // Unparsable or negative input becomes 0. For example, "abc" gives 0 and "-5" gives 0,
            // although validation rejects both before a save.
            binding.priceInput.text.toString().toIntOrNull()?.coerceAtLeast(0) ?: 0
        } else 0
        // Prefers the spinner's room, then the intent's room id, then an empty string.
        val sourceRoomId = when {
            roomIds.isNotEmpty() && binding.roomSelect.selectedItemPosition in roomIds.indices ->
                roomIds[binding.roomSelect.selectedItemPosition]
            else -> intent.getStringExtra(EXTRA_ROOM_ID) ?: ""
        }
        return JSONObject()
            .put("source_room_id", sourceRoomId)
            .put("title", binding.titleInput.text.toString().trim())
            .put("summary", binding.summaryInput.text.toString().trim())
            .put("description", binding.descriptionInput.text.toString().trim())
            .put("tags", JSONArray(selectedTags.toList()))
            .put("cover_url", coverUrl)
            .put("room_wallpaper_url", wallpaperUrl)
            .put("background", binding.backgroundInput.text.toString().trim())
            .put("opening_message", if (openingEnabled) JSONObject()
                .put("role_name", binding.openingRoleSelect.selectedItem?.toString().orEmpty())
                .put("content", binding.openingMessageInput.text.toString().trim()) else JSONObject.NULL)
            .put("price_points", price)
            .apply { if (listingId.isNotBlank()) put("listing_id", listingId) }
    }

    /**
     * Returns the message for the first failed rule in the order written, or an empty string when
     * the form is valid.
     */
    private fun validationMessage(): String {
        if (roomIds.isEmpty() || binding.roomSelect.selectedItemPosition !in roomIds.indices) return "请选择一个原创房间"
        if (binding.titleInput.text.toString().trim().length < 2) return "市场标题至少需要 2 个字符"
        if (binding.summaryInput.text.toString().trim().length < 5) return "请填写至少 5 个字符的短简介"
        if (selectedTags.isEmpty()) return "请至少选择 1 个标签"
        // A cover counts if it is either waiting to upload or already stored as a URL.
        if (pendingCover == null && coverUrl.isBlank()) return "请上传市场封面"
        if (binding.openingEnabled.isChecked) {
            if (binding.openingRoleSelect.selectedItem?.toString().isNullOrBlank()) return "请选择开场消息的 AI 角色"
            if (binding.openingRoleSelect.selectedItem?.toString() == "当前房间没有有效 AI 角色") return "请选择开场消息的 AI 角色"
            if (binding.openingMessageInput.text.toString().trim().isEmpty()) return "请填写开场 AI 消息"
        }
        if (binding.paidMode.isChecked) {
            val value = binding.priceInput.text.toString().toIntOrNull()
            // "0", "1000000" and "12.5" are all rejected; "1" and "999999" pass.
            if (value == null || value !in 1..999999) return "付费价格需为 1-999999 的整数"
        }
        if (!binding.agreementCheck.isChecked) return "请确认发布权利与副本授权说明"
        return ""
    }

    /**
     * Returns true only when the server accepted the draft. busy is checked before validation, so
     * a second tap during a save is ignored without a toast.
     */
    private suspend fun saveDraftInternal(showSuccess: Boolean): Boolean {
        if (busy) return false
        validationMessage().takeIf(String::isNotEmpty)?.let {
            Ui.toast(this, it)
            return false
        }
        busy = true
        setBusy(true)
        return try {
            uploadPendingFiles()
            val payload = collectPayload()
            val response = Api.asObj(if (draftId.isBlank()) {
                Api.post("/api/market/drafts", payload)
            } else {
                Api.put("/api/market/drafts/${URLEncoder.encode(draftId, "UTF-8")}", payload)
            })
            // The draft may be nested under "draft", "listing" or "item", or be the response
            // itself.
            val draft = response.optJSONObject("draft") ?: response.optJSONObject("listing") ?: response.optJSONObject("item") ?: response
            // Each value keeps its previous content when the response omits it. For example, a
            // response of {"id":"d1"} sets draftId to d1 and leaves listingId unchanged.
            draftId = draft.optString("draft_id").ifBlank { draft.optString("id") }.ifBlank { draftId }
            listingId = draft.optString("listing_id").ifBlank { listingId }
            coverUrl = draft.optString("cover_url").ifBlank { coverUrl }
            wallpaperUrl = draft.optString("room_wallpaper_url").ifBlank { wallpaperUrl }
            setStatus("草稿已保存")
            if (showSuccess) Ui.toast(this, "发布草稿已保存")
            true
        } catch (error: Exception) {
            setStatus(error.message ?: "保存失败")
            Ui.toast(this, error.message ?: "草稿保存失败")
            false
        } finally {
            busy = false
            setBusy(false)
        }
    }

    private fun saveDraft(showSuccess: Boolean) {
        lifecycleScope.launch { saveDraftInternal(showSuccess) }
    }

    /**
     * Publishing goes ahead only after saveDraftInternal returns true and draftId is known, so the
     * server always publishes the draft that was just saved.
     */
    private fun submitPublish() {
        lifecycleScope.launch {
            val validation = validationMessage()
            if (validation.isNotEmpty()) {
                Ui.toast(this@PublishActivity, validation)
                return@launch
            }
            val saved = saveDraftInternal(showSuccess = false)
            if (!saved || draftId.isBlank()) return@launch
            runCatching {
                setStatus("正在提交发布…")
                val response = Api.asObj(Api.post("/api/market/drafts/${URLEncoder.encode(draftId, "UTF-8")}/publish"))
                val listing = response.optJSONObject("listing") ?: response.optJSONObject("item") ?: response
                val resultListingId = listing.optString("listing_id").ifBlank { listing.optString("id") }
                val status = listing.optString("status")
                // The comparison ignores case, and any status other than "pending" is treated as
                // published.
                val needsReview = status.lowercase() == "pending"
                setStatus(if (needsReview) "作品已进入审核" else "发布成功")
                // The label of the first button depends on whether a listing id came back. The
                // activity finishes whichever button is pressed.
                val goToListing = Dialogs.confirm(
                    this@PublishActivity,
                    if (needsReview) "已提交审核" else "发布成功",
                    if (needsReview) "作品已进入审核，审核通过后会出现在推荐市场。" else "作品已经发布到推荐市场。",
                    if (resultListingId.isNotBlank()) "查看作品" else "完成",
                    "返回"
                )
                // The detail page opens only when the user chose it and a listing id exists.
                if (goToListing && resultListingId.isNotBlank()) {
                    MarketDetailActivity.start(this@PublishActivity, resultListingId)
                }
                finish()
            }.onFailure {
                setStatus(it.message ?: "提交发布失败")
                Ui.toast(this@PublishActivity, it.message ?: "提交发布失败")
            }
        }
    }

    /**
     * Every status, including error text, is shown in the muted colour.
     */
    internal fun setStatus(value: String) {
        binding.publishStatus.text = value
        binding.publishStatus.setTextColor(skinColor(this, R.color.text_muted))
    }

    /**
     * Both action buttons are disabled together, and the submit label shows a processing text
     * while a save runs.
     */
    private fun setBusy(value: Boolean) {
        binding.saveDraftButton.isEnabled = !value
        binding.submitPublishButton.isEnabled = !value
        binding.submitPublishButton.text = if (value) "处理中…" else "提交发布"
    }

    /**
     * Accepts alternative key names for most fields. A bare "id" becomes draftId only when status
     * is "draft", and becomes listingId otherwise. For example, {"id":"x","status":"published"}
     * gives draftId "" and listingId "x", so the next save POSTs a new draft that carries
     * listing_id x.
     */
    internal fun hydrateDraft(data: JSONObject) {
        binding.titleInput.setText(data.optString("title"))
        binding.summaryInput.setText(data.optString("summary").ifBlank { data.optString("short_description") })
        binding.descriptionInput.setText(data.optString("description").ifBlank { data.optString("details") })
        binding.backgroundInput.setText(data.optString("background").ifBlank { data.optString("setting_text") })
        draftSourceRoomId = data.optString("source_room_id").ifBlank { data.optString("room_id") }
        draftId = data.optString("draft_id").ifBlank { data.optString("id").takeIf { data.optString("status") == "draft" }.orEmpty() }
        listingId = data.optString("listing_id").ifBlank { data.optString("id").takeIf { data.optString("status") != "draft" }.orEmpty() }
        selectedTags.clear()
        // Tags come from "tag_names" and are cut to the first MAX_TAGS entries.
        selectedTags += data.optJSONArray("tag_names")?.let(Api::strings).orEmpty().take(MAX_TAGS)
        coverUrl = data.optString("cover_url").ifBlank { data.optString("cover") }
        wallpaperUrl = data.optString("room_wallpaper_url").ifBlank { data.optString("wallpaper_url") }
        showImage(binding.coverPreview, binding.coverEmpty, null, coverUrl)
        showImage(binding.wallpaperPreview, binding.wallpaperEmpty, null, wallpaperUrl)
        val opening = data.optJSONObject("opening_message") ?: data.optJSONObject("opening")
        // Both branches enable the opening and copy its text; they differ only in where the role
        // name comes from. With no opening object, the switch is left as it was.
        if (opening != null && !opening.has("role_name") && data.optString("opening_role").isNotBlank()) {
            // 开场消息里没有角色名时，使用顶层的 opening_role
            binding.openingEnabled.isChecked = true
            binding.openingMessageInput.setText(opening.optString("content").ifBlank { opening.optString("message") })
            pendingOpeningRole = data.optString("opening_role")
        } else if (opening != null) {
            binding.openingEnabled.isChecked = true
            binding.openingMessageInput.setText(opening.optString("content").ifBlank { opening.optString("message") })
            pendingOpeningRole = opening.optString("role_name").ifBlank { opening.optString("role") }
        }
        // price_points is preferred over price. A negative value becomes 0, which selects free
        // mode.
        val price = data.optInt("price_points", data.optInt("price", 0)).coerceAtLeast(0)
        if (price > 0) {
            binding.paidMode.isChecked = true
            binding.priceInput.setText(price.toString())
        } else binding.freeMode.isChecked = true
        // Called directly so the price field's visibility matches the mode that was just set.
        syncPriceMode()
        renderTags()
        setStatus("草稿已载入")
    }

    override fun onResume() {
        super.onResume()
        // hydrated is set before the load starts, so a later resume does not reload even if this
        // load fails.
        if (!::binding.isInitialized || hydrated) return
        hydrated = true
        // loadEditDraft selects the draft's source room again when the room list came first.
        intent.getStringExtra(EXTRA_LISTING_ID)?.takeIf(String::isNotBlank)?.let { id ->
            lifecycleScope.launch { loadEditDraft(id) }
        }
    }

    // The listing's first load; onResume uses loadEditDraft (PublishActivityOnResume.kt).
    private fun loadListingDraft(id: String) {
        // Failures appear only in the status line, and only when the exception carries a message.
        lifecycleScope.launch {
            runCatching {
                val response = Api.asObj(Api.get("/api/market/listings/${URLEncoder.encode(id, "UTF-8")}"))
                hydrateDraft(response.optJSONObject("listing") ?: response.optJSONObject("item") ?: response)
            }.onFailure { error -> error.message?.let { setStatus(it) } }
        }
    }

    /**
     * The two extras name the intent keys this activity reads. MAX_TAGS is the shared tag limit
     * used by chips, custom tags and hydration.
     */
    companion object {
        const val EXTRA_LISTING_ID = "listing_id"
        const val EXTRA_ROOM_ID = "room_id"
        private const val MAX_TAGS = 5
    }
}
