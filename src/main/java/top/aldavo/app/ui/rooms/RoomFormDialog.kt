/*
 * Builds the room creation and room settings dialogs on one inflated form, along with the loaders
 * and small parsers they depend on. For creation, showCreate wires text areas that fold to ten
 * lines, editable role rows, a searchable character library list and the Agent model spinners. It
 * then loads the model catalog and starts loadCreateLibrary in separate coroutines while the
 * dialog is already showing. Library state lives in Ref holders and a LinkedHashSet of selected
 * ids, which renderLibrary, the row checkboxes and the toggle and search listeners all read or
 * change, and each render redraws every row from that shared state. For settings, showSettings
 * fetches room and Agent detail first, reuses the form with creation-only parts hidden, and posts
 * changes on save. AgentFormState must exist before its model list arrives and later receives
 * either bind or showFailure.
 */
package top.aldavo.app.ui.rooms

import android.text.Editable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isGone
import androidx.core.view.isVisible
import java.net.URLEncoder
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import top.aldavo.app.core.Api
import top.aldavo.app.core.Dialogs
import top.aldavo.app.core.ImagePick
import top.aldavo.app.core.MotionSystem
import top.aldavo.app.core.Ui
import top.aldavo.app.databinding.DialogRoomFormBinding
import top.aldavo.app.databinding.DialogVisitorBinding
import top.aldavo.app.databinding.DialogWorldbookBinding
import top.aldavo.app.databinding.ItemCharacterLibrarySelectBinding
import top.aldavo.app.databinding.ItemRoleEditBinding
import top.aldavo.app.ui.expand.AiExpandActivity

/**
 * 房间创建与设置表单弹窗，以及角色库、Agent 模型等相关数据的读取。
 */
object RoomFormDialog {
    /**
     * Values of the create body's "mode" field; postCreate sends MODE_AGENT when the agent radio
     * is checked and MODE_STANDARD otherwise.
     */
    private const val MODE_STANDARD = "standard"
    private const val MODE_AGENT = "agent"
    /**
     * Collapsed height, in rendered (wrapped) lines, of the fold editors; text that lays out to 11
     * or more lines gets the expand toggle.
     */
    private const val COLLAPSED_TEXT_LINES = 10
    /**
     * Rows the character library shows with no query while collapsed; the list toggle is also
     * shown only when there are more roles than this.
     */
    internal const val COLLAPSED_VISITORS = 3
    /**
     * Maps effort ids from a model's effort_values to spinner labels; an id missing here is shown
     * as-is through `effortLabels[it] ?: it`.
     */
    private val effortLabels = mapOf(
        "low" to "低",
        "medium" to "中",
        "high" to "高",
        "xhigh" to "超高",
        "max" to "最大"
    )

    /**
     * A fresh object, so it is equal only to itself and can never be confused with a parsed Long
     * or JSONObject.NULL from parseBudget.
     */
    internal val INVALID_BUDGET = Any()

    /**
     * One character library entry as normalised by loadCharacterLibrary; createdAt and lastUsedAt
     * stay raw strings and are compared as plain strings when sorting.
     */
    data class LibraryRole(
        val id: String,
        val name: String,
        val persona: String,
        val sourceLabel: String,
        val createdAt: String,
        val lastUsedAt: String
    )

    /**
     * Lays out the whole text with a StaticLayout at the field's content width (view width minus
     * compound paddings), so soft wraps count as lines, not just newlines.
     */
    private fun renderedLineCount(input: EditText): Int {
        val width = input.width - input.compoundPaddingLeft - input.compoundPaddingRight
        // Before the field has been measured its width is 0, so the count is 0 and an unmeasured
        // field never counts as over the limit.
        if (width <= 0) return 0
        val layout = StaticLayout.Builder
            .obtain(input.text, 0, input.text.length, input.paint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setIncludePad(false)
            .build()
        return layout.lineCount
    }

    /**
     * Shared refresh for bindTenLineEditor; the expanded flag sits in a BooleanRef so the toggle's
     * click listener and every refresh see the same value.
     */
    internal fun bindTenLineEditorRefresh(input: EditText, expanded: Ref.BooleanRef, toggle: Button) {
        // Posting defers the measurement to the view's message queue, after the pending layout, so
        // the width used by renderedLineCount is more likely to be real.
        input.post {
            val exceeded = renderedLineCount(input) > COLLAPSED_TEXT_LINES
            // Once the text fits in 10 lines the flag resets, so text that grows past the limit
            // later starts out collapsed. Example: 12 lines collapsed gives maxLines 10, a
            // scrollbar and the label 展开全部; deleting down to 8 lines hides the toggle and clears
            // the flag.
            if (!exceeded) expanded.element = false
            input.maxLines = if (expanded.element) Integer.MAX_VALUE else COLLAPSED_TEXT_LINES
            // A scrollbar is shown only while collapsed over the limit, the one case where part of
            // the text sits outside the 10 visible lines.
            input.isVerticalScrollBarEnabled = exceeded && !expanded.element
            toggle.isVisible = exceeded
            toggle.text = if (expanded.element) "收起至 $COLLAPSED_TEXT_LINES 行" else "展开全部"
        }
    }

    /** 文本域默认最多显示 10 行，超出时提供展开/收起入口。 */
    internal fun bindTenLineEditor(input: EditText, toggle: Button) {
        // Captured by both the click listener below and refresh, so the two share one expanded
        // state.
        val expanded = Ref.BooleanRef()

        fun refresh() = bindTenLineEditorRefresh(input, expanded, toggle)

        // The click applies the new state at once without re-measuring; it can only be clicked
        // while visible, which refresh allows only when the text exceeds the limit.
        toggle.setOnClickListener {
            expanded.element = !expanded.element
            input.maxLines = if (expanded.element) Integer.MAX_VALUE else COLLAPSED_TEXT_LINES
            input.isVerticalScrollBarEnabled = !expanded.element
            toggle.text = if (expanded.element) "收起至 $COLLAPSED_TEXT_LINES 行" else "展开全部"
        }
        // Every edit re-measures, so typing past or below 10 lines shows or hides the toggle.
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) = refresh()
        })
        // Only a width change re-measures: toggling maxLines changes only the height, so that
        // relayout does not start another refresh.
        input.addOnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
            if (right - left != oldRight - oldLeft) refresh()
        }
        // Covers text already present at bind time; text set afterwards, as showSettings does with
        // setText, reaches refresh through the watcher.
        refresh()
    }

    /** First form of [bindTenLineEditor] (the one callers use), its refresh a local function. */
    private fun bindTenLineEditorLocal(input: EditText, toggle: Button) {
        // A plain local captured by the nested functions and listeners below, which therefore
        // share it just as the BooleanRef is shared above.
        var expanded = false

        // Same measuring rule as the object-level renderedLineCount: full text at content width, 0
        // while the width is still 0.
        fun renderedLineCount(): Int {
            val width = input.width - input.compoundPaddingLeft - input.compoundPaddingRight
            if (width <= 0) return 0
            val layout = StaticLayout.Builder
                .obtain(input.text, 0, input.text.length, input.paint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false)
                .build()
            return layout.lineCount
        }

        fun refresh() {
            input.post {
                val exceeded = renderedLineCount() > COLLAPSED_TEXT_LINES
                // Same reset as in bindTenLineEditorRefresh: text that fits again drops back to
                // the collapsed state.
                if (!exceeded) expanded = false
                input.maxLines = if (expanded) Integer.MAX_VALUE else COLLAPSED_TEXT_LINES
                input.isVerticalScrollBarEnabled = exceeded && !expanded
                toggle.isVisible = exceeded
                toggle.text = if (expanded) "收起至 $COLLAPSED_TEXT_LINES 行" else "展开全部"
            }
        }

        toggle.setOnClickListener {
            expanded = !expanded
            input.maxLines = if (expanded) Integer.MAX_VALUE else COLLAPSED_TEXT_LINES
            input.isVerticalScrollBarEnabled = !expanded
            toggle.text = if (expanded) "收起至 $COLLAPSED_TEXT_LINES 行" else "展开全部"
        }
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) = refresh()
        })
        // Re-measures only on width changes, for the same reason as the object-level binding.
        input.addOnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
            if (right - left != oldRight - oldLeft) refresh()
        }
        refresh()
    }

    /**
     * A non-null message overrides the computed text; otherwise the first matching case wins:
     * empty library, nothing selected, or a count. Example: 5 roles with 2 selected gives 已选 2 / 5
     * 个角色.
     */
    internal fun updateLibraryStatus(
        binding: DialogRoomFormBinding,
        libraryRoles: Ref.ObjectRef<List<LibraryRole>>,
        selectedSourceIds: LinkedHashSet<String>,
        message: String? = null,
    ) {
        binding.characterLibraryStatus.text = message ?: when {
            libraryRoles.element.isEmpty() -> "角色库还没有角色，可在下方手动添加。"
            selectedSourceIds.isEmpty() -> "共 ${libraryRoles.element.size} 个角色 · 尚未选择"
            else -> "已选 ${selectedSourceIds.size} / ${libraryRoles.element.size} 个角色"
        }
    }

    /**
     * Redraws the whole library list from the shared holders; callers that change the query, the
     * expanded flag or the list call it again rather than patching rows.
     */
    internal fun renderLibrary(
        libraryRoles: Ref.ObjectRef<List<LibraryRole>>,
        selectedSourceIds: LinkedHashSet<String>,
        binding: DialogRoomFormBinding,
        libraryQuery: Ref.ObjectRef<String>,
        libraryExpanded: Ref.BooleanRef,
        activity: AppCompatActivity,
        roles: List<LibraryRole>? = null,
    ) {
        // A freshly loaded list replaces the one held.
        if (roles != null) libraryRoles.element = roles
        // Newest first by lastUsedAt, falling back to createdAt when blank, with ties broken by
        // ascending id. Example: two roles with equal timestamps and ids "b" and "a" come out "a",
        // "b".
        libraryRoles.element = libraryRoles.element.sortedWith(
            compareByDescending<LibraryRole> { it.lastUsedAt.ifBlank { it.createdAt } }.thenBy { it.id }
        )
        // Drops selections whose ids are no longer in the list, so the count and the checkboxes
        // only reflect roles that are listed.
        selectedSourceIds.retainAll(libraryRoles.element.map { it.id }.toSet())
        // Rows are rebuilt from scratch, so each render also attaches fresh listeners.
        binding.characterLibraryContainer.removeAllViews()
        val query = libraryQuery.element.trim().lowercase()
        // With no query: everything when expanded, otherwise the first 3 by sorted position plus
        // any selected role further down. With a query: a case-insensitive substring match on
        // name, persona or source label that ignores the expanded flag. Example: 5 roles, index 4
        // selected, collapsed gives rows 0, 1, 2 and 4.
        val visible = libraryRoles.element.filterIndexed { index, role ->
            if (query.isBlank()) {
                libraryExpanded.element || index < COLLAPSED_VISITORS || role.id in selectedSourceIds
            } else {
                listOf(role.name, role.persona, role.sourceLabel).any {
                    it.lowercase().contains(query)
                }
            }
        }
        visible.forEach { role ->
            val row = ItemCharacterLibrarySelectBinding.inflate(
                LayoutInflater.from(activity), binding.characterLibraryContainer, false
            )
            row.characterLibraryName.text = role.name
            // The avatar letter is the first character of the name, with a fixed fallback when the
            // name is empty.
            row.characterLibraryInitial.text = role.name.firstOrNull()?.toString() ?: "角"
            row.characterLibraryPersona.text = role.persona.ifBlank { "暂无人设摘要" }
            row.characterLibrarySource.text = role.sourceLabel
            row.characterLibraryCheck.contentDescription = "选择角色 ${role.name}"
            // The initial check is set before the listener is attached, so restoring it does not
            // fire the listener or touch the set.
            row.characterLibraryCheck.isChecked = role.id in selectedSourceIds
            // Changes only the shared set and the status line, not the rows, so a row unchecked
            // below the collapsed cut-off stays visible until the next render.
            row.characterLibraryCheck.setOnCheckedChangeListener { _, checked ->
                if (checked) selectedSourceIds.add(role.id) else selectedSourceIds.remove(role.id)
                updateLibraryStatus(binding, libraryRoles, selectedSourceIds)
            }
            // Tapping anywhere on the row toggles the checkbox, which then runs the listener
            // above.
            row.root.setOnClickListener { row.characterLibraryCheck.toggle() }
            binding.characterLibraryContainer.addView(row.root)
            MotionSystem.bindTree(row.root)
            MotionSystem.enter(row.root)
        }

        // The list toggle is hidden while searching and when there are 3 or fewer roles, since
        // collapsing would hide nothing.
        binding.characterLibraryToggle.isVisible = query.isBlank() && libraryRoles.element.size > COLLAPSED_VISITORS
        binding.characterLibraryToggle.text = if (libraryExpanded.element) "收起" else "展开全部（${libraryRoles.element.size}）"
        // The no-match message replaces the status only when a query is typed and nothing matched;
        // otherwise the status is computed from the counts.
        updateLibraryStatus(
            binding, libraryRoles, selectedSourceIds,
            if (query.isNotBlank() && visible.isEmpty()) "没有找到符合条件的角色。" else null
        )
    }

    // showCreate's first character library; showCreate uses renderLibrary and LibrarySearchWatcher.
    private fun bindCreateLibrary(
        activity: AppCompatActivity,
        scope: CoroutineScope,
        binding: DialogRoomFormBinding,
        selectedSourceIds: LinkedHashSet<String>,
    ) {
        // These three locals hold what the Ref holders hold in renderLibrary, captured by the
        // nested functions and listeners below.
        var libraryRoles: List<LibraryRole> = emptyList()
        var libraryExpanded = false
        var libraryQuery = ""

        fun updateLibraryStatus(message: String? = null) {
            binding.characterLibraryStatus.text = message ?: when {
                libraryRoles.isEmpty() -> "角色库还没有角色，可在下方手动添加。"
                selectedSourceIds.isEmpty() -> "共 ${libraryRoles.size} 个角色 · 尚未选择"
                else -> "已选 ${selectedSourceIds.size} / ${libraryRoles.size} 个角色"
            }
        }

        fun renderLibrary() {
            // Same ordering as renderLibrary: lastUsedAt or createdAt descending, then id
            // ascending.
            libraryRoles = libraryRoles.sortedWith(
                compareByDescending<LibraryRole> { it.lastUsedAt.ifBlank { it.createdAt } }.thenBy { it.id }
            )
            selectedSourceIds.retainAll(libraryRoles.map { it.id }.toSet())
            binding.characterLibraryContainer.removeAllViews()
            val query = libraryQuery.trim().lowercase()
            val visible = libraryRoles.filterIndexed { index, role ->
                if (query.isBlank()) {
                    // Same visibility rule as renderLibrary: with no query, expanded or first
                    // three or selected.
                    libraryExpanded || index < COLLAPSED_VISITORS || role.id in selectedSourceIds
                } else {
                    listOf(role.name, role.persona, role.sourceLabel).any {
                        it.lowercase().contains(query)
                    }
                }
            }
            visible.forEach { role ->
                val row = ItemCharacterLibrarySelectBinding.inflate(
                    LayoutInflater.from(activity), binding.characterLibraryContainer, false
                )
                row.characterLibraryName.text = role.name
                row.characterLibraryInitial.text = role.name.firstOrNull()?.toString() ?: "角"
                row.characterLibraryPersona.text = role.persona.ifBlank { "暂无人设摘要" }
                row.characterLibrarySource.text = role.sourceLabel
                row.characterLibraryCheck.contentDescription = "选择角色 ${role.name}"
                row.characterLibraryCheck.isChecked = role.id in selectedSourceIds
                // Selection changes refresh only the status line; the rows are left as they are.
                row.characterLibraryCheck.setOnCheckedChangeListener { _, checked ->
                    if (checked) selectedSourceIds.add(role.id) else selectedSourceIds.remove(role.id)
                    updateLibraryStatus()
                }
                row.root.setOnClickListener { row.characterLibraryCheck.toggle() }
                binding.characterLibraryContainer.addView(row.root)
                MotionSystem.bindTree(row.root)
                MotionSystem.enter(row.root)
            }

            binding.characterLibraryToggle.isVisible = query.isBlank() && libraryRoles.size > COLLAPSED_VISITORS
            binding.characterLibraryToggle.text = if (libraryExpanded) "收起" else "展开全部（${libraryRoles.size}）"
            updateLibraryStatus(if (query.isNotBlank() && visible.isEmpty()) "没有找到符合条件的角色。" else null)
        }
        // Flipping the flag and re-rendering applies the new collapsed or expanded set of rows.
        binding.characterLibraryToggle.setOnClickListener {
            libraryExpanded = !libraryExpanded
            renderLibrary()
        }
        // Stores the raw text on each edit; trimming and lowercasing happen inside renderLibrary.
        binding.characterLibrarySearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                libraryQuery = s?.toString().orEmpty()
                renderLibrary()
            }
        })
        // On success the loaded list replaces the empty one and renders; on failure the list stays
        // empty and only the status line shows the error.
        scope.launch {
            runCatching { loadCharacterLibrary() }
                .onSuccess {
                    libraryRoles = it
                    renderLibrary()
                }
                .onFailure {
                    updateLibraryStatus("角色库加载失败，可关闭后手动创建新角色。")
                }
        }
    }

    /**
     * Opens the create dialog at once and fills the model spinners later; the positive button is
     * handled by RoomFormDialogCreateHandler, and onCreated is passed through to it.
     */
    fun showCreate(activity: AppCompatActivity, scope: CoroutineScope, onCreated: () -> Unit) {
        val binding = DialogRoomFormBinding.inflate(LayoutInflater.from(activity))
        bindTenLineEditor(binding.backgroundInput, binding.backgroundFoldButton)
        bindTenLineEditor(binding.personaInput, binding.personaFoldButton)
        // Hides the parts that only apply to an existing room (wallpaper, locked mode label,
        // runtime group, worldbook) and shows the auto-assets option.
        binding.wallpaperGroup.isGone = true
        binding.autoAssetsCheck.isVisible = true
        binding.lockedModeLabel.isGone = true
        binding.agentRuntimeGroup.isGone = true
        binding.worldbookButton.isGone = true
        // Construction puts both spinners into a disabled loading state until bind or showFailure
        // runs below.
        val agentState = AgentFormState(activity, binding)
        val roleRows = mutableListOf<RoleRow>()
        val selectedSourceIds = linkedSetOf<String>()
        // The library state is kept in Ref holders because separate listener objects and
        // renderLibrary must read and replace the same values.
        val libraryRoles = Ref.ObjectRef<List<LibraryRole>>().apply { element = emptyList() }
        val libraryExpanded = Ref.BooleanRef()
        val libraryQuery = Ref.ObjectRef<String>().apply { element = "" }
        // Assigned only after Dialogs.custom returns; syncModeUi reads it through a null-safe
        // call, and the explicit call at the end relabels the button once it exists.
        var dialog: AlertDialog? = null

        // Adds one editable role row and registers it in roleRows and the container in the same
        // order, so both stay aligned.
        fun addRole(name: String = "", persona: String = "", assistant: Boolean = false) {
            val row = ItemRoleEditBinding.inflate(LayoutInflater.from(activity), binding.rolesContainer, false)
            row.roleNameInput.setText(name)
            row.rolePersonaInput.setText(persona)
            row.roleAssistantCheck.isChecked = assistant
            row.roleAssistantCheck.isVisible = !binding.agentModeRadio.isChecked
            // In agent mode no role may be an assistant, so the box is cleared even when assistant
            // = true was passed.
            if (binding.agentModeRadio.isChecked) row.roleAssistantCheck.isChecked = false
            val rowState = RoleRow(row)
            // Removal waits for the exit animation; until the callback runs, the row is still in
            // roleRows.
            row.roleRemoveButton.setOnClickListener {
                MotionSystem.exit(row.root) {
                    roleRows.remove(rowState)
                    binding.rolesContainer.removeView(row.root)
                }
            }
            // The providers are lambdas and are read at click time, so the expansion uses the
            // row's current name and the current room background text.
            attachOneClickComplete(
                activity, row.roleCompleteButton, "ai_persona",
                nameProvider = { row.roleNameInput.text.toString() },
                backgroundProvider = { binding.backgroundInput.text.toString() },
                existingProvider = { row.rolePersonaInput.text.toString() },
                apply = { row.rolePersonaInput.setText(it) }
            )
            roleRows += rowState
            binding.rolesContainer.addView(row.root)
            MotionSystem.bindTree(row.root)
            MotionSystem.enter(row.root)
        }
        // Called on every mode radio change: shows the agent settings, hides and clears assistant
        // boxes in agent mode, and relabels the positive button.
        fun syncModeUi() {
            val agent = binding.agentModeRadio.isChecked
            MotionSystem.transitionVisibility(binding.agentSettingsGroup, agent)
            roleRows.forEach {
                it.b.roleAssistantCheck.isVisible = !agent
                if (agent) it.b.roleAssistantCheck.isChecked = false
            }
            // getButton can return null before the dialog is shown, and dialog itself is null
            // until assigned, hence the two safe calls.
            dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.text = if (agent) "创建并开启 Agent 模式" else "创建"
        }
        // Both listener objects receive the same holders and set that renderLibrary uses, so
        // toggling and searching re-render the same shared state.
        binding.characterLibraryToggle.setOnClickListener(
            RoomFormDialogOnClickListener(libraryExpanded, libraryQuery, selectedSourceIds, binding, libraryRoles, activity)
        )
        binding.characterLibrarySearch.addTextChangedListener(
            LibrarySearchWatcher(binding, libraryQuery, libraryRoles, selectedSourceIds, libraryExpanded, activity)
        )
        // The form starts with one blank role row; collectRoles later skips it if its name is
        // still empty.
        addRole()
        binding.addRoleButton.setOnClickListener { addRole() }
        // Background expansion sends the room name as its name and an empty background.
        attachOneClickComplete(
            activity, binding.backgroundCompleteButton, "background",
            nameProvider = RoomNameReader(binding),
            backgroundProvider = EmptyTextReaderAlt,
            existingProvider = CreateBackgroundReader(binding),
            apply = CreateBackgroundWriter(binding)
        )
        attachOneClickComplete(
            activity, binding.personaCompleteButton, "user_persona",
            nameProvider = DisplayNameReaderAlt,
            backgroundProvider = CreateBackgroundReaderAlt(binding),
            existingProvider = RoomFormDialogPersonaGetter(binding),
            apply = RoomFormDialogPersonaSetter(binding)
        )
        // Any mode change re-syncs, whichever radio was picked.
        binding.roomModeRadioGroup.setOnCheckedChangeListener { _, _ -> syncModeUi() }
        // The handler receives the live roleRows list and selectedSourceIds set, not copies, so
        // later row and library changes are visible to it.
        dialog = Dialogs.custom(
            activity, "创建房间", binding.root, "创建",
            handler = RoomFormDialogCreateHandler(binding, activity, roleRows, selectedSourceIds, agentState, scope, onCreated)
        )
        syncModeUi()
        // The model catalog loads while the dialog is open; until bind runs the spinners stay
        // disabled.
        scope.launch {
            runCatching { loadCompatibleAgentModels() }
                .onSuccess { agentState.bind(it) }
                .onFailure { agentState.showFailure() }
        }
        scope.launch { loadCreateLibrary(binding, libraryRoles, selectedSourceIds, libraryQuery, libraryExpanded, activity) }
    }

    // showCreate's first expansion providers; showCreate uses RoomNameReader and the like.
    private fun attachCreateCompletes(activity: AppCompatActivity, binding: DialogRoomFormBinding) {
        attachOneClickComplete(
            activity, binding.backgroundCompleteButton, "background",
            nameProvider = { binding.personaInput.text.toString() },
            backgroundProvider = { "" },
            existingProvider = { binding.backgroundInput.text.toString() },
            apply = { binding.backgroundInput.setText(it) }
        )
        attachOneClickComplete(
            activity, binding.personaCompleteButton, "user_persona",
            nameProvider = { "" },
            backgroundProvider = { binding.backgroundInput.text.toString() },
            existingProvider = { binding.personaInput.text.toString() },
            apply = { binding.personaInput.setText(it) }
        )
    }

    /**
     * The create form's first save, beside [RoomFormDialogCreateHandler] (the one the form uses):
     * it posts the form without a name, a password or the handler's checks.
     */
    private fun postCreate(
        activity: AppCompatActivity,
        scope: CoroutineScope,
        binding: DialogRoomFormBinding,
        agentState: AgentFormState,
        roleRows: List<RoleRow>,
        selectedSourceIds: Set<String>,
        onCreated: () -> Unit,
    ) {
        // Reads the form at call time; role rows with blank names are dropped by collectRoles, and
        // selected library ids keep their insertion order.
        val agent = binding.agentModeRadio.isChecked
        val body = JSONObject()
            .put("room_background", binding.backgroundInput.text.toString().trim())
            .put("user_persona", binding.personaInput.text.toString().trim())
            .put("mode", if (agent) MODE_AGENT else MODE_STANDARD)
            .put("auto_assets", binding.autoAssetsCheck.isChecked)
            .put("roles", JSONArray(collectRoles(roleRows)))
            .put("library_role_ids", JSONArray(selectedSourceIds.toList()))
        // Model and effort are sent only in agent mode; org.json's put with a null value removes
        // the key, so a missing model or effort leaves that field out of the body.
        if (agent) {
            body.put("model", agentState.selectedModel())
            body.put("thinking_effort", agentState.selectedEffort())
        }
        // Success just calls onCreated; failure toasts the exception message or a fixed fallback.
        scope.launch {
            runCatching { Api.post("/api/rooms", body) }
                .onSuccess { onCreated() }
                .onFailure { Ui.toast(activity, it.message ?: "创建房间失败") }
        }
    }

    /** 房间设置表单（背景/人设/壁纸/世界书）。 */
    fun showSettings(
        activity: AppCompatActivity,
        scope: CoroutineScope,
        roomId: String,
        requestImage: ((ImagePick.Picked) -> Unit) -> Unit,
        clearImageRequest: () -> Unit,
        onSaved: () -> Unit,
    ) {
        // Form-style URL encoding (a space becomes "+"), done once and reused in every path built
        // below.
        val room = URLEncoder.encode(roomId, "UTF-8")
        scope.launch {
            // Both reads share one runCatching and run one after the other; if either fails, no
            // dialog opens and only the load-failure toast appears.
            runCatching {
                val detail = Api.asObj(Api.get("/api/rooms/$room"))
                detail to Api.asObj(Api.get("/api/agents/$room"))
            }.onSuccess { (detail, agentDetail) ->
                val binding = DialogRoomFormBinding.inflate(LayoutInflater.from(activity))
                // Fold editors are bound before setText, so the watcher measures the loaded text
                // once it lays out.
                bindTenLineEditor(binding.backgroundInput, binding.backgroundFoldButton)
                bindTenLineEditor(binding.personaInput, binding.personaFoldButton)
                binding.backgroundInput.setText(detail.optString("room_background"))
                binding.personaInput.setText(detail.optString("user_persona"))
                binding.autoAssetsCheck.isVisible = false
                binding.roomModeRadioGroup.isGone = true
                binding.lockedModeLabel.isVisible = true
                // The room counts as an Agent room if either response flags it.
                val agentRoom = agentDetail.optBoolean("is_agent_room") || detail.optBoolean("is_agent_room")
                binding.lockedModeLabel.text = if (agentRoom) {
                    "当前为 Agent 房间。Agent 状态由成员页中的控制按钮管理。"
                } else {
                    "当前为普通房间。关闭重建后可选择创建 Agent 房间。"
                }
                binding.rolePromptLabel.isGone = true
                binding.rolesScroll.isGone = true
                binding.addRoleButton.isGone = true
                binding.agentRuntimeGroup.isGone = true
                // The room's current model and effort become the fallbacks; a blank effort becomes
                // null, so showFailure then shows the automatic label.
                val settingsAgentState = AgentFormState(
                    activity,
                    binding,
                    agentDetail.optString("model"),
                    agentDetail.optString("thinking_effort").ifBlank { null }
                )
                // A missing or JSON-null wallpaper_path means no wallpaper; otherwise the hint
                // shows the first 48 characters of its string form.
                binding.wallpaperHint.text = when (val wallpaper = detail.opt("wallpaper_path")) {
                    null, JSONObject.NULL -> "当前未设置壁纸；系统会为全体成员生成新壁纸。"
                    else -> "当前已设置壁纸（${wallpaper.toString().take(48)}）；可单独上传或删除自定义壁纸。"
                }
                binding.wallpaperChooseButton.setOnClickListener {
                    // requestImage hands the picked image to this callback, which uploads it as
                    // the multipart field "wallpaper"; success only toasts and does not call
                    // onSaved.
                    requestImage { picked ->
                        scope.launch {
                            runCatching {
                                Api.post("/api/rooms/$room/wallpaper", multipart = picked.multipart("wallpaper"))
                            }.onSuccess {
                                Ui.toast(activity, "壁纸已上传并作用到全体成员")
                            }.onFailure { Ui.toast(activity, it.message ?: "壁纸上传失败") }
                        }
                    }
                }
                binding.wallpaperDeleteButton.setOnClickListener { deleteWallpaper(activity, scope, room, onSaved) }
                binding.worldbookButton.setOnClickListener { showWorldbook(activity, scope, room) }
                // Dismissing clears the pending image request. On save, Agent settings go first;
                // if that post throws, the room settings post is not sent.
                Dialogs.custom(activity, "房间设置", binding.root, "保存设置", onDismiss = clearImageRequest) {
                    scope.launch {
                        runCatching {
                            if (agentRoom) {
                                Api.post("/api/agents/$room/settings", JSONObject().apply {
                                    put("model", settingsAgentState.selectedModel())
                                    put("thinking_effort", settingsAgentState.selectedEffort())
                                })
                            }
                            Api.post("/api/rooms/$room/settings", JSONObject().apply {
                                put("room_background", binding.backgroundInput.text.toString().trim())
                                put("user_persona", binding.personaInput.text.toString().trim())
                            })
                        }.onSuccess {
                            clearImageRequest()
                            Ui.toast(activity, "房间设置已保存")
                            onSaved()
                        }.onFailure { Ui.toast(activity, it.message ?: "保存失败") }
                    }
                }
                // The visitors dialog is requested right after the settings dialog, in its own
                // coroutine, and shows only if its load succeeds.
                showVisitors(activity, scope, room)
                // Until the models arrive, selectedModel returns the room's current model through
                // the fallback.
                scope.launch {
                    runCatching { loadCompatibleAgentModels() }
                        .onSuccess { settingsAgentState.bind(it) }
                        .onFailure { settingsAgentState.showFailure() }
                }
            }.onFailure { Ui.toast(activity, it.message ?: "房间设置加载失败") }
        }
    }

    /** 删除房间的自定义壁纸。 */
    internal fun deleteWallpaper(activity: AppCompatActivity, scope: CoroutineScope, room: String, onSaved: () -> Unit) {
        // Sends a DELETE to the wallpaper endpoint; on success it toasts and calls onSaved so the
        // caller can refresh.
        scope.launch {
            runCatching {
                Api.request("/api/rooms/$room/wallpaper", "DELETE")
            }.onSuccess {
                Ui.toast(activity, "已删除自定义壁纸")
                onSaved()
            }.onFailure { Ui.toast(activity, it.message ?: "删除壁纸失败") }
        }
    }

    /** 访客与诊断子弹窗；加载失败时给出提示。 */
    private fun showVisitors(activity: AppCompatActivity, scope: CoroutineScope, encRoom: String) {
        // Reads the "people" array from the visitors response; the adapter's section callback
        // shows or hides visitorSectionScroll.
        scope.launch {
            runCatching { Api.objects(Api.asObj(Api.get("/api/rooms/$encRoom/visitors")).optJSONArray("people")) }
                .onSuccess { values ->
                    val binding = DialogVisitorBinding.inflate(LayoutInflater.from(activity))
                    binding.visitorList.adapter = VisitorAdapter(
                        scope = scope,
                        rawItems = values,
                        onSectionChanged = { expanded ->
                            binding.visitorSectionScroll.isVisible = expanded
                        },
                    )
                    Dialogs.custom(activity, "访客与诊断", binding.root)
                }.onFailure { Ui.toast(activity, "访客信息加载失败（可能无权限）") }
        }
    }

    /** 仲裁回应人数的上限随在场非助手 AI 角色数变化；超出时收回到上限。 */
    internal fun syncJevLimit(canConfigureJev: Boolean, b: DialogRoomFormBinding, rows: List<RoleRow>) {
        // Does nothing unless the caller may configure this; the field is disabled when
        // candidateCount returns 0.
        if (!canConfigureJev) return
        val max = candidateCount(rows)
        b.jevSpeakerCountInput.isEnabled = max > 0
        b.jevSpeakerCountHint.text =
            "0 表示不调用仲裁模型，只有被 @ 的角色回应；上限 $max（在场非助手 AI 角色数）。你 @ 的角色一定会回应、不占用这里的名额，并且先于模型选中的角色开口。"
        val current = b.jevSpeakerCountInput.text.toString().trim().toIntOrNull()
        // && binds tighter than ||, so this rewrites the field when max is 0, or when a number is
        // present and out of range. Example: max 2 and "5" gives "2"; "-1" gives "0"; max 0 and
        // any text gives "0"; max 2 and "abc" is left alone.
        if (max == 0 || current != null && current !in 0..max) {
            b.jevSpeakerCountInput.setText((current ?: 0).coerceIn(0, max).toString())
        }
    }

    /** 设置表单的「添加角色」：添加一个空白角色行。 */
    @Suppress("UNCHECKED_CAST")
    internal fun onSettingsClick(
        activity: AppCompatActivity,
        binding: DialogRoomFormBinding,
        canConfigureJev: Boolean,
        roleRows: List<*>,
        agent: Boolean,
        view: View,
    ) = addSettingsRole(activity, binding, canConfigureJev, roleRows as MutableList<RoleRow>, agent)

    /** 创建表单里角色库的「展开全部 / 收起」。 */
    @Suppress("UNCHECKED_CAST")
    internal fun toggleLibraryExpanded(
        expanded: Ref.BooleanRef,
        libraryQuery: Ref.ObjectRef<*>,
        selectedLibraryRoleIds: LinkedHashSet<*>,
        binding: DialogRoomFormBinding,
        libraryRoles: Ref.ObjectRef<*>,
        activity: AppCompatActivity,
        view: View?,
    ) {
        // Flips the shared flag, then re-renders with the holders cast back to the types
        // renderLibrary takes.
        expanded.element = !expanded.element
        renderLibrary(
            libraryRoles as Ref.ObjectRef<List<LibraryRole>>, selectedLibraryRoleIds as LinkedHashSet<String>,
            binding, libraryQuery as Ref.ObjectRef<String>, expanded, activity
        )
    }

    /** 收集角色编辑行，跳过未填写名字的行。 */
    internal fun collectRoles(rows: List<RoleRow>): List<JSONObject> = rows.mapNotNull { row ->
        val name = row.b.roleNameInput.text.toString().trim()
        if (name.isEmpty()) {
            null
        } else {
            JSONObject().put("name", name)
                .put("persona", row.b.rolePersonaInput.text.toString().trim())
                .put("is_assistant", row.b.roleAssistantCheck.isChecked)
        }
    }

    /** 点击按钮后打开 AI 扩写页面，结果通过 [apply] 写回。 */
    internal fun attachOneClickComplete(
        activity: AppCompatActivity,
        button: View,
        kind: String,
        nameProvider: () -> String,
        backgroundProvider: () -> String,
        existingProvider: () -> String,
        apply: (String) -> Unit
    ) {
        button.setOnClickListener {
            val name = nameProvider().trim()
            // Only the AI persona expansion needs a name; the other kinds proceed even with a
            // blank name.
            if (kind == "ai_persona" && name.isEmpty()) {
                Ui.toast(activity, "请先填写角色名")
                return@setOnClickListener
            }
            // Any kind other than the two listed gets the AI persona title.
            val title = when (kind) {
                "background" -> "扩写房间背景"
                "user_persona" -> "扩写玩家人设"
                else -> "扩写 AI 人设"
            }
            // The background and existing text are trimmed before launch; apply receives the
            // expanded text from AiExpandActivity.
            AiExpandActivity.launch(
                activity, kind, name,
                backgroundProvider().trim(),
                existingProvider().trim(),
                title, apply
            )
        }
    }

    /** 读取可选的 Agent 模型及其配置。 */
    internal suspend fun loadCompatibleAgentModels(): List<AgentModel> {
        val value = Api.get("/api/models")
        val catalog = Api.asObj(value)
        // Keys whose value is not a JSON object are skipped, and so are "_" meta keys and models
        // without both thinking and non-thinking replies. List order follows the catalog's key
        // iteration.
        return catalog.keys().asSequence().mapNotNull(RoomFormDialogAgentModelFilter(catalog)).toList()
    }

    // loadCompatibleAgentModels' first filter; it uses RoomFormDialogAgentModelFilter.
    private fun agentModelsOf(catalog: JSONObject): List<AgentModel> {
        return catalog.keys().asSequence().mapNotNull { id ->
            catalog.optJSONObject(id)?.let { AgentModel(id, it) }
        }.toList()
    }

    /** 读取角色库中的角色，按 id 去重后排序。 */
    internal suspend fun loadCharacterLibrary(): List<LibraryRole> {
        // Accepts either a bare array or an object carrying the array under one of four keys,
        // tried in order; any other shape yields no roles. Example: {"roles":[...]} is used when
        // "items" is absent.
        val value = Api.get("/api/character-library")
        val entries = when (value) {
            is JSONArray -> value
            is JSONObject -> value.optJSONArray("items")
                ?: value.optJSONArray("roles")
                ?: value.optJSONArray("characters")
                ?: value.optJSONArray("library")
                ?: JSONArray()
            else -> JSONArray()
        }
        return Api.objects(entries).mapNotNull { item ->
            val profile = item.optJSONObject("role") ?: item.optJSONObject("character") ?: item
            // The id is the first non-blank of seven fields, entry fields before profile fields;
            // an entry with none is dropped.
            val roleId = listOf(
                item.optString("library_role_id"),
                item.optString("role_id"),
                item.optString("character_id"),
                item.optString("id"),
                profile.optString("library_role_id"),
                profile.optString("role_id"),
                profile.optString("id")
            ).firstOrNull { it.isNotBlank() }.orEmpty()
            if (roleId.isBlank()) return@mapNotNull null
            val name = listOf(
                profile.optString("name"),
                profile.optString("role_name"),
                profile.optString("title")
            ).firstOrNull { it.isNotBlank() }.orEmpty().ifBlank { "未命名角色" }
            // optString gives "" for missing keys, so persona falls back to the entry's summary
            // and is never null.
            val persona = listOf(
                profile.optString("persona"),
                profile.optString("summary"),
                profile.optString("description")
            ).firstOrNull { it.isNotBlank() } ?: item.optString("summary")
            val sourceType = listOf(
                item.optString("source_type"),
                item.optString("source_label"),
                item.optString("source"),
                item.optString("origin_type")
            ).firstOrNull { it.isNotBlank() }.orEmpty()
            val source = sourceType.lowercase()
            // Cases are checked in order, so "agent_market" counts as purchased. Example:
            // "owned_room" gives 来自我的房间; an unknown "shared_link" uses source_label if set, else
            // "shared link".
            val sourceLabel = when {
                "purchas" in source || "market" in source -> "商城已购"
                "agent" in source -> "Agent 创建"
                source == "owned_room" -> "来自我的房间"
                source.isBlank() || source == "created" || source == "owned" -> "我创建的"
                else -> item.optString("source_label").ifBlank { source.replace('_', ' ') }
            }
            LibraryRole(
                roleId,
                name,
                persona,
                sourceLabel,
                item.optString("created_at"),
                item.optString("last_used_at")
            )
        }.distinctBy { it.id }
            .sortedWith(compareByDescending<LibraryRole> { it.lastUsedAt.ifBlank { it.createdAt } }.thenBy { it.id })
    }

    /** 解析每日积分上限输入：留空返回 JSONObject.NULL，无效时提示并返回 [INVALID_BUDGET]。 */
    internal fun parseBudget(activity: AppCompatActivity, raw: String): Any {
        // Examples: "" gives JSONObject.NULL (no limit); " 500 " gives 500L; "0", "-3" or "1.5"
        // toast and give INVALID_BUDGET.
        val value = raw.trim()
        if (value.isEmpty()) return JSONObject.NULL
        val number = value.toLongOrNull()
        return if (number != null && number > 0) number else {
            Ui.toast(activity, "每日积分上限必须是正整数，或留空表示不限额")
            INVALID_BUDGET
        }
    }

    /** 将 Agent 状态值转换为可读的中文状态。 */
    internal fun agentStatusLabel(raw: String): String = when (raw.lowercase()) {
        "active", "running" -> "运行中"
        "sleeping", "idle", "blocked_empty_room" -> "已休眠（房间无人）"
        "paused" -> "已暂停"
        "draining" -> "正在完成当前任务"
        "budget_exhausted" -> "已达今日积分上限"
        "paused_budget" -> "已达今日积分上限"
        "insufficient_balance" -> "房主积分不足"
        "finishing" -> "正在完成当前任务"
        "" -> "未运行"
        else -> raw.replace('_', ' ')
    }

    /**
     * Whole numbers lose their decimal part and others lose trailing zeros. Examples: 3.0 gives
     * "3", 2.50 gives "2.5", null gives "0", or "" with emptyForNull. The text "null" is treated
     * like null.
     */
    internal fun jsonNumberText(value: Any?, emptyForNull: Boolean = false): String = when {
        value == null || value == JSONObject.NULL -> if (emptyForNull) "" else "0"
        value is Number -> {
            val number = value.toDouble()
            if (number.isFinite() && number == number.toLong().toDouble()) {
                number.toLong().toString()
            } else {
                number.toString().trimEnd('0').trimEnd('.')
            }
        }
        else -> value.toString().takeUnless { it == "null" } ?: if (emptyForNull) "" else "0"
    }

    /** 世界书查看子弹窗。 */
    private fun showWorldbook(activity: AppCompatActivity, scope: CoroutineScope, encodedRoomId: String) {
        scope.launch {
            runCatching { Api.objects(Api.asObj(Api.get("/api/rooms/$encodedRoomId/worldbook")).optJSONArray("entries")) }
                .onSuccess { values ->
                    val binding = DialogWorldbookBinding.inflate(LayoutInflater.from(activity))
                    val entryIds = values.map { it.optString("id") }
                    binding.entryList.adapter = WorldbookEntryAdapter(
                        activity = activity,
                        scope = scope,
                        entryIds = entryIds,
                        refresh = { showWorldbook(activity, scope, encodedRoomId) }
                    )
                    Dialogs.custom(activity, "世界书", binding.root)
                }.onFailure { Ui.toast(activity, "世界书加载失败：${it.message}") }
        }
    }

    /** Agent 模型与思考强度两个下拉框的状态。 */
    internal class AgentFormState(
        private val activity: AppCompatActivity,
        private val b: DialogRoomFormBinding,
        private val fallbackModel: String = "",
        private val fallbackEffort: String? = null,
    ) {
        /**
         * Index i matches position i of agentModelSelect once bound; empty before bind and after
         * showFailure.
         */
        private var models: List<AgentModel> = emptyList()
        /**
         * Index i matches position i of agentReasoningSelect; empty when the model offers no
         * effort levels.
         */
        private var effortValues: List<String> = emptyList()

        init {
            b.agentModelSelect.adapter = ArrayAdapter(
                activity, android.R.layout.simple_spinner_dropdown_item, listOf("正在加载可用模型…")
            )
            b.agentModelSelect.isEnabled = false
            b.agentReasoningSelect.adapter = ArrayAdapter(
                activity, android.R.layout.simple_spinner_dropdown_item, listOf("等待模型加载")
            )
            b.agentReasoningSelect.isEnabled = false
        }

        /**
         * An empty list goes to showFailure; otherwise it fills the spinner, attaches the
         * listener, then selects the saved model or the first.
         */
        fun bind(available: List<AgentModel>) {
            models = available
            if (available.isEmpty()) {
                showFailure("没有同时支持思考与非思考的模型")
                return
            }
            b.agentModelSelect.adapter = ArrayAdapter(
                activity, android.R.layout.simple_spinner_dropdown_item, models.map { it.label }
            )
            b.agentModelSelect.isEnabled = true
            b.agentModelSelect.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    syncEffort(models.getOrNull(position)?.config)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
            // Example: a saved model "x" absent from the list gives index 0.
            val index = models.indexOfFirst { it.id == fallbackModel }.takeIf { it >= 0 } ?: 0
            b.agentModelSelect.setSelection(index)
            // Called directly so effortValues is set at once, without waiting for the spinner to
            // deliver onItemSelected.
            syncEffort(models[index].config)
        }

        /**
         * Clearing models and effortValues makes selectedModel and selectedEffort return the
         * fallbacks, so saving keeps the room's current settings.
         */
        fun showFailure(message: String = "模型列表加载失败") {
            models = emptyList()
            effortValues = emptyList()
            b.agentModelSelect.adapter = ArrayAdapter(
                activity, android.R.layout.simple_spinner_dropdown_item, listOf(message)
            )
            b.agentModelSelect.isEnabled = false
            // The saved effort is shown through effortLabels, with the automatic label when there
            // is none.
            val effortText = fallbackEffort?.let { effortLabels[it] ?: it } ?: "由模型自动决定"
            b.agentReasoningSelect.adapter = ArrayAdapter(
                activity, android.R.layout.simple_spinner_dropdown_item, listOf(effortText)
            )
            b.agentReasoningSelect.isEnabled = false
            b.agentReasoningHint.text = if (fallbackModel.isBlank()) {
                "请检查网络后重试；Agent 房间必须选择兼容模型。"
            } else {
                "暂时无法刷新模型能力，本次保存将保留当前配置。"
            }
        }

        /**
         * Position-based when models are loaded; otherwise the saved model, or null when it is
         * blank, as on the create form.
         */
        fun selectedModel(): String? =
            models.getOrNull(b.agentModelSelect.selectedItemPosition)?.id
                ?: fallbackModel.takeIf { it.isNotBlank() }

        /**
         * With no models loaded, this falls back to the existing effort (the create form has none,
         * so it returns null there). A model with no effort levels gets null: it decides itself.
         */
        fun selectedEffort(): String? =
            effortValues.getOrNull(b.agentReasoningSelect.selectedItemPosition)
                ?: fallbackEffort.takeIf { models.isEmpty() }

        /**
         * Reads effort_values from the model's config; a missing array or null config counts as no
         * levels.
         */
        private fun syncEffort(config: JSONObject?) {
            val values = config?.optJSONArray("effort_values")?.let { Api.strings(it) } ?: emptyList()
            effortValues = values
            if (values.isEmpty()) {
                b.agentReasoningSelect.adapter = ArrayAdapter(
                    activity, android.R.layout.simple_spinner_dropdown_item, listOf("由模型自动决定")
                )
                b.agentReasoningSelect.isEnabled = false
                b.agentReasoningHint.text = "该模型不提供强度档位，思考时由模型自动决定。"
                return
            }
            b.agentReasoningSelect.adapter = ArrayAdapter(
                activity,
                android.R.layout.simple_spinner_dropdown_item,
                effortValues.map { effortLabels[it] ?: it }
            )
            b.agentReasoningSelect.isEnabled = true
            // Preselects the saved effort, else "medium", else the first entry. Example:
            // ["low","high"] with no saved effort selects "low".
            val index = effortValues.indexOf(fallbackEffort).takeIf { it >= 0 }
                ?: effortValues.indexOf("medium").takeIf { it >= 0 }
                ?: 0
            b.agentReasoningSelect.setSelection(index)
            b.agentReasoningHint.text = "用于后台任务和已开启思考的角色回复。"
        }
    }

    /**
     * Catalog id plus its raw config; label shows "display · id" only when display is set and
     * differs from id, otherwise just the id.
     */
    internal data class AgentModel(val id: String, val config: JSONObject) {
        val label: String
            get() {
                val display = config.optString("display").ifBlank { id }
                return if (display == id) id else "$display  ·  $id"
            }
    }

    /**
     * Holds one role row's binding; as a plain class it compares by identity, so roleRows.remove
     * removes exactly that row.
     */
    internal class RoleRow(val b: ItemRoleEditBinding)
}
