/*
 * Saves a room-settings dialog by sending a series of API requests for room `enc`, then toasts,
 * closes the dialog and calls `onSaved`. The common config, persona and (agent rooms only) agent
 * updates run concurrently and must all finish before the remaining requests run in order. The
 * save button stays disabled until everything ends; any exception stops the remaining requests,
 * shows its message and leaves the dialog open.
 */
package top.aldavo.app.ui.rooms

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject
import android.widget.CheckBox
import top.aldavo.app.core.Api
import top.aldavo.app.core.ImagePick
import top.aldavo.app.core.Ui
import top.aldavo.app.databinding.DialogRoomFormBinding

internal suspend fun CoroutineScope.saveRoomSettings(
    dialog: AlertDialog,
    isAgent: Boolean,
    parsedWorldbook: JSONArray?,
    binding: DialogRoomFormBinding,
    originalWorldbookText: Ref.ObjectRef<String>,
    enc: String,
    worldbookVersion: Int,
    cfg: JSONObject,
    roles: List<JSONObject>,
    originalNames: List<String>,
    requestedJevCount: Int?,
    wallpaperData: Ref.ObjectRef<ImagePick.Picked?>,
    visitorChecks: List<Pair<JSONObject, CheckBox>>,
    activity: AppCompatActivity,
    onSaved: () -> Unit,
    model: String,
    agentState: RoomFormDialog.AgentFormState,
    budget: Any?,
) {
    val save = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
    save.isEnabled = false
    try {
        val commonUpdate = async { commonConfigUpdate(enc, binding) }
        val personaUpdate = async { personaUpdate(enc, binding) }
        val agentUpdate = if (isAgent) async { agentUpdate(enc, model, agentState, binding, budget) } else null
        commonUpdate.await()
        personaUpdate.await()
        agentUpdate?.await()
        // The worldbook is sent only when it parsed and its trimmed text differs from the
        // original, together with the version it was loaded at.
        if (parsedWorldbook != null && binding.worldbookEntriesInputInline.text.toString().trim() != originalWorldbookText.element.trim()) {
            Api.put("/api/rooms/$enc/worldbook", JSONObject().put("entries", parsedWorldbook).put("version", worldbookVersion))
        }
        // A checked remove box sends JSON null and wins over any typed password.
        if (cfg.optBoolean("can_change_password") && (binding.removePasswordCheck.isChecked || binding.passwordInput.text.isNotBlank())) {
            Api.put("/api/rooms/$enc/password", JSONObject().put("password", if (binding.removePasswordCheck.isChecked) JSONObject.NULL else binding.passwordInput.text.toString().trim()))
        }
        // Every role is posted, then original names missing from the new set are deleted; spaces
        // become %20, e.g. "Old Role" to "Old%20Role".
        roles.forEach { Api.post("/api/rooms/$enc/roles", it) }
        val desired = roles.map { it.optString("name") }.toSet()
        originalNames.filter { it !in desired }.forEach {
            Api.del("/api/rooms/$enc/roles/${URLEncoder.encode(it, "UTF-8").replace("+", "%20")}")
        }
        requestedJevCount?.let {
            // Config is refetched after the role changes so the count sees them. The request is
            // clamped to enabled non-assistant roles, e.g. 5 with 3 such roles becomes 3; no roles
            // array gives 0.
            val nextCfg = Api.asObj(Api.get("/api/rooms/$enc/config"))
            val count = nextCfg.optJSONArray("roles")?.let { arr -> Api.objects(arr) }?.count { r -> !r.optBoolean("disabled") && !r.optBoolean("is_assistant") } ?: 0
            Api.post("/api/rooms/$enc/update_config", JSONObject().put("jev_speaker_count", it.coerceIn(0, count)))
        }
        wallpaperData.element?.let {
            Api.upload("/api/rooms/$enc/wallpaper", "file", it.fileName, it.mime, it.bytes)
        }
        visitorChecks.forEach {
            // Only visitors whose checkbox differs from their current admin flag are updated.
            if (it.second.isChecked != it.first.optBoolean("is_admin")) {
                val username = URLEncoder.encode(it.first.optString("username"), "UTF-8").replace("+", "%20")
                Api.put("/api/rooms/$enc/visitors/$username/admin", JSONObject().put("enabled", it.second.isChecked))
            }
        }
        Ui.toast(activity, "房间设置已保存")
        dialog.dismiss()
        onSaved()
    } catch (e: Exception) {
        Ui.toast(activity, e.message ?: "保存失败")
    } finally {
        save.isEnabled = true
    }
}
