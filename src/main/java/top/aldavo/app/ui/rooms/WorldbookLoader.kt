/*
 * Fetches a room's worldbook and shows its entries array as JSON indented by two spaces in an
 * editable dialog. A WorldbookSaveHandler is attached to the Save button. The version read here is
 * passed through the handler to the save request unchanged, so a save carries the version that was
 * loaded. A failed fetch only shows a toast and returns before any dialog is built.
 */
package top.aldavo.app.ui.rooms

import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import top.aldavo.app.core.Api
import top.aldavo.app.core.Dialogs
import top.aldavo.app.core.Ui
import top.aldavo.app.databinding.DialogWorldbookBinding

/**
 * Fetch the worldbook payload for [encodedRoomId], render its entries as pretty-printed JSON in
 * a custom dialog, and arrange for the Save button to call [saveWorldbook].
 */
internal suspend fun loadWorldbook(
    encodedRoomId: String,
    activity: AppCompatActivity,
    scope: CoroutineScope,
) {
    val entries: JSONArray
    val worldbookVersion: Int
    try {
        val payload = Api.asObj(Api.get("/api/rooms/$encodedRoomId/worldbook"))
        entries = payload.optJSONArray("entries") ?: JSONArray()
        // A missing version becomes 0 and a missing entries array becomes an empty one, so the
        // dialog still opens.
        worldbookVersion = payload.optInt("version", 0)
    } catch (e: Exception) {
        Ui.toast(activity, e.message ?: "世界书加载失败")
        return
    }
    val dialogBinding = DialogWorldbookBinding.inflate(LayoutInflater.from(activity))
    dialogBinding.worldbookEntriesInput.setText(entries.toString(2))
    // Puts the cursor at the start so a long entry list opens at its top.
    dialogBinding.worldbookEntriesInput.setSelection(0)
    Dialogs.custom(
        activity = activity,
        title = "完整世界书",
        view = dialogBinding.root,
        positive = "保存世界书",
        negative = "取消",
        handler = WorldbookSaveHandler(
            binding = dialogBinding,
            activity = activity,
            scope = scope,
            encodedRoomId = encodedRoomId,
            worldbookVersion = worldbookVersion,
        ),
    )
}
