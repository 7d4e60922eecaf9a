/*
 * Save handler for the persona dialog. It posts the trimmed text for the room only when that text
 * is non-empty, and then dismisses the dialog whatever the outcome.
 */
package top.aldavo.app.ui.chat

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import top.aldavo.app.core.Api
import top.aldavo.app.core.Ui
import top.aldavo.app.databinding.DialogPersonaBinding

internal class PersonaSaveClickListener(
    private val binding: DialogPersonaBinding,
    private val activity: ChatActivity
) : (androidx.appcompat.app.AlertDialog) -> Boolean {
    override fun invoke(dialog: androidx.appcompat.app.AlertDialog): Boolean {
        val persona = binding.personaEdit.text.toString().trim()
        // The button is never enabled again here, because the dialog closes whether or not the
        // post succeeds.
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).isEnabled = false
        activity.lifecycleScope.launch {
            try {
                // Blank input skips the request; for example "   " trims to "" and no post is
                // made.
                if (persona.isNotEmpty()) {
                    Api.post("/api/rooms/${activity.encRoom}/persona", JSONObject().put("persona", persona))
                }
            } catch (e: Exception) {
                Ui.toast(activity, e.message ?: "保存失败")
            }
            // This runs after success and after failure alike, so on an error the toast shows and
            // the dialog still closes.
            dialog.dismiss()
        }
        return false
    }
}
