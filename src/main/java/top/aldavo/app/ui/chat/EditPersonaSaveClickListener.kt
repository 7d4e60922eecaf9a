/*
 * Save handler for the persona dialog. It posts the trimmed persona text for the current room and
 * closes the dialog only after the request succeeds.
 */
package top.aldavo.app.ui.chat

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import top.aldavo.app.core.Api
import top.aldavo.app.core.Ui
import top.aldavo.app.databinding.DialogPersonaBinding

internal class EditPersonaSaveClickListener(
    private val binding: DialogPersonaBinding,
    private val activity: ChatActivity
) : (androidx.appcompat.app.AlertDialog) -> Boolean {
    override fun invoke(dialog: androidx.appcompat.app.AlertDialog): Boolean {
        val persona = binding.personaEdit.text.toString().trim()
        val saveButton = dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE)
        // The button stays disabled while the request runs so repeated taps cannot send more
        // posts, and it is enabled again only on failure.
        saveButton.isEnabled = false
        activity.lifecycleScope.launch {
            try {
                // Empty text is posted as it is, because this handler has no emptiness check,
                // unlike PersonaSaveClickListener.
                Api.post("/api/rooms/${activity.encRoom}/persona", JSONObject().put("persona", persona))
                Ui.toast(activity, "我的房间人设已保存")
                dialog.dismiss()
            } catch (e: Exception) {
                Ui.toast(activity, e.message ?: "保存失败")
                saveButton.isEnabled = true
            }
        }
        // Every call returns false, so closing the dialog is left to the launched coroutine.
        return false
    }
}
