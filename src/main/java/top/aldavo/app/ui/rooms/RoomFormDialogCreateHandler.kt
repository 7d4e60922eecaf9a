/*
 * Validates the room form when the positive button fires, then posts the new room to /api/rooms in
 * a coroutine. Checks run in a fixed order: a non-blank name, at least one inline or library role,
 * and in agent mode a selected model and accepted terms, then the budget parse. Each failed check
 * stops with false, and every check except the budget shows a toast.
 */
package top.aldavo.app.ui.rooms

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import top.aldavo.app.core.Api
import top.aldavo.app.core.Ui
import top.aldavo.app.databinding.DialogRoomFormBinding
import top.aldavo.app.ui.rooms.RoomFormDialog.AgentFormState
import top.aldavo.app.ui.rooms.RoomFormDialog.RoleRow

internal class RoomFormDialogCreateHandler(
    private val binding: DialogRoomFormBinding,
    private val activity: AppCompatActivity,
    private val rows: List<RoleRow>,
    private val selectedLibraryRoleIds: LinkedHashSet<String>,
    private val agentState: AgentFormState,
    private val scope: CoroutineScope,
    private val onCreated: () -> Unit,
) : (AlertDialog) -> Boolean {
    override fun invoke(dialog: AlertDialog): Boolean {
        val name = binding.roomNameInput.text.toString().trim()
        if (name.isEmpty()) {
            Ui.toast(activity, "请输入房间名称")
            return false
        }
        val roles = RoomFormDialog.collectRoles(rows)
        // Inline roles and selected library roles both count, so either source alone is enough to
        // pass.
        if (roles.isEmpty() && selectedLibraryRoleIds.isEmpty()) {
            Ui.toast(activity, "至少添加一个 AI 角色")
            return false
        }
        val agentMode = binding.agentModeRadio.isChecked
        val agentModelValue = agentState.selectedModel()
        if (agentMode && agentModelValue == null) {
            Ui.toast(activity, "Agent 模式需要选择一个兼容模型")
            return false
        }
        if (agentMode && !binding.agentTermsCheck.isChecked) {
            Ui.toast(activity, "请先确认 Agent 调用费用由房主承担")
            return false
        }
        val budget = RoomFormDialog.parseBudget(activity, binding.agentDailyBudgetInput.text.toString())
        // The result is compared by identity against the sentinel, so only that exact object means
        // the parse failed.
        if (budget === RoomFormDialog.INVALID_BUDGET) return false
        scope.launch {
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            // Disabling the button blocks repeat submits while the request runs. The finally block
            // turns it back on after success or failure.
            button.isEnabled = false
            try {
                val mode = if (agentMode) "agent" else "standard"
                val pwd = binding.passwordInput.text.toString().trim()
                // JSONObject.NULL keeps the key present as JSON null, because putting a plain
                // Kotlin null would remove the key. Standard mode, or agent mode with no effort
                // chosen, sends null.
                val effort = if (agentMode) { agentState.selectedEffort() ?: JSONObject.NULL } else { JSONObject.NULL }
                val body = JSONObject()
                    .put("name", name)
                    .put("background", binding.backgroundInput.text.toString().trim())
                    .put("password", if (pwd.isBlank()) JSONObject.NULL else pwd)
                    .put("roles", JSONArray(roles))
                    .put("library_role_ids", JSONArray(selectedLibraryRoleIds.toList()))
                    .put("persona", binding.personaInput.text.toString().trim())
                    .put("room_mode", mode)
                    .put("agent_model", if (agentMode) agentModelValue else JSONObject.NULL)
                    .put("agent_reasoning_effort", effort)
                    .put("agent_reply_thinking", agentMode && binding.agentReplyThinkingCheck.isChecked)
                    .put("agent_daily_budget", if (agentMode) budget else JSONObject.NULL)
                    .put("agent_terms_accepted", agentMode && binding.agentTermsCheck.isChecked)
                    .put("auto_generate_role_assets", binding.autoAssetsCheck.isChecked)
                Api.post("/api/rooms", body)
                // The success message names background avatar and voice generation only when
                // auto-assets is checked.
                Ui.toast(activity, if (binding.autoAssetsCheck.isChecked) "房间创建成功，正在后台生成角色头像与音色" else "房间创建成功")
                dialog.dismiss()
                // onCreated runs only after the post succeeds and the dialog is dismissed. A
                // failure shows the exception message, or a fallback, and keeps the dialog open.
                onCreated()
            } catch (exc: Exception) {
                Ui.toast(activity, exc.message ?: "创建失败")
            } finally {
                button.isEnabled = true
            }
        }
        // Every path returns false, so only the coroutine's success path closes the dialog.
        return false
    }
}
