/*
 * Builds and shows the room settings dialog. It loads the room config and persona in parallel,
 * then the worldbook (agent rooms only) and the visitor list (managers only), and any failed load
 * stops it with a toast. The loaded JSON decides which groups of DialogRoomFormBinding are visible
 * and fills them. Role rows are added through addSettingsRole, which keeps the shared roleRows
 * list and the speaker-count field in step through RoomFormDialog.syncJevLimit. The state needed
 * later (role rows, visitor checkboxes, staged wallpaper, worldbook baseline and version, original
 * role names) goes to settingsDialog inside Dialogs.custom, and dismissing the dialog clears the
 * pending image request.
 */
package top.aldavo.app.ui.rooms

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AppCompatActivity
import java.net.URLEncoder
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import org.json.JSONArray
import org.json.JSONObject
import top.aldavo.app.core.Api
import top.aldavo.app.core.Dialogs
import top.aldavo.app.core.ImagePick
import top.aldavo.app.core.MotionSystem
import top.aldavo.app.core.Ui
import top.aldavo.app.databinding.DialogRoomFormBinding
import top.aldavo.app.databinding.ItemRoleEditBinding

/**
 * 打开房间设置（RoomsFragment 的设置按钮）。The loads run in a supervisorScope, so a failed one
 * shows its toast without cancelling [scope].
 */
internal fun showRoomSettings(
    activity: AppCompatActivity,
    scope: CoroutineScope,
    roomId: String,
    requestImage: ((ImagePick.Picked) -> Unit) -> Unit,
    clearImageRequest: () -> Unit,
    onSaved: () -> Unit,
) {
    // The id is encoded once here and reused in every /api/rooms/ path below, so reserved
    // characters in it are escaped and cannot split the path.
    val enc = URLEncoder.encode(roomId, "UTF-8")
    scope.launch {
        // invoke receives the supervisorScope as its parameter, so its async loads are children of
        // that scope. The outer scope is still kept in the instance for later click handlers such
        // as wallpaper deletion and saving.
        supervisorScope { RoomFormDialogShowSettings(activity, enc, requestImage, roomId, scope, onSaved, clearImageRequest)(this) }
    }
}

/**
 * associateBy keeps the last row for each name, so rows sharing a name count once and the later
 * row decides assistant status. For example, A (plain), A (assistant) and B give 1.
 */
internal fun candidateCount(rows: List<RoomFormDialog.RoleRow>): Int =
    RoomFormDialog.collectRoles(rows).associateBy { it.optString("name") }.values.count { !it.optBoolean("is_assistant") }

internal class RoomFormDialogShowSettings(
    private val activity: AppCompatActivity,
    private val enc: String,
    private val requestImage: (((ImagePick.Picked) -> Unit) -> Unit),
    private val roomId: String,
    private val scope: CoroutineScope,
    private val onSaved: () -> Unit,
    private val clearImageRequest: () -> Unit
) {
    // Room settings
    suspend operator fun invoke(scope: CoroutineScope) {
        // Both requests start before either is awaited, so they run concurrently. The worldbook
        // and visitor loads further down run one after another.
        val cfgDeferred = scope.async { configRequest(enc) }
        val personaDeferred = scope.async { personaRequest(enc) }
        // On failure the exception message, or the fallback text, is toasted and invoke returns
        // before any view is built.
        val cfg = runCatching { cfgDeferred.await() }.getOrElse { Ui.toast(activity, it.message ?: "加载失败"); return }
        val persona = runCatching { personaDeferred.await() }.getOrElse { Ui.toast(activity, it.message ?: "加载失败"); return }
        // A missing room_mode counts as standard. The comparison ignores case, so "Agent" also
        // selects agent mode.
        val agent = cfg.optString("room_mode", "standard").equals("agent", ignoreCase = true)
        // Speaker arbitration settings appear only for managers of standard rooms.
        val arbitrator = cfg.optBoolean("can_manage") && !agent
        val savedAgentModel = cfg.optString("agent_model")
        // A blank value and the literal text "null" both become null, meaning no saved reasoning
        // effort.
        val savedAgentReasoning = cfg.optString("agent_reasoning_effort").takeIf { it.isNotBlank() && it != "null" }
        // A failed worldbook load aborts the whole dialog, the same as the first two loads.
        val worldbook = if (agent) runCatching { Api.asObj(Api.get("/api/rooms/$enc/worldbook")) }.getOrElse {
            Ui.toast(activity, it.message ?: "世界书加载失败"); return
        } else null
        // Visitors are fetched only when the user may manage the room; otherwise visitors stays
        // null.
        val visitors = if (cfg.optBoolean("can_manage")) runCatching { Api.asObj(Api.get("/api/rooms/$enc/visitors")) }.getOrElse {
            Ui.toast(activity, it.message ?: "来访者加载失败"); return
        } else null
        val b = DialogRoomFormBinding.inflate(LayoutInflater.from(activity))
        b.nameGroup.visibility = View.GONE
        b.passwordGroup.visibility = if (cfg.optBoolean("can_change_password")) View.VISIBLE else View.GONE
        b.passwordInput.hint = "新密码（留空表示不修改）"
        b.removePasswordCheck.visibility = if (cfg.optBoolean("can_change_password")) View.VISIBLE else View.GONE
        // Ticking removal empties and disables the input, so a new password and a removal cannot
        // both be entered.
        b.removePasswordCheck.setOnCheckedChangeListener { _, checked ->
            b.passwordInput.isEnabled = !checked
            if (checked) b.passwordInput.setText("")
        }
        val canManageVisitors = cfg.optBoolean("can_manage")
        b.visitorsHeaderGroup.visibility = if (canManageVisitors) View.VISIBLE else View.GONE
        b.visitorsInlineGroup.visibility = if (canManageVisitors) View.VISIBLE else View.GONE
        val visitorsRows = mutableListOf<Pair<JSONObject, CheckBox>>()
        // A null visitors object, or one with no people array, gives an empty list and the
        // empty-state text.
        val visitorsList = visitors?.optJSONArray("people")?.let { Api.objects(it) }.orEmpty()
        if (visitorsList.isEmpty()) {
            b.visitorsInlineStatus.text = "还没有其他人进入过这个房间。"
        } else {
            b.visitorsInlineStatus.text = if (visitorsList.size > RoomFormDialog.COLLAPSED_VISITORS) {
                "默认显示最近 3 位；勾选后，该用户将拥有房间管理权限。"
            } else {
                "勾选后，该用户将拥有房间管理权限。"
            }
            // Every person gets a checkbox that starts from is_admin. Rows at an index of
            // COLLAPSED_VISITORS or more are created but hidden. All rows stay in visitorsRows
            // with their JSON, whether shown or not.
            visitorsList.forEachIndexed { index, person ->
                val check = CheckBox(activity)
                val name = person.optString("display_name").ifBlank { person.optString("username") }
                check.text = "$name  ·  管理员"
                check.isChecked = person.optBoolean("is_admin")
                check.visibility = if (index < RoomFormDialog.COLLAPSED_VISITORS) View.VISIBLE else View.GONE
                visitorsRows += person to check
                b.visitorsInlineContainer.addView(check)
            }
        }
        // This is captured and flipped by the toggle listener below, so it lives only as long as
        // the dialog's views.
        var visitorsExpanded = false
        b.visitorsButton.visibility = if (visitorsList.size > RoomFormDialog.COLLAPSED_VISITORS) View.VISIBLE else View.GONE
        b.visitorsButton.text = "展开全部（${visitorsList.size}）"
        b.visitorsButton.setOnClickListener {
            visitorsExpanded = !visitorsExpanded
            // When collapsed, only indices below COLLAPSED_VISITORS show again. When expanded,
            // every row shows.
            visitorsRows.forEachIndexed { index, (_, check) ->
                check.visibility = if (visitorsExpanded || index < RoomFormDialog.COLLAPSED_VISITORS) View.VISIBLE else View.GONE
            }
            b.visitorsButton.text = if (visitorsExpanded) "收起至 3 人" else "展开全部（${visitorsList.size}）"
        }
        // The mode cannot change after creation, so the radio group is swapped for a read-only
        // label.
        b.roomModeRadioGroup.visibility = View.GONE
        b.lockedModeLabel.visibility = View.VISIBLE
        b.lockedModeLabel.text = if (agent) "Agent 剧情模式 · 创建后不可切换" else "标准模式 · 创建后不可切换"
        b.agentSettingsGroup.visibility = if (agent) View.VISIBLE else View.GONE
        b.jevSettingsGroup.visibility = if (arbitrator) View.VISIBLE else View.GONE
        if (arbitrator) {
            // Only a numeric fee of zero or more is shown, truncated by toLong. For example, 2.9
            // shows as 2. A value of -1, a string, or a missing key falls back to the per-call
            // wording.
            val fee = (cfg.opt("jev_points_per_call") as? Number)?.toLong()?.takeIf { it >= 0 }
            b.jevBillingHint.text = if (cfg.optBoolean("jev_enabled")) {
                "决策仲裁${fee?.let { "每次扣 ${it} 积分" } ?: "按次计费"}；决策服务不可用时使用轻量模型，按用量计费。角色回复另按所选模型用量计费。"
            } else {
                "当前自动回应使用轻量模型仲裁，按模型用量计费；角色回复另按所选模型用量计费。"
            }
        }
        b.characterLibraryGroup.visibility = View.GONE
        b.manualRolesTitle.text = "AI 角色"
        b.agentTermsCheck.visibility = View.GONE
        b.agentRuntimeGroup.visibility = if (agent) View.VISIBLE else View.GONE
        b.worldbookButton.visibility = if (agent) View.VISIBLE else View.GONE
        b.wallpaperGroup.visibility = View.VISIBLE
        b.autoAssetsCheck.visibility = View.VISIBLE
        b.backgroundInput.setText(cfg.optString("background"))
        b.personaInput.setText(persona.optString("persona"))
        RoomFormDialog.bindTenLineEditor(b.backgroundInput, b.backgroundFoldButton)
        RoomFormDialog.bindTenLineEditor(b.personaInput, b.personaFoldButton)
        b.autoAssetsCheck.isChecked = cfg.optBoolean("auto_generate_role_assets")
        b.agentDailyBudgetInput.setText(
            RoomFormDialog.jsonNumberText(cfg.opt("agent_daily_budget"), true)
        )
        b.agentReplyThinkingCheck.isChecked = cfg.optBoolean("agent_reply_thinking")
        if (agent) {
            val status = cfg.optString("agent_status")
            b.agentStatusText.text = "Agent 状态：${RoomFormDialog.agentStatusLabel(status)}"

            b.agentSpentText.text = "今日消耗：${RoomFormDialog.jsonNumberText(cfg.opt("agent_spent_today"))} 积分"
        }
        // AgentFormState is built even in standard rooms, because it is always passed to
        // settingsDialog. It is bound to a model list only for agent rooms.
        val agentForm = RoomFormDialog.AgentFormState(activity, b, savedAgentModel, savedAgentReasoning)
        // The Ref holder gives settingsDialog the same object filled here. It stays empty for
        // standard rooms.
        val initialWorldbook = Ref.ObjectRef<String>()
        initialWorldbook.element = ""
        // A missing version, or no worldbook at all, gives 0.
        val initialWorldbookVersion = worldbook?.optInt("version", 0) ?: 0
        if (agent) {
            try {
                // Unlike the earlier loads, a failed model list does not abort the dialog. The
                // agent form shows its failure state instead.
                agentForm.bind(RoomFormDialog.loadCompatibleAgentModels())
            } catch (e: Exception) {
                agentForm.showFailure()
            }
            val entries = worldbook?.optJSONArray("entries") ?: JSONArray()
            // Entries are printed with two-space indentation, and that exact string becomes the
            // baseline. The editor therefore starts equal to it, and a missing entries array
            // yields "[]".
            initialWorldbook.element = entries.toString(2)
            b.worldbookEntriesInputInline.setText(initialWorldbook.element)
            // Placing the cursor at the start makes a long JSON text open at its top.
            b.worldbookEntriesInputInline.setSelection(0)
            b.worldbookButton.setOnClickListener {
                // The inline editor toggles on each tap, and the arrow in the label follows its
                // state.
                val open = b.worldbookInlineGroup.visibility != View.VISIBLE
                b.worldbookInlineGroup.visibility = if (open) View.VISIBLE else View.GONE
                b.worldbookButton.text = if (open) "▼ 完整世界书 · 查看和编辑" else "▶ 完整世界书 · 查看和编辑"
            }
        }
        // The picked wallpaper stays staged until the settings dialog is saved.
        val pending = Ref.ObjectRef<ImagePick.Picked?>()
        // A picked image only reaches WallpaperNameUpdater with the pending holder; nothing is
        // uploaded here.
        b.wallpaperButton.setOnClickListener {
            requestImage(WallpaperNameUpdater(pending, b))
        }
        // Deletion acts at once through the stored outer scope, unlike a picked wallpaper, which
        // waits for save.
        b.wallpaperDeleteButton.setOnClickListener { RoomFormDialog.deleteWallpaper(activity, this.scope, enc, onSaved) }
        val roleRows = mutableListOf<RoomFormDialog.RoleRow>()
        fun syncJevLimit() = RoomFormDialog.syncJevLimit(arbitrator, b, roleRows)

        fun addRole(name: String = "", persona: String = "", assistant: Boolean = false) =
            addSettingsRole(activity, b, arbitrator, roleRows, agent, name, persona, assistant)

        // Disabled roles are left out of the form. originalRoleNames lists only the enabled roles
        // shown.
        val existingRoles = cfg.optJSONArray("roles")?.let { Api.objects(it) }?.filter { !it.optBoolean("disabled") }.orEmpty()
        val originalRoleNames = existingRoles.map { it.optString("name") }
        existingRoles.forEach { addRole(it.optString("name"), it.optString("persona"), it.optBoolean("is_assistant")) }
        // A room with no enabled roles still opens with one blank row to fill in.
        if (existingRoles.isEmpty()) addRole()
        if (arbitrator) {
            // The saved count defaults to 1 and is clamped to the candidates present once all rows
            // exist. For example, a saved 4 with two distinct non-assistant names becomes 2, and
            // no candidates gives 0.
            b.jevSpeakerCountInput.setText(cfg.optInt("jev_speaker_count", 1).coerceIn(0, candidateCount(roleRows)).toString())
            // This runs after the text is set, so the hint and the enabled state match the final
            // count.
            syncJevLimit()
        }
        b.addRoleButton.setOnClickListener(SettingsClickListener(activity, b, arbitrator, roleRows, agent))
        RoomFormDialog.attachOneClickComplete(
            activity,
            b.backgroundCompleteButton,
            "background",
            RoomNameFallback(cfg, roomId),
            EmptyTextReader,
            SettingsBackgroundReader(b),
            SettingsBackgroundWriter(b),
        )
        RoomFormDialog.attachOneClickComplete(
            activity,
            b.personaCompleteButton,
            "user_persona",
            DisplayNameReader,
            SettingsBackgroundReaderAlt(b),
            PersonaReader(b),
            PersonaWriter(b),
        )
        val dialog = Dialogs.custom(
            activity,
            "房间设置",
            b.root,
            "保存",
            "取消",
            settingsDialog(
                roleRows,
                activity,
                arbitrator,
                b,
                agent,
                agentForm,
                this.scope,
                initialWorldbook,
                enc,
                initialWorldbookVersion,
                cfg,
                originalRoleNames,
                pending,
                visitorsRows,
                onSaved
            ),
        )
        // Any dismissal (save, cancel or back) drops the image callback, so a later pick cannot
        // reach a closed form.
        dialog.setOnDismissListener { clearImageRequest() }
    }

    // invoke's first role rows; invoke uses addSettingsRole and RoomFormDialog.syncJevLimit.
    private fun bindRoleRows(
        b: DialogRoomFormBinding,
        arbitrator: Boolean,
        agent: Boolean,
        roleRows: MutableList<RoomFormDialog.RoleRow>,
    ) {
        // This local function shadows the top-level candidateCount and applies the same
        // name-deduplicating rule to roleRows.
        fun candidateCount(): Int =
            RoomFormDialog.collectRoles(roleRows).associateBy { it.optString("name") }.values.count { !it.optBoolean("is_assistant") }

        fun syncJevLimit() {
            // In rooms without arbitration the speaker field is hidden, so nothing is synced.
            if (!arbitrator) return
            val max = candidateCount()
            b.jevSpeakerCountInput.isEnabled = max > 0
            b.jevSpeakerCountHint.text =
                "0 表示不调用仲裁模型，只有被 @ 的角色回应；上限 $max（在场非助手 AI 角色数）。你 @ 的角色一定会回应、不占用这里的名额，并且先于模型选中的角色开口。"
            val current = b.jevSpeakerCountInput.text.toString().trim().toIntOrNull()
            // The text is rewritten only when there are no candidates or the typed number is out
            // of range. With max 2, "5" becomes "2"; with max 0 the field is forced to "0";
            // non-numeric text with max 2 is left as typed.
            if (max == 0 || current != null && current !in 0..max) {
                b.jevSpeakerCountInput.setText((current ?: 0).coerceIn(0, max).toString())
            }
        }

        fun addRole(name: String = "", persona: String = "", assistant: Boolean = false) {
            // The row is inflated unattached and added to the container only after it has joined
            // roleRows.
            val rb = ItemRoleEditBinding.inflate(LayoutInflater.from(activity), b.rolesContainer, false)
            rb.roleNameInput.setText(name)
            rb.rolePersonaInput.setText(persona)
            rb.roleAssistantCheck.isChecked = assistant
            rb.roleAssistantCheck.visibility = if (agent) View.GONE else View.VISIBLE
            // Agent rooms hide the assistant toggle and force it off, even if the saved role had
            // it on.
            if (agent) rb.roleAssistantCheck.isChecked = false
            val row = RoomFormDialog.RoleRow(rb)
            rb.roleNameInput.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) = Unit

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // Every edit to a name re-runs the sync, since renaming can merge two roles
                    // into one candidate or split them apart.
                    syncJevLimit()
                }

                override fun afterTextChanged(s: Editable?) = Unit
            })
            rb.roleAssistantCheck.setOnCheckedChangeListener { _, _ -> syncJevLimit() }
            rb.roleRemoveButton.setOnClickListener {
                // The row leaves the container and the list only after the exit animation ends.
                // The limit is then recalculated without it.
                MotionSystem.exit(rb.root) {
                    b.rolesContainer.removeView(rb.root)
                    roleRows.remove(row)
                    syncJevLimit()
                }
            }
            // Persona completion reads this row's name, the room background and the current
            // persona, then writes the result back into this row's persona field.
            RoomFormDialog.attachOneClickComplete(activity, rb.roleCompleteButton, "ai_persona",
                { rb.roleNameInput.text.toString() },
                { b.backgroundInput.text.toString() },
                { rb.rolePersonaInput.text.toString() },
                { rb.rolePersonaInput.setText(it) })
            // The row joins the list before syncing, so the new count includes it.
            roleRows += row
            b.rolesContainer.addView(rb.root)
            syncJevLimit()
            MotionSystem.bindTree(rb.root)
            MotionSystem.enter(rb.root)
        }
        b.addRoleButton.setOnClickListener { addRole() }
    }
}

/** 设置表单的一个 AI 角色行（名字、人设、助手开关、扩写、移除）。 */
internal fun addSettingsRole(
    activity: AppCompatActivity,
    b: DialogRoomFormBinding,
    canConfigureJev: Boolean,
    roleRows: MutableList<RoomFormDialog.RoleRow>,
    agent: Boolean,
    name: String = "",
    persona: String = "",
    assistant: Boolean = false,
) {
    // This mirrors bindRoleRows' addRole, but takes its context as parameters and delegates the
    // limit to RoomFormDialog.syncJevLimit.
    val rb = ItemRoleEditBinding.inflate(LayoutInflater.from(activity), b.rolesContainer, false)
    rb.roleNameInput.setText(name)
    rb.rolePersonaInput.setText(persona)
    rb.roleAssistantCheck.isChecked = assistant
    rb.roleAssistantCheck.visibility = if (agent) View.GONE else View.VISIBLE
    // In agent mode the saved assistant flag is overridden to false, so agent roles always count
    // as candidates.
    if (agent) rb.roleAssistantCheck.isChecked = false
    val row = RoomFormDialog.RoleRow(rb)
    rb.roleNameInput.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) = Unit

        override fun onTextChanged(
            s: CharSequence?,
            start: Int,
            before: Int,
            count: Int
        ) {
            // Name edits can change the set of distinct names, so the speaker limit is
            // recalculated on each one.
            RoomFormDialog.syncJevLimit(canConfigureJev, b, roleRows)
        }

        override fun afterTextChanged(s: Editable?) = Unit
    })
    rb.roleAssistantCheck.setOnCheckedChangeListener { _, _ -> RoomFormDialog.syncJevLimit(canConfigureJev, b, roleRows) }
    rb.roleRemoveButton.setOnClickListener {
        // Removal waits for the exit animation, then drops the view and the list entry together
        // before resyncing.
        MotionSystem.exit(rb.root) {
            b.rolesContainer.removeView(rb.root)
            roleRows.remove(row)
            RoomFormDialog.syncJevLimit(canConfigureJev, b, roleRows)
        }
    }
    // The completion callbacks read the live inputs at click time, so later edits to the name or
    // background are picked up.
    RoomFormDialog.attachOneClickComplete(activity, rb.roleCompleteButton, "ai_persona",
        { rb.roleNameInput.text.toString() },
        { b.backgroundInput.text.toString() },
        { rb.rolePersonaInput.text.toString() },
        { rb.rolePersonaInput.setText(it) })
    // The list gets the row first, so the sync below counts it.
    roleRows += row
    b.rolesContainer.addView(rb.root)
    // This runs for every row, including those added during the initial load. The saved
    // speaker count is applied afterwards, at the arbitrator block of RoomFormDialogShowSettings.
    RoomFormDialog.syncJevLimit(canConfigureJev, b, roleRows)
    // Motion bindings are set up on the whole row tree before the enter animation plays.
    MotionSystem.bindTree(rb.root)
    MotionSystem.enter(rb.root)
}
