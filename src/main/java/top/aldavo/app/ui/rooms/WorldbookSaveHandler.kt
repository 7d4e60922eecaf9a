/*
 * Checks the edited worldbook text when Save is clicked, before any request is sent: it must parse
 * as a JSON array whose every element is an object. Failures show a toast and return false. Valid
 * input launches saveWorldbook in the given scope with the parsed array and the loaded version.
 */
package top.aldavo.app.ui.rooms

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import top.aldavo.app.core.Ui
import top.aldavo.app.databinding.DialogWorldbookBinding

/**
 * Synchronously parse and validate the worldbook JSON before kicking off [saveWorldbook].
 * Returning `false` keeps the dialog open on validation failure so the user can fix it.
 */
internal class WorldbookSaveHandler(
    private val binding: DialogWorldbookBinding,
    private val activity: AppCompatActivity,
    private val scope: CoroutineScope,
    private val encodedRoomId: String,
    private val worldbookVersion: Int,
) : (AlertDialog) -> Boolean {
    override fun invoke(dialog: AlertDialog): Boolean {
        val raw = binding.worldbookEntriesInput.text.toString().trim()
        val parsed = try {
            // Blank text is read as an empty array, so clearing the field saves zero entries.
            JSONArray(raw.ifEmpty { "[]" })
        } catch (_: Exception) {
            Ui.toast(activity, "世界书必须是有效的 JSON 数组")
            return false
        }
        for (i in 0 until parsed.length()) {
            if (parsed.optJSONObject(i) == null) {
                // Positions are reported 1-based, so the element at index 0 is called item 1.
                Ui.toast(activity, "第 ${i + 1} 项不是 JSON 对象")
                return false
            }
        }
        scope.launch {
            saveWorldbook(
                dialog = dialog,
                encodedRoomId = encodedRoomId,
                parsed = parsed,
                worldbookVersion = worldbookVersion,
                activity = activity,
            )
        }
        // Returns false even after launching, which leaves dismissal to saveWorldbook; that
        // function dismisses only when the PUT succeeds.
        return false
    }
}
