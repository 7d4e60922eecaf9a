/*
 * Builds the room form's button handler for an AlertDialog. The handler checks, in order, the
 * roles, the speaker count, the agent model, the budget and the worldbook JSON, stopping at the
 * first failure. When all checks pass, it launches the save and returns. Every path returns false,
 * so the dialog never closes on its own; saveBasicSettings dismisses it only after success.
 */
package top.aldavo.app.ui.rooms

import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import org.json.JSONArray
import org.json.JSONObject
import top.aldavo.app.core.ImagePick
import top.aldavo.app.core.Ui
import top.aldavo.app.databinding.DialogRoomFormBinding

internal fun settingsDialog(
    rows: List<RoomFormDialog.RoleRow>,
    activity: AppCompatActivity,
    canConfigureJev: Boolean,
    b: DialogRoomFormBinding,
    isAgent: Boolean,
    agentState: RoomFormDialog.AgentFormState,
    scope: CoroutineScope,
    originalWorldbookText: Ref.ObjectRef<String>,
    enc: String,
    worldbookVersion: Int,
    cfg: JSONObject,
    originalNames: List<String>,
    wallpaperData: Ref.ObjectRef<ImagePick.Picked?>,
    visitorChecks: List<Pair<JSONObject, CheckBox>>,
    onSaved: () -> Unit,
): (AlertDialog) -> Boolean = settingsDialog@{ dialog: AlertDialog ->
    val roles = RoomFormDialog.collectRoles(rows)
    // An empty role list blocks saving.
    if (roles.isEmpty()) {
        Ui.toast(activity, "至少保留一个 AI 角色")
        false
    } else {
        // This is read only when the room allows it. The range is inclusive: with 3 candidates, 0
        // through 3 pass, while 4 or a non-number marks the field and focuses it.
        val speakerLimit = if (canConfigureJev) {
            val value = b.jevSpeakerCountInput.text.toString().trim().toIntOrNull()
            val maxLimit = candidateCount(rows)
            if (value == null || value !in 0..maxLimit) {
                b.jevSpeakerCountInput.error = "请输入 0 到 $maxLimit 之间的整数"
                b.jevSpeakerCountInput.requestFocus()
                return@settingsDialog false
            }
            value
        } else null
        // A missing model aborts the save for an agent room; other rooms skip the lookup.
        val agentModel = if (isAgent) agentState.selectedModel() else null
        if (isAgent && agentModel == null) {
            Ui.toast(activity, "当前 Agent 模型不可用，请刷新后重试")
            return@settingsDialog false
        }
        val budget = RoomFormDialog.parseBudget(activity, b.agentDailyBudgetInput.text.toString())
        // INVALID_BUDGET is a sentinel compared by identity, so any other result, null included,
        // is accepted and passed on.
        if (budget === RoomFormDialog.INVALID_BUDGET) return@settingsDialog false
        // Entries are parsed only for agent rooms; blank input becomes an empty array rather than
        // a parse error.
        val entries = if (isAgent) {
            val text = b.worldbookEntriesInputInline.text.toString().trim()
            val parsed = try {
                JSONArray(text.ifEmpty { "[]" })
            } catch (e: Exception) {
                Ui.toast(activity, "世界书必须是有效的 JSON 数组")
                return@settingsDialog false
            }
            // Every element must be an object; the toast counts from 1, so a bad element at index
            // 2 is reported as item 3.
            for (index in 0 until parsed.length()) {
                if (parsed.optJSONObject(index) == null) {
                    Ui.toast(activity, "世界书第 ${index + 1} 项不是 JSON 对象")
                    return@settingsDialog false
                }
            }
            parsed
        } else null
        // Calls run in order; a failure stops the later ones and leaves the dialog open. The
        // supervisorScope keeps a failed parallel update from cancelling the caller's scope.
        scope.launch {
            supervisorScope {
                saveRoomSettings(
                    dialog, isAgent, entries, b, originalWorldbookText, enc, worldbookVersion, cfg, roles,
                    originalNames, speakerLimit, wallpaperData, visitorChecks, activity, onSaved,
                    agentModel ?: "", agentState, budget
                )
            }
        }
        // The save is still running here, so returning false keeps the dialog open.
        false
    }
}

/**
 * The form's first save, beside [saveRoomSettings] (the one the form uses): background, agent
 * settings, and the persona when it differs from the one in [cfg].
 */
private suspend fun saveBasicSettings(
    dialog: AlertDialog,
    activity: AppCompatActivity,
    b: DialogRoomFormBinding,
    enc: String,
    isAgent: Boolean,
    agentModel: String?,
    agentState: RoomFormDialog.AgentFormState,
    budget: Any?,
    cfg: JSONObject,
    onSaved: () -> Unit,
) {
    // Updates run one after another: config first, then agent settings for agent rooms only, which
    // needs a non-null agentModel. The persona is sent only when its trimmed text differs from the
    // one in cfg.
    try {
        commonConfigUpdate(enc, b)
        if (isAgent) agentUpdate(enc, agentModel!!, agentState, b, budget)
        val persona = b.personaInput.text.toString().trim()
        if (persona != cfg.optString("persona", "")) personaUpdate(enc, b)
        // Dismissal and onSaved happen only after every update succeeds.
        dialog.dismiss()
        Ui.toast(activity, if (isAgent) "Agent 已保存，会在下一次响应生效" else "已保存，下次发消息生效")
        onSaved()
    } catch (e: Exception) {
        // A failure leaves the dialog open and shows the error message; a coroutine cancellation
        // shows no toast.
        if (e !is kotlinx.coroutines.CancellationException) Ui.toast(activity, "保存失败: ${e.message}")
    }
}
